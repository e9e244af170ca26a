/*
 * Finds .gz source files under the sources directory whose paths contain the prefix and are not
 * already listed in documents2. It then starts GovProcessor threads, every 500 ms while the public
 * iterator has files left, until maxStorageThreads are in the threads vector. The threads draw
 * files from that iterator. Database settings and connections come from the SessionBuffer
 * singleton. A helper also loads IDF values below 1 into a map.
 */
package topk.importer.gov;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import oracle.jdbc.driver.OracleStatement;

public class GovImporter
{

  public Iterator iterator;
  public Vector threads;
  private SessionBuffer session;
  private ArrayList allFiles;
  private HashSet filenames;
  /**
   * Matched against the lowercased path, so a prefix containing uppercase letters never matches.
   */
  private static String prefix = "gx";

  public GovImporter()
  {
    session = SessionBuffer.getInstance(true);
    allFiles = new ArrayList();
    threads = new Vector();
  }

  public GovImporter(String user, String pass, String host, String service, String dir, String maxThreads)
  {
    // The thread limit is set on SessionBuffer before the session is created from the other
    // arguments.
    SessionBuffer.maxStorageThreads = Integer.parseInt(maxThreads);
    session = SessionBuffer.getInstance(user, pass, host, service);
    session.sourcesDir = dir;
    allFiles = new ArrayList();
    threads = new Vector();
  }

  public void work() throws Exception
  {
    long starttime = new Date().getTime();
    GovProcessor aThread;
    long endtime;
    long time;
    try
    {
      // filenames must be loaded before scanDirs, which reads it, and is cleared afterwards.
      filenames = GovImporter.readFilenames();
      scanDirs(new File(session.sourcesDir));
      filenames = null;
    }
    catch (Exception e)
    {
      // A failed read or scan stops the import rather than running on a partial file list.
      e.printStackTrace();
      throw e;
    }

    System.out.println(new StringBuffer("Found ").append(allFiles.size()).append(" source files to proceed").toString());
    System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    //starting threads
    iterator = allFiles.iterator();
    // Loops until workers drain the shared iterator, topping up to maxStorageThreads every 500 ms,
    // then waits for the workers still processing the last files.
    while (iterator.hasNext())
    {
      if (threads.size() < SessionBuffer.maxStorageThreads)
      {
        aThread = new GovProcessor(this);
        threads.add(aThread);
        aThread.start();
        System.out.println(new StringBuffer("\nSTARTUP ").append(aThread.getClass()).toString());
      }
      Thread.sleep(500);
    }
    // Joins a snapshot of the vector so that changes to threads during the joins do not affect the
    // loop.
    Object[] running = threads.toArray();
    for (int i = 0; i < running.length; i++) ((Thread) running[i]).join();
    endtime = new Date().getTime();
    // Integer division truncates to whole minutes, so 119 seconds prints 1.
    time = (endtime - starttime) / 60000;
    System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    System.out.println("Import completed");
    System.out.println(new StringBuffer("Overall import time: ").append(time).append(" minutes").toString());
  }

  public static void main(String[] args) throws Exception
  {
    // One argument sets only the prefix and then falls through to the default constructor. Six
    // arguments configure the connection. Any other count uses the defaults.
    if (args.length == 1)
    {
      prefix = args[0];
    };
    if (args.length == 6)
    {
      new GovImporter(args[0], args[1], args[2], args[3], args[4], args[5]).work();
    }
    else
    {
      new GovImporter().work();
    }
  }

  //Recursive search for files in given directory
  public void scanDirs(File toScan) throws Exception
  {
    String check = toScan.getAbsolutePath().toLowerCase().trim();
    // The extension and prefix test is case-insensitive, but the already-imported test compares
    // exact absolute paths. A matching path is collected without being descended into.
    if (
      check.endsWith(".gz")
        && check.indexOf(GovImporter.prefix) >= 0
          && !filenames.contains(toScan.getAbsolutePath()))
    {
      allFiles.add(toScan.getAbsolutePath());
    }
    else
    {
      if (toScan.isDirectory())
      {
        String[] filelist = toScan.list();
        for (int j = 0; j < filelist.length; j++)
        {
          scanDirs(new File(toScan, filelist[j]));
        }
      }
    }
  } //end scanDirs

  public static HashSet readFilenames() throws Exception
  {
    Connection conn = SessionBuffer.getInstance(false).getOracleConnection();
    Statement stmt = conn.createStatement();
    try
    {
      ((OracleStatement)stmt).setRowPrefetch(1000);
    }
    catch (Exception e)
    {
      // A failed prefetch setting is only printed, and the query runs with the driver's default
      // fetch size.
      e.printStackTrace();
    }
    ResultSet rset = stmt.executeQuery("select distinct(filename) from documents2");

    HashSet filenames = new HashSet();
    while (rset.next())
    {
      filenames.add(rset.getString(1));
    };

    rset.close();
    stmt.close();
    conn.close();
    return filenames;
  } // end readFilenames

  public static HashMap importIDFValues() throws Exception
  {
    Connection conn = SessionBuffer.getInstance(false).getOracleConnection();
    Statement stmt = conn.createStatement();
    try
    {
      ((OracleStatement)stmt).setRowPrefetch(1000);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Only terms with idf below 1 are kept. If a term appears twice, the later row overwrites the
    // earlier one.
    ResultSet rset = stmt.executeQuery("select term, idf from topk.idfvalues where idf < 1");

    HashMap idfvalues = new HashMap();
    String term = null;
    Double idf = null;
    while (rset.next())
    {
      term = rset.getString(1);
      idf = new Double(rset.getDouble(2));
      idfvalues.put(term, idf);
    };
    rset.close();
    stmt.close();
    conn.close();
    return idfvalues;
  } // end importIDFValues

} //end class
