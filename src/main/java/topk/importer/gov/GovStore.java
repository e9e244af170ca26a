/*
 * Writes parsed pages to a database through one JDBC connection and four prepared INSERT
 * statements for documents, positional terms, weighted features and links. store() adds a page's
 * rows to the four batches, and each batch is executed whenever its own row counter reaches a
 * multiple of SessionBuffer.batchSize. commit() executes what is left and commits; rollback()
 * drops pending rows and rolls back; both reset the counters, as close() does. GovProcessor calls
 * store per page, then commit or rollback once per file.
 */
package topk.importer.gov;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;

public class GovStore {
    
    private Connection conn;
    private PreparedStatement pstmt_terms, pstmt_features, pstmt_links, pstmt_main;
    /**
     * Rows added to each batch since the last reset; counts run across pages, so one page's rows
     * may be split between two executed batches.
     */
    int c_terms, c_features, c_links, c_main;
    Random r = new Random();
    
    public GovStore() throws Exception {
        try {
	    // A failure here closes the connection and is thrown to the caller.
	    conn = SessionBuffer.getInstance(false).getOracleConnection();
	    pstmt_terms    = conn.prepareStatement("INSERT INTO Terms (ID, Pos, Term, Origin, Tag) VALUES (?,?,?,?,?)");

	    pstmt_features = conn.prepareStatement("INSERT INTO Features (ID, Term, TF, RTF, RTFIDF) VALUES (?,?,?,?,?)");

	    pstmt_links    = conn.prepareStatement("INSERT INTO links (DOCID, LINK, annotation, host) VALUES (?,?,?,?)");
            
	    pstmt_main     = conn.prepareStatement("INSERT INTO Documents2 (ID, GOVID, status, hasframes, hasforms, url, title, preview, host, filename, date, lastmodified, server, contentlength, responsecode) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            
	    c_main=0;
	    c_links=0;
	    c_features=0;
	    c_terms=0;

        } catch(Exception e) {
	    e.printStackTrace();
	    if(conn!=null) conn.close();
	    throw e;
        }   
    }
    
    /**
     * Adds one page's rows in a fixed order, document row first; a SQLException is logged with the
     * page's IDs and rethrown so GovProcessor can replace the store, while other exceptions pass
     * through unlogged.
     */
    public void store(GovArticle task) throws Exception {
        
        try {
	    storeMain(task);
	    storeTerms(task);
	    storeFeatures(task);
	    storeLinks(task);
	    
        } catch(SQLException e) {
	    System.err.println(new StringBuffer().append("\nROLLBACK: ").append(task.govID).append(" ").append(task.filename).toString());
            throw e;
        }
    }
    
    private void storeMain(GovArticle task) throws Exception {
	pstmt_main.setLong(1,task.ID.longValue());
	pstmt_main.setString(2,task.govID);
	pstmt_main.setString(3,task.status);
	pstmt_main.setInt(4,task.hasFrames?1:0);
	pstmt_main.setInt(5,task.hasForms?1:0);
	
        
	// URL, title and preview are cut to the SessionBuffer limits before binding.
	if(task.url.toString().length()>SessionBuffer.maxUrlLength)
        pstmt_main.setString(6,task.url.toString().substring(0,SessionBuffer.maxUrlLength));
        else
	pstmt_main.setString(6,task.url.toString());
	
	if(task.title.length()>SessionBuffer.maxTitleSize)
	pstmt_main.setString(7,task.title.substring(0,SessionBuffer.maxTitleSize));
        else
	pstmt_main.setString(7,task.title);
	
	if(task.preview.length()>SessionBuffer.maxPreviewSize)
	pstmt_main.setString(8,task.preview.substring(0,SessionBuffer.maxPreviewSize));
	else
        pstmt_main.setString(8,task.preview);

	pstmt_main.setString(9,task.url.getHost());
	pstmt_main.setString(10,task.filename);
	
	pstmt_main.setString(11,task.date);
	pstmt_main.setString(12,task.lastModified);
	pstmt_main.setString(13,task.server);
	pstmt_main.setInt(14,task.contentLength);
	pstmt_main.setString(15,task.responseCode);
	pstmt_main.addBatch();
	// The document batch is executed on every batchSize-th row; later rows wait for the next
	// multiple or for commit.
	if(++c_main%SessionBuffer.batchSize==0) pstmt_main.executeBatch();
    }
    
    private void storeTerms(GovArticle task) throws Exception {
	TextItem item;
	
	Enumeration enumeration = task.terms.elements();
	while(enumeration.hasMoreElements()) {
	    item = (TextItem) enumeration.nextElement();
	    
	    pstmt_terms.setLong(1,task.ID.longValue());
	    pstmt_terms.setInt(2,item.offset);
	    
	    if(item.term.length()>SessionBuffer.maxTermLength)
	    pstmt_terms.setString(3,item.term.substring(0,SessionBuffer.maxTermLength));
	    else
	    pstmt_terms.setString(3,item.term);
	    
	    if(item.orig.length()>SessionBuffer.maxTermLength)
	    pstmt_terms.setString(4,item.orig.substring(0,SessionBuffer.maxTermLength));
	    else
	    pstmt_terms.setString(4,item.orig);
	    
	    pstmt_terms.setString(5,item.tag);
	    pstmt_terms.addBatch();
	    if(++c_terms%SessionBuffer.batchSize==0) pstmt_terms.executeBatch();
	}
    }
    
    private void storeFeatures(GovArticle task) throws Exception {
	FeatureItem item;
	Double idf;
	
	Iterator it = task.features.values().iterator();
	while(it.hasNext()) {
	    item = (FeatureItem)it.next();
	    // Terms absent from the IDF map get idf 1.
	    idf = (Double)GovProcessor.idfvalues.get(item.term);
	    
	    pstmt_features.setLong(1,task.ID.longValue());
	    pstmt_features.setString(2,item.term);
	    pstmt_features.setDouble(3,item.tf);
	    // RTF is tf over the page's sumTf, RTFIDF that times idf; e.g. tf 7, sumTf 70 and idf 2.5
	    // give 0.1 and 0.25.
	    pstmt_features.setDouble(4,item.tf/task.sumTf);
	    pstmt_features.setDouble(5,item.tf/task.sumTf*((idf!=null)?idf.doubleValue():1));
	    
	    pstmt_features.addBatch();
	    if(++c_features%SessionBuffer.batchSize==0) pstmt_features.executeBatch();
	}
    }
    
    private void storeLinks(GovArticle task) throws Exception {
	LinkItem li;
	
	Iterator it = task.links.values().iterator();
	while(it.hasNext()) {
	    li = (LinkItem) it.next();
	    
	    pstmt_links.setLong(1,task.ID.longValue());
	    if(li.url.toString().length()>SessionBuffer.maxUrlLength)
	    pstmt_links.setString(2,li.url.toString().substring(0,SessionBuffer.maxUrlLength));
	    else
	    pstmt_links.setString(2,li.url.toString());
	    
	    // Annotations longer than linkAnnotationSize are cut before binding.
	    if(li.annotation.length()>SessionBuffer.linkAnnotationSize)
	    pstmt_links.setString(3,li.annotation.substring(0,SessionBuffer.linkAnnotationSize));
	    else
	    pstmt_links.setString(3,li.annotation);
	    
	    pstmt_links.setString(4,li.url.getHost());
	    pstmt_links.addBatch();
	    if(++c_links%SessionBuffer.batchSize==0) pstmt_links.executeBatch();
	}
    }
    
    public void close() throws Exception {
        c_links=0;
        c_features=0;
        c_terms=0;
        c_main=0;
        pstmt_terms.close();
        pstmt_features.close();
        pstmt_links.close();
        pstmt_main.close();
	conn.close();
    }
    
    /**
     * Executes the rest of each batch in the order store uses, documents first, then commits
     * everything since the last commit or rollback, including batches already executed during
     * store.
     */
    public void commit() throws Exception {
        c_links=0;
        c_features=0;
        c_terms=0;
        c_main=0;
        pstmt_main.executeBatch();
        pstmt_terms.executeBatch();
        pstmt_features.executeBatch();
        pstmt_links.executeBatch();
	conn.commit();
    }
    
    /**
     * Drops rows not yet executed and rolls back the transaction, which also undoes batches
     * executed since the last commit as long as the connection does not auto-commit.
     */
    public void rollback() throws Exception {
        c_links=0;
        c_features=0;
        c_terms=0;
        c_main=0;
	pstmt_main.clearBatch();
        pstmt_terms.clearBatch();
        pstmt_features.clearBatch();
        pstmt_links.clearBatch();
	conn.rollback();
    }
}
