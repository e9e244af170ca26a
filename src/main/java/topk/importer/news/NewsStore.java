/*
 * Batches database writes for imported articles over one connection that has autocommit off. Each
 * prepared statement has a counter, and every batchSize additions sends its batch. store queues an
 * update of the document's Filename by its ID. commit sends the remaining update batch and
 * commits. An SQLException during store clears all batches, rolls the connection back and is
 * rethrown to the worker.
 */
package topk.importer.news;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;

public class NewsStore
{
  private Connection conn;
  private PreparedStatement pstmt_terms;
  private PreparedStatement pstmt_features;
  private PreparedStatement pstmt_main;
  private PreparedStatement pstmt_mainupdate;
  int c_terms, c_features, c_main, c_mainupdate;

  public NewsStore() throws Exception
  {
    try
    {
      // A connection failure yields null from SessionBuffer, so the first prepareStatement then
      // throws and the catch below rethrows it.
      conn = SessionBuffer.getInstance(false).getOracleConnection();

			pstmt_terms = conn.prepareStatement(
				"INSERT INTO Terms (ID, Pos, Term, Origin, Tag) VALUES (?,?,?,?,?)");

			pstmt_features = conn.prepareStatement(
				"INSERT INTO Features (ID, Term, TF, RTF, RTFIDF) VALUES (?,?,?,?,?)");
				
			pstmt_main = conn.prepareStatement(
				"INSERT INTO documents (ID, File) VALUES (?,?)");
				
			pstmt_mainupdate = conn.prepareStatement(
				"UPDATE documents set Filename = ? WHERE Id = ?");
				
      c_mainupdate = 0;
      c_main = 0;
      c_features = 0;
      c_terms = 0;
    }
    catch (Exception e)
    {
      // Releases the connection if preparing a statement failed, then rethrows, so no half-built
      // store is used.
      if (conn != null) conn.close();
      throw e;
    }
  }

  /**
   * Rollback discards everything uncommitted on this connection, including earlier articles of the
   * same file, not just this one. The rethrown exception makes the worker replace this store.
   */
  public void store(NewsArticle task) throws Exception
  {
    try
    {
      updateMain(task);
    }
    catch( SQLException e )
    {
			System.err.println("\nROLLBACK: "+task.newsID+" "+task.filename);
			pstmt_mainupdate.clearBatch();
			pstmt_main.clearBatch();
			pstmt_terms.clearBatch();
			pstmt_features.clearBatch();
			conn.rollback();
			throw(e);
    }
  }
  
  private void storeMain(NewsArticle task) throws Exception
  {
    pstmt_main.setString(1,task.newsID);
    pstmt_main.setString(2,task.filename);
    pstmt_main.addBatch();
    if (++c_main % SessionBuffer.batchSize == 0) pstmt_main.executeBatch();
  }
  
  private void storeTerms(NewsArticle task) throws Exception
  {
    Enumeration enumeration = task.terms.elements();
    while (enumeration.hasMoreElements())
    {
      TextItem item = (TextItem) enumeration.nextElement();
      pstmt_terms.setString(1, task.newsID);
      pstmt_terms.setInt(2, item.offset);
      
      if( item.term.length() > SessionBuffer.maxTermLength )
        pstmt_terms.setString(3, item.term.substring(0,SessionBuffer.maxTermLength));
      else
        pstmt_terms.setString(3, item.term);

      if( item.orig.length() > SessionBuffer.maxTermLength )
        pstmt_terms.setString(4, item.orig.substring(0,SessionBuffer.maxTermLength));
      else
        pstmt_terms.setString(4, item.orig);
        
      pstmt_terms.setString(5, item.tag);
      pstmt_terms.addBatch();
      if (++c_terms % SessionBuffer.batchSize == 0) pstmt_terms.executeBatch();
    }
  }
  
  private void storeFeatures(NewsArticle task) throws Exception
  {
    FeatureItem item;
    double N = 0d;
    double n = 0d;
    Random r = new Random();
    TreeMap map = new TreeMap();
    Double lastkey = new Double(1d);
    Double idf = null;
    idf = new Double(1d);
    
    Iterator it = task.features.values().iterator();
    while(it.hasNext())
    { // sum up weighted term frequencies; a small random offset keeps keys distinct
      {
        item = (FeatureItem) it.next();
        N += item.tf*idf.doubleValue();

        map.put(new Double(item.tf * idf.doubleValue()+r.nextDouble()/100000), item);
      }
    }

    while (!map.isEmpty())
    {
      lastkey = (Double)map.lastKey();
      item = (FeatureItem)map.get(lastkey);
      map.remove(lastkey);
      n+=(item.tf * idf.doubleValue());
      
        // normalize feature values to [0..1]
        pstmt_features.setString(1, task.newsID);
        pstmt_features.setString(2, item.term);
        pstmt_features.setDouble(3, item.tf);
        pstmt_features.setDouble(4, item.tf/N);
        pstmt_features.setDouble(5, item.tf*idf.doubleValue()/N);
        pstmt_features.addBatch();

        if (++ c_features % SessionBuffer.batchSize == 0) pstmt_features.executeBatch();
    }
  }
  
  /**
   * Parameter 1 is the filename and 2 the ID. The batch is sent on every batchSize-th call, e.g.
   * the 4024th and 8048th.
   */
  public void updateMain(NewsArticle task) throws Exception
  {
    pstmt_mainupdate.setString(1,task.filename);
    pstmt_mainupdate.setString(2,task.newsID);
    pstmt_mainupdate.addBatch();
    if (++c_mainupdate % SessionBuffer.batchSize == 0) pstmt_mainupdate.executeBatch();
  }
  
  /**
   * Errors are printed, not thrown; a failing close skips the remaining closes.
   */
  public void close()
  {
    try
    {
      pstmt_terms.close();
      pstmt_features.close();
      pstmt_main.close();
      pstmt_mainupdate.close();
      conn.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Sends the remainder of the update batch before committing. For example, 5000 updates send 4024
   * rows at the counter and the last 976 here.
   */
  public void commit() throws Exception
  {
    pstmt_mainupdate.executeBatch();
    conn.commit();
  }
}
