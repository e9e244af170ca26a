/*
 * One process-wide instance holds connection settings and directories, while static fields hold
 * import limits read by the importer classes. Each getInstance variant creates the instance on
 * first use: one fills credentials from arguments, and one can fill them from a login dialog.
 * getOracleConnection opens a new connection on each call using the stored host, service and
 * credentials, with autocommit off.
 */
package topk.importer.news;

import java.io.Serializable;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import topk.importer.gov.LoginDialog;

/**
 * Singleton holding the database connection settings and import parameters.
 */

public class SessionBuffer implements Serializable
{
  public static OracleDriver oracleDriver = null;
  public static int linkAnnotationSize = 1000;
  public static int maxPreviewSize = 300;
  public static int maxTitleSize = 100;
  public static int maxUrlLength = 500;
  public static int maxIdLength = 100;
  /**
   * Tokens longer than this are dropped by NewsProcessor.
   */
  public static int maxTermLength = 100;
  /**
   * Overwritten by NewsImporter from its thread-count argument.
   */
  public static int maxStorageThreads = 4;
  public static int downloadTimeout = 90000;
  /**
   * Rows queued per statement before NewsStore sends a batch.
   */
  public static int batchSize = 4024;
  public static int chunkSize = 1024;
  /**
   * Size in chars of the read buffer, 5 MB of chars; a worker's buffer grows to hold a larger file.
   */
  public static int bufferedReadSize = 1024 * 1024 * 5;

  public String
    sHost,
    sServiceName,
    defaultUser,
    defaultUserPasswd;
  
  private static SessionBuffer sessionBuffer = null;
  
  public String
    dataDir, sourcesDir,
    userDir;

  /**
   * Both directories default to user.dir/gov/data, e.g. /work gives /work/gov/data.
   */
  protected SessionBuffer()
  {
    String s = System.getProperty("file.separator");
    userDir = System.getProperty("user.dir");
    dataDir = userDir + s +
      "gov" + s + "data";
    sourcesDir = dataDir;
  }
  
  /**
   * Synchronized so the driver is created and registered once. Each call opens a new connection
   * the caller must close. An SQLException is printed and null is returned.
   */
  public synchronized OracleConnection getOracleConnection()
  {
    OracleConnection oc = null;
    try
    {
      if( oracleDriver == null )
      {
        oracleDriver = new OracleDriver();
        DriverManager.registerDriver(oracleDriver);
      }
      
      oc = (OracleConnection)DriverManager.getConnection(
          "jdbc:oracle:thin:@(DESCRIPTION="+
          "(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST="+sHost+")(PORT=1521)))"+
          "(CONNECT_DATA=(SERVICE_NAME="+sServiceName+")(server = dedicated)))",
          defaultUser, defaultUserPasswd );
      // Autocommit is off so NewsStore controls commit and rollback.
      oc.setAutoCommit( false );
    }
    catch( SQLException q )
    {
      q.printStackTrace();
    }
    return oc;
  }
  
  public static synchronized SessionBuffer getInstance()
  {
    if(sessionBuffer == null)
      sessionBuffer = new SessionBuffer();

    return sessionBuffer;
  }
  
  /**
   * Overwrites the credentials on an existing instance too, so the last caller's values win.
   */
  public static SessionBuffer getInstance(String user, String pass, String host, String serviceName)
  {
    if(sessionBuffer == null)
      sessionBuffer = new SessionBuffer();
      
    sessionBuffer.defaultUser = user;
    sessionBuffer.defaultUserPasswd = pass;
    sessionBuffer.sHost = host;
    sessionBuffer.sServiceName = serviceName;

    return sessionBuffer;
  }
  
  /**
   * With false this only returns the instance. With true the dialog's values replace the settings,
   * and a cancelled dialog clears the credentials and empties sourcesDir.
   */
  public static SessionBuffer getInstance(boolean connect)
  {
    LoginDialog lDialog;
    
    if(sessionBuffer == null)
      sessionBuffer = new SessionBuffer();
      
    if(connect)
    {
      lDialog = new LoginDialog();
      if(lDialog.isOK())
      {
        sessionBuffer.defaultUser = lDialog.getUser();
        sessionBuffer.defaultUserPasswd = lDialog.getPassword();
        sessionBuffer.sHost = lDialog.getHost();
        sessionBuffer.sServiceName = lDialog.getSID();
        sessionBuffer.sourcesDir = lDialog.getSourcesDir();
      }
      else
      {
        sessionBuffer.defaultUser = null;
        sessionBuffer.defaultUserPasswd = null;
        sessionBuffer.sHost = null;
        sessionBuffer.sServiceName = null;
        sessionBuffer.sourcesDir = "";
      }
    }
    
    return sessionBuffer;
  }
}
