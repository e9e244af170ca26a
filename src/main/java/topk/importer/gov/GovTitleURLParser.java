/*
 * Builds per-document term features from the documents table. For each row, the title and the URL
 * are stemmed separately and the occurrences of each stem are counted. One row per stem then goes
 * into title_Features or url_Features with its count (tf) and its share of all stems (rtf). Both
 * inserts share one connection but each has its own prepared statement, batch counter and stemmer,
 * so title and URL rows are flushed and committed independently every 1000 counted terms. Once the
 * result set is exhausted, the remaining batches are executed before the final commit and close.
 */
package topk.importer.gov;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleDriver;

import org.mpisb.dbs.util.StemmerDriver;

public class GovTitleURLParser {
    public GovTitleURLParser() {
    }
    
    /**
     * Passes a language name and a resource path straight to the two-argument StemmerDriver
     * constructor, so the URL stemmer is set up differently from the default one used for titles.
     */
    static class URLStemmer extends StemmerDriver {
    	public URLStemmer(String l, String f) {
    		super(l,f);
    	}
    }
    
    public void work() {

        // Separate running counters for the two insert batches; each starts at 1 and advances once
        // per distinct stem, including stems skipped for length, so a flush happens only when an
        // inserted term lands on a multiple of 1000.
        int batch1 = 1, batch2 = 1;

        try {

        
            DriverManager
                    .registerDriver(new OracleDriver());
            Connection c = (OracleConnection) 
                DriverManager.getConnection("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=db.example)(PORT=1521)))(CONNECT_DATA=(SERVICE_NAME=ORACLE92.db.example)(server = dedicated)))", "gov","PASSWORD");
            
            Statement stmt = c.createStatement();
            
            PreparedStatement pstmt1 = c.prepareStatement("insert into title_Features (id, term, tf, rtf) values (?,?,?,?)");
            PreparedStatement pstmt2 = c.prepareStatement("insert into url_Features (id, term, tf, rtf) values (?,?,?,?)");
            
            StemmerDriver titleStemmer = new StemmerDriver();
        	StemmerDriver urlStemmer = new URLStemmer("english","org/mpisb/dbs/util/url_stopwords.txt");
        	
            ResultSet rset = stmt.executeQuery("select id, title, url from documents");
            
            
            while (rset.next()) {
            	// read a row from the documents table 
                long id = rset.getLong(1);

                String title = rset.getString(2);
                
                String url = rset.getString(3);
                
                /** PARSE TITLES */
                
                if ((title!=null) && (!title.equals("null"))) { 
                	
                	// Reached only for titles that are neither SQL null nor the literal text
                	// "null"; other rows write no title features.
                	String[] titleStems = titleStemmer.stem(title);
                	
                    // Maps each stem to its occurrence count as a Double; for stems [a, b, a] the
                    // map ends as a=2, b=1.
                    HashMap titleFeatures = new HashMap();
                    for (int i=0; i<titleStems.length; i++) {
                    	double tf = 1;
                    	Double d = (Double) titleFeatures.get(titleStems[i]);
                    	if (d != null) tf += d.doubleValue();
                    	titleFeatures.put(titleStems[i],new Double(tf));
                    }
                    
                	// compute the new relative term frequency
                	
                	double N = 0;
                	// N is the total number of stems, equal to the array length; with a=2, b=1 it
                	// is 3, giving rtf 2/3 and 1/3. An empty stem array leaves the map empty, so
                	// no row is written and no division takes place.
                	Iterator it = titleFeatures.values().iterator();
                	while(it.hasNext()) 
                		N += ((Double) it.next()).doubleValue();
                	
                	Iterator i = titleFeatures.keySet().iterator();
                	while (i.hasNext()) {
                		String term = (String) i.next();
                		// Stems longer than 100 characters are left out of the table but still
                		// counted in N, so the rtf values written for one document can sum to less
                		// than 1.
                		if (term.length()<=100) {
	                		double tf = ((Double) titleFeatures.get(term)).intValue();
	                		
                			pstmt1.setLong(1,id);
                			pstmt1.setString(2,term);
                			pstmt1.setDouble(3,tf);
                			pstmt1.setDouble(4,tf / N);
                			pstmt1.addBatch();

                			// Sends and commits the pending title rows at each multiple of 1000;
                			// rows added since then wait for the executeBatch after the scan.
                			if (batch1%1000 == 0) {
                    			pstmt1.executeBatch();
                    			c.commit();
                    			System.out.println(batch1+" title terms");
                			}		                        
                		}
                		batch1++;
                	}
                }
                
                /** PARSE URLs */
                
                if ((url!=null) && (!url.equals("null"))) {
                	
                	// URLs go through the same counting and insert steps as titles, using the URL
                	// stemmer, url_Features and their own counter batch2.
                	String[] urlStems = urlStemmer.stem(url);
                	
                    HashMap urlFeatures = new HashMap();
                    for (int i=0; i<urlStems.length; i++) {
                    	double tf = 1;
                    	Double d = (Double) urlFeatures.get(urlStems[i]);
                    	if (d != null) tf += d.doubleValue();
                    	urlFeatures.put(urlStems[i],new Double(tf));
                    }
                    
                	// compute the new relative term frequency
                	
                	double N = 0;
                	Iterator it = urlFeatures.values().iterator();
                	while(it.hasNext()) 
                		N += ((Double) it.next()).doubleValue();
                	
                	Iterator i = urlFeatures.keySet().iterator();
                	while (i.hasNext()) {
                		
                		String term = (String) i.next();
                		if (term.length()<=100) {
	                		double tf = ((Double) urlFeatures.get(term)).intValue();
	                		
                			pstmt2.setLong(1,id);
                			pstmt2.setString(2,term);
                			pstmt2.setDouble(3,tf);
                			pstmt2.setDouble(4,tf / N);
                			pstmt2.addBatch();
                			
                			if (batch2%1000 == 0) {
                    			pstmt2.executeBatch();
                    			c.commit();
                    			System.out.println(batch2+" url terms.");
                			}

                        }
                		batch2++;
                	}
                }
            }
            // Without these two calls the last partial batch of each table would never be sent
            // before the final commit.
            pstmt1.executeBatch();
            pstmt2.executeBatch();

            rset.close();
            stmt.close();
            pstmt1.close();
            pstmt2.close();
            c.commit();
            c.close();

        }           
        catch (Exception e) {
            // Any SQL or stemming failure lands here and ends the run; batches committed before it
            // remain in the tables.
            e.printStackTrace();
        }
    }

    public static void main(String[] argument) {
        new GovTitleURLParser().work();
    }
}
