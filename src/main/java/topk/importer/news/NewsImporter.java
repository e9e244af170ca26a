/*
 * Collects the path of every regular file under the sources directory, then keeps up to
 * maxStorageThreads NewsProcessor workers running until the shared path list is used up, and
 * finally waits for them. Connection settings come from six command-line arguments or, without
 * them, from a login dialog. Workers take paths from the public iterator and remove themselves
 * from threads when they finish. work polls every 500 ms and starts a new worker whenever the
 * count has dropped below the limit.
 */
package topk.importer.news;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Concurrent calculation of tf-Values <br><br>
 * Programm start: java topk.importer.news.NewsImporter
 * username password hostname servicename sgml-path numthreads
 * <br><br>
 */
 
public class NewsImporter
{
	public Iterator iterator;
	public Vector threads;
	private SessionBuffer session;
	private ArrayList allFiles;

	public NewsImporter()
	{
		// Passing true opens the login dialog, which also supplies sourcesDir.
		session = SessionBuffer.getInstance(true);
		allFiles = new ArrayList();
    threads = new Vector();
	}

	public NewsImporter( String user, String pass, String host, String service, String dir, String maxThreads)
	{
    // Set before any worker exists, since work and the workers read the limit. A non-numeric value
    // throws NumberFormatException.
    SessionBuffer.maxStorageThreads = Integer.parseInt(maxThreads);
		session = SessionBuffer.getInstance(user, pass, host, service);
    session.sourcesDir = dir;
    allFiles = new ArrayList();
    threads = new Vector();
	}
	
	public void work() throws Exception
  {
    long starttime = new Date().getTime();

		try
		{
			// A scan failure is printed, and the files found before it are still imported.
			scanDirs(new File(session.sourcesDir));
		}
    catch (Exception e)
    {
      e.printStackTrace();
    }

		System.out.println("Found " + allFiles.size() + " source files to proceed");
		System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    
		// Must be assigned before the first worker starts, because each worker pulls its next path
		// from this iterator.
		iterator = allFiles.iterator();
    
		for(;iterator.hasNext();)
		{
      // Finished workers remove themselves from threads, so this check frees a slot for a
      // replacement.
      if ( threads.size() < SessionBuffer.maxStorageThreads )
      {
        NewsProcessor thread = new NewsProcessor(this);
        threads.add(thread);
        thread.start();
        System.out.println("\nSTARTUP " + thread.getClass());
      }
      Thread.sleep(500);
    }
    // Waits for the workers still processing the last files.
    Object[] running = threads.toArray();
    // Takes a snapshot first, because finishing workers remove themselves from the vector while
    // this loop runs.
    for (int i = 0; i < running.length; i++) ((Thread) running[i]).join();

		System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

    long endtime = new Date().getTime();
		System.out.println("Import completed");
		// Integer division truncates, e.g. 119000 ms gives 1 minute.
		long time = (endtime - starttime) / 60000;
		System.out.println("Overall import time: " + time + " minutes" );
  }

	public static void main( String args[] ) throws Exception
  {
    // Any other argument count falls back to the login dialog.
    if ( args.length == 6 )
    {
      new NewsImporter( args[0], args[1], args[2], args[3], args[4], args[5] ).work();
    }
    else
    {
      new NewsImporter().work();
    }
  }

  /**
   * Recurses depth-first and adds absolute paths of files; entries that are neither file nor
   * directory are skipped.
   */
  public void scanDirs ( File toScan ) throws Exception
  {
    String fileName = toScan.getAbsolutePath().toLowerCase().trim();

    if ( toScan.isFile() )
    {
      allFiles.add( toScan.getAbsolutePath() );
    }
    else if ( toScan.isDirectory() )
    {
      String filelist[] = toScan.list();
      for ( int j = 0; j < filelist.length; j++ )
      {
        scanDirs( new File( toScan, filelist[j] ) );
      }
    }
  }
}
