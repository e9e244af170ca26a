/*
 * Fetches a document's authority score from the table named by AUTHORITY_INDEX through one
 * prepared statement, and returns it scaled by 1000 and shifted up by one.
 */
package topk.scoring;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Authority {

	public static String AUTHORITY_INDEX = "gov.documents";
	private PreparedStatement pstmt;	

	public Authority(Connection connection) throws Exception {
		pstmt = connection.prepareStatement(new StringBuffer("select authscore from ")
				.append(Authority.AUTHORITY_INDEX)
				.append(" where id = ?").toString());		
	}


	public synchronized double evaluate(long id) {		
		double authority;
		authority = 0.0;		
		try {
			pstmt.setLong(1, id);
			ResultSet rset =  pstmt.executeQuery();
			if(rset.next()) {
				authority = rset.getDouble(1);
			}
			rset.close();					
		} catch(Exception e) {
			e.printStackTrace();
		}
		// If there is no row or the query fails, authority stays 0 and the result is 1. A stored
		// 0.002 gives 1 + 2 = 3.
		return  (1 + authority*1000);
	}


	public void close() throws Exception {
		pstmt.close();		
	}

}
