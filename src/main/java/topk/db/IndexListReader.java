/*
 * Loads inverted index lists into Hashtables keyed by term. readIndex fetches one list for each
 * query keyword, expanding meta keywords into their members, from the table named by
 * DBIndexList.INDEXNAME over the given connection. readExIndex loads every term of an extended
 * table in one ordered pass over its own connection. Both keep entries in descending score order
 * as the database returns them, and write and read store and restore such a Hashtable with Java
 * serialization.
 */
package topk.db;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

import topk.qe.ArrayIndexList;
import topk.qe.DBIndexList;
import topk.qe.ExArrayIndexList;
import topk.query.Keyword;
import topk.query.MetaKeyword;
import topk.query.Query;

public class IndexListReader {
	Connection conn;
	
	public IndexListReader(Connection conn) {
		this.conn = conn;
	}
	
	/**
	 * A term that appears twice is queried twice, and the later list replaces the earlier one
	 * under the same key; entries of other kinds are skipped.
	 */
	public Hashtable readIndex(Query q) throws SQLException {
		Hashtable hash = new Hashtable();

		for (int i = 0; i < q.size(); i++) {
			if (q.get(i) instanceof MetaKeyword) {
				MetaKeyword mkw = (MetaKeyword)q.get(i);
				for (int ii = 0; ii < mkw.size(); ii++) {
					hash.put(mkw.get(ii).getValue(), readIndexList(mkw.get(ii).getValue()));
				}
			}
			else if (q.get(i) instanceof Keyword) {
				hash.put(q.get(i).getValue(), readIndexList(q.get(i).getValue()));
			}
		}
		
		return hash;
	}
	
	private ArrayIndexList readIndexList(String term) throws SQLException {
		ArrayList docidl = new ArrayList();
		ArrayList scorel = new ArrayList();
		
		// The term is bound as a parameter, and rows come by descending score, so position 0 holds
		// the top score.
		PreparedStatement s = conn.prepareStatement(new StringBuffer()
			.append("select score, id from ")
			.append(DBIndexList.INDEXNAME)
			.append(" where term = ?")
			.append(" order by term, score desc")
			.toString());
		s.setString(1, term);
		ResultSet rs = s.executeQuery();
				
		while (rs.next()) {
			docidl.add(new Long(rs.getLong("id")));
			scorel.add(new Double(rs.getDouble("SCORE")));
		}

		// Rows are buffered first because the list needs its size when it is built; ids and scores
		// are then copied in step, position by position.
		ArrayIndexList ail = new ArrayIndexList(term, docidl.size());
		int i = 0;
		for (Iterator iterd = docidl.iterator(), iters = scorel.iterator(); iterd.hasNext() & iters.hasNext(); i++) {
			ail.setDocidScoreAt(
				i, 
				(Long)iterd.next(),
				(Double)iters.next()
			);
		}
				
		s.close();
		rs.close();

		System.out.println(new StringBuffer()
			.append(term)
			.append(": ")
			.append(ail.size())
			.toString());
				
		return ail;
	}

