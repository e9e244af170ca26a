/*
 * Scores a document 1.0 if its phrase terms occur in order, each term 1 to MAX_DISTANCE positions
 * after the previous one, and 0.0 otherwise. The check self-joins the term-position table once per
 * term. The SQL is built once, with its term parameters bound. evaluate then binds only the id and
 * caches the result in the inherited map.
 */
package topk.scoring;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import topk.query.Phrase;

/**
 * Boolean phrase matching.
 * 
 * Phrase match scores for a document d are based on the requisite that all
 * query terms appear in d within MAX_DISTANCE positions of each other.
 * 
 *
 */

public class PhraseMatcher extends DocumentScore {

	public static String TERMPOS_INDEX = "GOV2.TERMS";		
	public static int MAX_DISTANCE = 1;
	private PreparedStatement pstmt;	
	private Phrase phrase;


	public PhraseMatcher(Phrase phrase, Connection connection) throws Exception {
		this.phrase = phrase;
		if(phrase.size() > 1) {
			String query = "select t0.pos \n";
			query+="from\n" + TERMPOS_INDEX + " t0";		

			for(int i = 1; i < phrase.size(); i++) {
				query+=",\n";
				query+=TERMPOS_INDEX + " t" + String.valueOf(i);				
			}		

			query+="\nwhere\nt0.id = ?\n";

			String[] terms = new String[phrase.size()];
			for(int i = 0; i < phrase.size(); i++) {				

				String term = phrase.get(i).getValue();
				// Drops everything up to the first colon, so a term such as "title:foo" is matched
				// as "foo".
				if(term.indexOf(":") >= 0) 
					term = term.substring(term.indexOf(":")+1);
				terms[i] = term;

				query+="and t" + String.valueOf(i)
				+ ".term = ? ";

				// Only consecutive pairs are linked, so three terms add two position conditions.
				// Parameter 1 is the id, and term i is parameter i + 2.
				if(i < phrase.size() - 1) {      
					query+="and t" + String.valueOf(i) + ".id = " + "t"+ String.valueOf(i+1) + ".id and "
					+ "t"+String.valueOf(i+1) + ".pos - "+ "t" + String.valueOf(i) + ".pos between 1 and " 
					+ String.valueOf(MAX_DISTANCE)+"\n";
				}		
			}		
			pstmt = connection.prepareStatement(query);
			// bind the phrase terms after the document id parameter
			for(int i = 0; i < phrase.size(); i++)
				pstmt.setString(i + 2, terms[i]);
			System.out.println(new StringBuffer("PHRASE MATCHER: ").append(phrase.getString()).toString());
		}
	}


	public synchronized double evaluate(long id) {
		// A one-term phrase always scores 1, and no statement was ever prepared for it.
		if(phrase.size() == 1)
			return 1;
		double d = 0.0;
		// get returns -1 for ids it has never seen, so any cached 0.0 or 1.0 skips the query.
		if((d = get(id)) > -1)
			return d;		
		d = 0.0;
		try {
			pstmt.setLong(1, id);
			ResultSet rset =  pstmt.executeQuery();
			if(rset.next()) {
				d = 1.0;
			}
			rset.close();			
			// The result is cached only after the query succeeds, so a failed lookup is tried
			// again on the next call.
			put(id, d);
		} catch(Exception e) {
			e.printStackTrace();
		}		
		return d;
	}


	public void close() throws Exception {		
		if(pstmt != null)
			pstmt.close();
	}

}
