/*
 * Writes each parsed page to four tables (documents, Terms, Features and links) over one
 * connection with autocommit off. Every row goes into its table's prepared-statement batch, and a
 * table's batch is flushed early when its running counter reaches a multiple of batchSize. store()
 * runs the four writers in that order and then commit(), so a page's rows become durable together
 * or, on an SQLException, are all discarded. Each Worm creates its own Storer, so one instance
 * serves one thread.
 */
package topk.importer.crawler;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;

import oracle.jdbc.driver.OracleDriver;

public class Storer{	
	private Connection conn;
	private PreparedStatement pstmt_terms;
	private PreparedStatement pstmt_features;
	private PreparedStatement pstmt_links;
	private PreparedStatement pstmt_main;
	
	/**
	 * Row counts per table, kept for the Storer's whole life and never reset, so an early flush
	 * happens whenever one of them crosses a multiple of batchSize; e.g. with 1000 terms already
	 * written, a 30-term page flushes its Terms batch at the 1024th row and the rest at commit.
	 */
	int c_terms, c_features, c_links, c_main;
	int batchSize = 1024;
	
	public Storer() throws SQLException{
		try{
	    	conn = connect();	      
			pstmt_terms = conn.prepareStatement("INSERT INTO Terms (ID, Pos, Term, Origin, Tag ) VALUES (?,?,?,?,?)");
			pstmt_features = conn.prepareStatement("INSERT INTO Features (ID, Term, TF, RTF) VALUES (?,?,?,?)");
			pstmt_links = conn.prepareStatement("INSERT INTO links ( docid, link, annotation, host) VALUES (?,?,?,?)");
			pstmt_main = conn.prepareStatement("INSERT INTO documents (ID,status,hasframes,hasforms,url,title,preview,host) VALUES (?,?,?,?,?,?,?,?)");
			
			c_main = c_links = c_features = c_terms = 0;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}       
	}
	/**
	 * Do connection and return connection object
	 */	
	private Connection connect() throws SQLException{
		// Opens an Oracle thin-driver connection and turns autocommit off, so nothing is durable
		// until commit() and a failed page can be rolled back; an SQLException is printed and
		// rethrown.
		Connection conn = null;   	
		String user="crawler";
		String pass="<password>";
		String host="dbhost.example";
    	String nsid="oracle92.dbhost.example";
    	try{
    		Driver driver =  new OracleDriver();
    		DriverManager.registerDriver(driver);
    		conn = DriverManager.getConnection("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST="
    				+ host	+ ")(PORT=1521)))(CONNECT_DATA=(SERVICE_NAME="+nsid+")(server = dedicated)))",user,pass );
    		conn.setAutoCommit( false );
    	}catch(SQLException q){
    		System.err.println(q);
    		throw q;
    	}       
    	return(conn);    
	}

	/**
	 * Store and commit the task in the database; on failure its pending batches are discarded and
	 * its flushed rows rolled back
	 */
	public void store(Task task) throws Exception{
		try{
			storeMain(task);
			storeTerms(task);
			storeFeatures(task);
			storeLinks(task);
			commit();
		}catch(SQLException e){
			// get rid of the current document ...
			System.err.println("\nROLLBACK: "+task.ID+" "+task.filename);
			e.printStackTrace();
			// Earlier documents are committed, so only this task's rows are queued or flushed.
			pstmt_main.clearBatch();
			pstmt_terms.clearBatch();
			pstmt_features.clearBatch();
			pstmt_links.clearBatch();
			conn.rollback();
			throw e;
		}		
	}

	private void storeMain(Task task) throws Exception{
		// The row ID is the URL hash from Task, the two flags are stored as 1 or 0, and the host
		// column repeats the URL's host part.
		pstmt_main.setLong(1, task.ID.longValue());
		pstmt_main.setString(2,task.status);
		pstmt_main.setInt(3, (task.hasFrames ? 1:0));
		pstmt_main.setInt(4, (task.hasForms? 1:0));
		pstmt_main.setString(5, task.url.toString());
		pstmt_main.setString(6, task.title);
		pstmt_main.setString(7, task.preview);	
		pstmt_main.setString(8, task.url.getHost());
		
		pstmt_main.addBatch();
		if(++c_main%batchSize==0) pstmt_main.executeBatch();		
	}
	