	/**
	 * Reads through its own connection rather than conn. Rows come ordered by term, then descending
	 * score and id. Consecutive rows with the same term, id and score form one entry, and their
	 * maxterm and maxscore pairs are collected in row order.
	 */
	public Hashtable readExIndex() throws SQLException {
		Hashtable hash = new Hashtable();
		
		ConnectionManager cm = new ConnectionManager("topk", "PASSWORD_PLACEHOLDER", "dbhost.example", "oracle92.dbhost.example");
		Connection c = null;
		
		c = cm.getConnection();

		
		// These values describe the entry being built; it is stored only when a row with another
		// id, score or term arrives, or after the loop ends.
		String oldterm = "";
		long oldid = 0;
		double oldscore = 0.0;
		double oldminscore = 0.0;
		
		ArrayList docidl = new ArrayList();
		ArrayList scorel = new ArrayList();
		ArrayList maxtermsl = new ArrayList();
		ArrayList maxscoresl = new ArrayList();
		ArrayList minscoresl = new ArrayList();
		
		// Holds up to 16 max terms and scores for the current entry; unused slots stay as empty
		// strings and 0.
		String[] maxterms = new String[16];
		Arrays.fill(maxterms, "");
		double[] maxscores = new double[16];
		Arrays.fill(maxscores, 0);

		Statement s = c.createStatement();
		ResultSet rs = s.executeQuery("select term, score, id, maxterm, maxscore, minscore from " +
				"indexlists_ex2 order by " +
				"term, score desc, id, maxscore desc");
		// rows are grouped by term and by (id, score); each entry keeps at most 16 max terms
		int count = 0;
		while (rs.next()) {
			String term = rs.getString("TERM");
			long id = rs.getLong("id");
			double score = rs.getDouble("SCORE");
			String maxterm = rs.getString("MAXTERM");
			double maxscore = rs.getDouble("MAXSCORE");
			double minscore = rs.getDouble("MINSCORE");
			
			// The first row opens the first entry, so the test below sees the same term, id and
			// score and only records its max term.
			if (oldterm.equals("")) {
				oldterm = term;
				oldid = id;
				oldscore = score;
				oldminscore = minscore;
			}
			
			if (term.equals(oldterm) || oldterm.equals("")) {
				// The same id and score means another max-term row of the current entry. Otherwise
				// the finished entry is buffered and new arrays are created, because the buffered
				// arrays must not be refilled.
				if (id == oldid && score == oldscore) {
				}
				else {
					docidl.add(new Long(oldid));
					scorel.add(new Double(oldscore));
					maxtermsl.add(maxterms);
					maxscoresl.add(maxscores);
					minscoresl.add(new Double(oldminscore));
					
					oldid = id;
					oldscore = score;
					oldminscore = minscore;
					
					maxterms = new String[16];
					Arrays.fill(maxterms, "");
					maxscores = new double[16];
					Arrays.fill(maxscores, 0);
					count = 0;
				}					
			}
			else {
				// A new term ends both the current entry and the term's list: the entry is
				// buffered, the list is built and stored under the old term, and all state is
				// reset for the new term.
				docidl.add(new Long(oldid));
				scorel.add(new Double(oldscore));
				maxtermsl.add(maxterms);
				maxscoresl.add(maxscores);
				minscoresl.add(new Double(oldminscore));

				ExArrayIndexList ail = new ExArrayIndexList(oldterm, docidl.size());
				int i = 0;
				for (
					Iterator iterd = docidl.iterator(), 
					iters = scorel.iterator(),
					itermt = maxtermsl.iterator(),
					itermc = maxscoresl.iterator(),
					iterm = minscoresl.iterator()
					; iterd.hasNext() & iters.hasNext()
					; i++) {
					ail.setDocidScoreAt(
						i, 
						(Long)iterd.next(),
						(Double)iters.next(),
						(String[])itermt.next(),
						(double[])itermc.next(),
						((Double)iterm.next()).doubleValue()
					);
				}
				
				hash.put(oldterm, ail);

				System.out.println(new StringBuffer()
					.append(oldterm)
					.append(": ")
					.append(i)
					.toString());
				

				oldterm = term;
				oldid = id;
				oldscore = score;
				oldminscore = minscore;
				
				maxterms = new String[16];
				Arrays.fill(maxterms, "");
				maxscores = new double[16];
				Arrays.fill(maxscores, 0);
				count = 0;
				
				docidl = new ArrayList();
				scorel = new ArrayList();
				maxtermsl = new ArrayList();
				maxscoresl = new ArrayList();
				minscoresl = new ArrayList();
			}
			
			// Rows past the 16th of an entry are counted but dropped, and the descending maxscore
			// order means the kept rows have the highest max scores; 20 rows for one id and score
			// fill slots 0 to 15 and discard the last 4.
			if (count < 16) {
				maxterms[count] = maxterm;
				maxscores[count] = maxscore;
			}
			count++;
		}
		
		// The last entry and list are flushed here because no later row triggers them; with no
		// rows at all, this still stores one entry with id 0 under the empty term.
		docidl.add(new Long(oldid));
		scorel.add(new Double(oldscore));
		maxtermsl.add(maxterms);
		maxscoresl.add(maxscores);
		minscoresl.add(new Double(oldminscore));
		
		ExArrayIndexList ail = new ExArrayIndexList(oldterm, docidl.size());
		int i = 0;
		for (
			Iterator iterd = docidl.iterator(), 
			iters = scorel.iterator(),
			itermt = maxtermsl.iterator(),
			itermc = maxscoresl.iterator(),
			iterm = minscoresl.iterator()
			; iterd.hasNext() & iters.hasNext()
			; i++) {
			ail.setDocidScoreAt(
				i, 
				(Long)iterd.next(),
				(Double)iters.next(),
				(String[])itermt.next(),
				(double[])itermc.next(),
				((Double)iterm.next()).doubleValue()
			);
		}
		
		hash.put(oldterm, ail);

		System.out.println(new StringBuffer()
			.append(oldterm)
			.append(": ")
			.append(i)
			.toString());

		rs.close();
		s.close();

		c.close();
		
		return hash;
	}
	
	/**
	 * The file holds an Integer count followed by each value. Keys are not written; read restores
	 * them from getTerm. Errors are printed and thrown.
	 */
	public void write(Hashtable hash, String filename) {
	    // The count is written first so read knows how many objects follow.
	    Integer count = new Integer(hash.size());

	    try {
	    	FileOutputStream out = new FileOutputStream(filename);
	    	ObjectOutputStream objOut = new ObjectOutputStream(out);
	    	objOut.writeObject(count);
	    	
			for (Enumeration enume = hash.elements(); enume.hasMoreElements(); ) {	    		
				objOut.writeObject(enume.nextElement());
			}

			objOut.flush();
			objOut.close();
			out.flush();
	    	out.close();
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    	throw new RuntimeException(e);
	    }
	}
	
	/**
	 * Each object is cast to ArrayIndexList and keyed by its own term. On any error the trace is
	 * printed and the entries read so far are returned, or null if the count could not be read.
	 */
	public Hashtable read(String filename) {
		Hashtable hash = null;
		Random r = new Random();
		
	    try {
	    	FileInputStream in = new FileInputStream(filename);
	    	ObjectInputStream objIn = new ObjectInputStream(in);
	    	Integer count = (Integer)objIn.readObject();

	    	hash = new Hashtable(count.intValue());
	    	
	    	for (int i = 0; i < count.intValue(); i++) {
		    	ArrayIndexList ail = (ArrayIndexList)objIn.readObject();
		    	hash.put(ail.getTerm(), ail);
		    	System.out.println(ail.getTerm() + ": " + ail.size());
	    	}
	    	
	    	objIn.close();
	    	in.close();
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return hash;
	}
}
