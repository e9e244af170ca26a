/*
 * Answers sorted and random access for a multi-word phrase by generating one SQL query. The query
 * joins, for each phrase term, a term-position table with an index-list table, and keeps documents
 * where the terms sit at consecutive positions. A document's phrase score is the lowest of its
 * terms' scores. reset runs the query in descending score order and getNext walks the result,
 * getScoreRandomAccess reruns it for one id, and the max and min methods wrap it in aggregates.
 * getNext yields nothing until reset has been called.
 */
package topk.qe;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import topk.query.Phrase;

public class ViewIndexList extends IndexList {
	
	public static String INDEXNAME = "indexlists_news";
	public static String TERMPOS_INDEX = "news.pterms";
	
	private String query;
	
	private Statement sStmt;
	private Statement mStmt;
	private PreparedStatement rStmt;
	private ResultSet sRset;
	
	private String term;
	private int size;
	private double maxScore;
	private double minScore;
	
	IndexItem item;

	public ViewIndexList(Phrase phrase, Connection con, int prefetch) throws Exception {
		 if (phrase.size() > 1) {
                    
                    String indexName1stTerm = TERMPOS_INDEX; 
		 
		    // For a three-term phrase this becomes "least(i0.score , i1.score , i2.score ) as s",
		    // so the phrase scores no higher than its weakest term.
		    query = "\nselect distinct(t0.id), least(i0.score ";
			for (int s = 1; s < phrase.size(); s++) {
			    query = query + ", i" + String.valueOf(s) + ".score ";
			}
			query = query + ") as s "; 
			
			query = query + "\nfrom\n" + indexName1stTerm + " t0, " +  INDEXNAME + " i0";
			for (int s = 1; s < phrase.size(); s++) {
				query = query + ",\n" + TERMPOS_INDEX + " t" + String.valueOf(s) + ", " +  INDEXNAME + " i" + String.valueOf(s);
			}
			query = query + "\nwhere\n";

			// consecutive phrase terms are joined on document id and adjacent positions
			for (int s = 0; s < phrase.size(); s++) {
			    
			    // The index list holds the full value, the term positions the prefix-stripped term.
			    String term = phrase.get(s).getValue();
			    // Everything up to and including the first colon is dropped, so "a:b" is matched
			    // as "b" in the position table.
			    if(term.indexOf(":")>=0)term = term.substring(term.indexOf(":")+1);
			    
				if(s > 0) query = query +"and ";
				
				// Single quotes are doubled so that each term stays a valid SQL string literal.
				query = query + "t" + String.valueOf(s) + ".id = i" + String.valueOf(s) + ".id\n"
				+ "and i" + String.valueOf(s) + ".term = '" + phrase.get(s).getValue().replace("'", "''") + "'\n"
				+ "and t" + String.valueOf(s) + ".term = '" + term.replace("'", "''") + "'\n";
																
				// Only neighbouring terms are linked; pos equal to the next pos minus 1 makes term
				// s stand directly before term s+1 in the same document.
				if (s<phrase.size()-1)
				query = query + "and t" + String.valueOf(s) + ".id = " +  "t" + String.valueOf(s+1) +".id\n"
				+ "and t" + String.valueOf(s) + ".pos = " +  "t" + String.valueOf(s+1) +".pos-1\n"
				;
			}
		 }
		
 			sStmt = con.createStatement();
            mStmt = con.createStatement();
			
			// Every ti.id is chained to t0.id and to its ii.id, so fixing i0.id restricts the
			// whole join to one document.
			rStmt = con.prepareStatement(query + " and i0.id = ?");
			
			term = phrase.getString();
			
			size = 0;
    }
	
	/**
	 * Synchronized because callers share one prepared statement and its parameter. Returns column
	 * s of the first row, or 0 when the phrase does not occur in the document.
	 */
	public synchronized double getScoreRandomAccess(long id) throws Exception {
	    double score = 0;
	    rStmt.setLong(1, id);
		ResultSet rRset = rStmt.executeQuery();
		
		if (rRset.next()) {
			score = rRset.getDouble(2);
		}
		
		rRset.close();

		return score;
	}
	
	public String getTerm() {
		return term;
	}
	
	public IndexItem getNext() throws Exception {
		if (sRset == null) {
			return null;
		}
		else if (!sRset.next()) {
			System.out.println("FINISHED: " + term + " @ scan depth " + size());
			sRset.close();
			sRset = null;
			return null;
		}
		
		item = new IndexItemImpl(sRset.getLong(1), sRset.getDouble(2));
		
		// Rows arrive in descending score order, so the first item's score is the maximum; 0 marks
		// the cache as unset.
		if (maxScore == 0) {
			maxScore = item.getWorstScore();
		}
		
		size++;

		return item;
	}
	
	public void reset() throws Exception {
		System.out.println("RESET: " + term);
		if (sRset != null) {
			try {
				sRset.close();
			}
			catch (SQLException e) {}
		}
		
		// A new scan restarts from the top score, and size counts the items read since this call.
		sRset = sStmt.executeQuery(query + " order by s desc");
		
		size = 0;
	}

	public int size() {
		return size;
	}
	
	public void close() throws Exception {
		if (sRset != null) try {sRset.close();} catch (SQLException e) {}
		sStmt.close();
		
		rStmt.close();
		mStmt.close();
	}
    
    public double getMaximumScore() throws Exception {
		if (maxScore == 0) {
			// Runs on its own statement because re-executing sStmt would close the open scan
			// result set; a true maximum of 0 is queried again on every call.
			ResultSet rRset = mStmt.executeQuery("select max(s) from ( " + query + " )");
			
			if (rRset.next()) {
				maxScore = rRset.getDouble(1);
			}
			
			rRset.close();
		}
		
		
	    return maxScore;
    }
    
    public double getMinimumScore() throws Exception {
		if (minScore == 0) {
			ResultSet rRset = mStmt.executeQuery("select min(s) from ( " + query + " )");
			
			if (rRset.next()) {
				minScore = rRset.getDouble(1);
			}
			
			rRset.close();
		}
		
		
	    return minScore;
    }
}
