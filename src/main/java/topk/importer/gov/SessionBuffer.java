/*
 * Holds one shared SessionBuffer with the database login, connection target and directory paths,
 * plus static size and timing limits that other classes read, such as UrlVerifier with
 * maxUrlLength. The getInstance variants create the single instance lazily. The string variant and
 * the connecting variant fill in user, password, host and service name, and getOracleConnection
 * then uses them to open a connection. Credentials must be set through one of those two before a
 * connection is requested.
 */
package topk.importer.gov;

import java.io.Serializable;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleDriver;

// stores all parameters that are shared globally
public class SessionBuffer implements Serializable {
	public static OracleDriver oracleDriver=null;
    public static int linkAnnotationSize=1000;
    public static int maxPreviewSize=2*150;
    public static int maxTitleSize=2*50;
    public static int maxUrlLength=500;
    public static int maxIdLength=100;
    public static int maxTermLength=100;
    public static int maxStorageThreads=4;
    public static int downloadTimeout=90*1000; // 90 sec
    public static int batchSize = 4024;
    public static int chunkSize = 1024;
    public static int bufferedReadSize = 24 * 1024*1024; // 24MB

    /**
     * Created by whichever getInstance variant runs first and returned by every later call.
     */
    private static SessionBuffer sessionBuffer=null;

    public String defaultUser;
    public String defaultUserPasswd;
    public String sHost;
    public String sServiceName;
    public String dataDir;
    public String sourcesDir;
    public String userDir;

    /**
     * Paths derive from the working directory: a user.dir of /home/run gives a dataDir of
     * /home/run/gov/data where the separator is '/'. sourcesDir equals dataDir until the login
     * dialog sets it.
     */
    protected SessionBuffer() {
        String separator = System.getProperty("file.separator");
        userDir=System.getProperty("user.dir");
        dataDir = userDir+separator+"gov"+separator+"data";
        sourcesDir=dataDir;
    }

    /**
     * Registers the Oracle driver on first use only, then opens a thin connection to sHost on port
     * 1521 for service sServiceName. Auto-commit is turned off, so callers must commit. On
     * SQLException the trace is printed and null is returned.
     */
    public synchronized OracleConnection getOracleConnection() {
        OracleConnection oc=null;
        try {
            if (oracleDriver==null) {
                oracleDriver=new OracleDriver();
                DriverManager.registerDriver(oracleDriver);
            }
            oc=(OracleConnection) DriverManager.getConnection(
                    "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST="+ sHost +")(PORT=1521)))(CONNECT_DATA=(SERVICE_NAME="+ sServiceName +")(server = dedicated)))",
                    defaultUser, defaultUserPasswd);
            oc.setAutoCommit(false);
        } catch(SQLException e) {	e.printStackTrace();	}
        return oc;
    }

    synchronized static public SessionBuffer getInstance() {
        if (sessionBuffer==null)
            sessionBuffer=new SessionBuffer();
        return sessionBuffer;
    }

    /**
     * Overwrites the credentials and target on an existing instance as well as on a new one.
     */
    public static SessionBuffer getInstance(String user, String pass, String host, String serviceName){
        if(sessionBuffer == null)
            sessionBuffer = new SessionBuffer();
        sessionBuffer.defaultUser = user;
        sessionBuffer.defaultUserPasswd = pass;
        sessionBuffer.sHost = host;
        sessionBuffer.sServiceName = serviceName;

        return sessionBuffer;
    }

    public static SessionBuffer getInstance(boolean connect) {
        if (sessionBuffer == null)
            sessionBuffer=new SessionBuffer();

        if (connect) {
            // Login dialog
            LoginDialog lDialog = new LoginDialog();
            if(lDialog.isOK()){
                sessionBuffer.defaultUser = lDialog.getUser();
                sessionBuffer.defaultUserPasswd = lDialog.getPassword();
                sessionBuffer.sHost = lDialog.getHost();
                sessionBuffer.sServiceName = lDialog.getSID();
                sessionBuffer.sourcesDir = lDialog.getSourcesDir();
            }
            else{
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