	private void storeTerms(Task task) throws Exception {
		// One Terms row per kept token occurrence in parse order, with its position, stem,
		// original form and tag name (null outside a weighted tag).
		for(Enumeration enumeration = task.terms.elements() ; enumeration.hasMoreElements() ; ) {
			TextItem item = (TextItem)enumeration.nextElement();
			pstmt_terms.setLong(1, task.ID.longValue());
			pstmt_terms.setInt(2, item.offset);
			pstmt_terms.setString(3, item.term);
			pstmt_terms.setString(4, item.orig);
			pstmt_terms.setString(5, item.tag);			
			
			pstmt_terms.addBatch();
			if(++c_terms%batchSize==0) pstmt_terms.executeBatch();		
		}		
	}
	
	/**
	 * Writes one Features row per distinct stem in descending tf order, with RTF = tf / N, where N
	 * is the sum of all tf values on the page; tf values 3 and 1 give N = 4 and the rows (3, 0.75)
	 * then (1, 0.25). A page without features writes no rows, so the division never runs with N =
	 * 0.
	 */
	private void storeFeatures(Task task) throws Exception {
		double N = 0D, n = 0D;
		Random r = new Random();
		TreeMap map = new TreeMap();
		Iterator it = task.features.values().iterator();
				
		// find collection length
		while(it.hasNext()){
			// The key gets a random offset below 0.00001 so that equal tf values don't share one
			// TreeMap key and overwrite each other; tf sums are multiples of 0.5, so the offset
			// never reorders distinct values.
			FeatureItem item = (FeatureItem)it.next(); 
			N+= item.tf;
			
			// store the entries in the tree for descending ordering by tf
			map.put(new Double(item.tf+r.nextDouble()/100000D), item);
		}
		
		// Size is read once because each pass removes the largest remaining key.
		int size = map.size();
		for(int i=0; i<size; i++){
			Double lastkey = (Double)map.lastKey();
			FeatureItem item = (FeatureItem)map.get(lastkey);
			map.remove(lastkey);		
			
			n+= item.tf;				
			pstmt_features.setLong(1, task.ID.longValue());
			pstmt_features.setString(2, item.term);
			pstmt_features.setDouble(3, item.tf);
			pstmt_features.setDouble(4, item.tf/N);	
			
			pstmt_features.addBatch();
			if(++c_features%batchSize==0) pstmt_features.executeBatch();		
		}	
	}
	
	private void storeLinks(Task task) throws Exception {
		for(Enumeration enumeration = task.links.elements() ; enumeration.hasMoreElements() ; ) {
			// One links row per collected LinkItem, with its absolute URL, anchor text and host.
			LinkItem li = (LinkItem)enumeration.nextElement();
			pstmt_links.setLong(1, task.ID.longValue());
			pstmt_links.setString(2, li.url.toString());
			pstmt_links.setString(3, li.annotation);
			pstmt_links.setString(4, li.url.getHost());

			pstmt_links.addBatch();
			if(++c_links%batchSize==0) pstmt_links.executeBatch();	
		}			
	}
	
	/**
	 * Closes the four statements and then the connection; the first exception ends the sequence
	 * and is only printed.
	 */
	public void close(){
		try{
			pstmt_terms.close();			
			pstmt_features.close();			
			pstmt_links.close();		
			pstmt_main.close();			
			conn.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Flushes documents before terms, features and links, then commits. Errors are printed and
	 * thrown.
	 */
	public void commit() throws SQLException{
		try{
			pstmt_main.executeBatch();
			pstmt_terms.executeBatch();
			pstmt_features.executeBatch();
			pstmt_links.executeBatch();

			pstmt_main.clearBatch();
			pstmt_terms.clearBatch();
			pstmt_features.clearBatch();
			pstmt_links.clearBatch();
			
			conn.commit();
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
}
