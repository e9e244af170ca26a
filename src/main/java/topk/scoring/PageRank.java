/*
 * Fetches a document's PageRank from the table named by PAGERANK_INDEX through one prepared
 * statement, and returns it shifted up by one.
 */
package topk.scoring;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PageRank extends DocumentScore {

	public static String PAGERANK_INDEX = "gov.documents";
	private PreparedStatement pstmt;	

	public PageRank(Connection connection) throws Exception {
		pstmt = connection.prepareStatement(new StringBuffer("select pagerank, url from ")
				.append(PageRank.PAGERANK_INDEX)
				.append(" where id = ?").toString());		
	}


	/**
	 * Synchronized so that setting the id and running the shared statement are not interleaved
	 * between callers.
	 */
	public synchronized double evaluate(long id) {		
		double pagerank;
		pagerank = 0.0;		
		try {
			pstmt.setLong(1, id);
			ResultSet rset =  pstmt.executeQuery();
			if(rset.next()) {
				pagerank = rset.getDouble(1);
			}
			rset.close();					
		} catch(Exception e) {
			e.printStackTrace();
		}
		// If there is no row or the query fails, the result is 1. A stored 0.25 gives 1.25.
		return 1 + pagerank;
	}


	public void close() throws Exception {
		pstmt.close();		
	}

}
