/*
 * Stand-in for the ontology server's database-backed ontology
 * (org.mpisb.dbs.ontoserver.db.DatabaseBackedOntology), which cannot be had here. It has only the
 * members the track runners call and looks concepts up in its own tables in the database onto3
 * (stubs/org/mpisb/dbs/ontoserver/onto3.sql), which it reads as the Oracle user it is given,
 * through topk.db.ConnectionManager; idf values come from the table IDF_TABLE.
 */
package org.mpisb.dbs.ontoserver.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.mpisb.dbs.ontoserver.Concept;
import org.mpisb.dbs.ontoserver.RelatedConcept;
import org.mpisb.dbs.ontoserver.Relation;
import org.mpisb.dbs.util.StemmerDriver;

import topk.db.ConnectionManager;
import topk.db.ConnectionProperties;

/**
 * An ontology of concepts with names and a part of speech, and typed relations between concepts
 * that carry a similarity, kept in the tables concepts, concept_names and relations. A failing
 * look-up throws an unchecked exception.
 */
public class DatabaseBackedOntology {

	/** The corpus the idf values were computed on; the stand-in reads no corpus statistics. */
	public static String CORPUS_TABLE = "gov.features";

	/** The table (term, idf) that getIdf reads. */
	public static String IDF_TABLE = "topk.idfvalues";

	/** Above 0, every look-up is printed with its result. */
	public int debug = 0;

	private Connection conn;
	private StemmerDriver stemmer = new StemmerDriver();
	private boolean stems = false;
	private int depth = 1;

	/**
	 * Connects with the given account (its user picks the database, onto3).
	 */
	public DatabaseBackedOntology(ConnectionProperties cp) {
		try {
			conn = new ConnectionManager(cp).getConnection();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		if (conn == null)
			throw new RuntimeException("no connection to the ontology as " + cp.getUser());
	}

	/**
	 * With true, findConceptByName compares the stems of names instead of the words.
	 */
	public void useStems(boolean stems) {
		this.stems = stems;
	}

	/**
	 * The number of relation steps findRelatedConcept follows from a concept.
	 */
	public void setEnvironmentDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * The term's idf in IDF_TABLE, 0 when it has none.
	 */
	public double getIdf(String term) {
		double idf = 0;
		try {
			PreparedStatement ps = conn.prepareStatement("select idf from " + IDF_TABLE
					+ " where term = ?");
			ps.setString(1, term);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				idf = rs.getDouble(1);
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		if (debug > 0)
			System.out.println("ONTOLOGY idf(" + term + ") = " + idf);
		return idf;
	}

	/**
	 * The concepts of the given part of speech that have the name (ignoring case), by id; null
	 * when there is none.
	 */
	public Concept[] findConceptByName(String name, String pos) {
		Vector ids = new Vector();
		try {
			PreparedStatement ps;
			if (stems) {
				ps = conn.prepareStatement("select distinct n.concept, n.name from concept_names n, concepts c"
						+ " where c.id = n.concept and c.pos = ? order by n.concept");
			} else {
				ps = conn.prepareStatement("select distinct n.concept, n.name from concept_names n, concepts c"
						+ " where c.id = n.concept and c.pos = ? and lower(n.name) = lower(?) order by n.concept");
				ps.setString(2, name);
			}
			ps.setString(1, pos);
			String key = stems ? join(stemmer.stem(name)) : null;
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Integer id = new Integer(rs.getInt(1));
				if ((!stems || key.equals(join(stemmer.stem(rs.getString(2))))) && !ids.contains(id))
					ids.add(id);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		if (debug > 0)
			System.out.println("ONTOLOGY concepts(" + name + ", " + pos + ") = " + ids);
		if (ids.size() == 0)
			return null;
		Concept[] concepts = new Concept[ids.size()];
		for (int i = 0; i < concepts.length; i++)
			concepts[i] = getConcept(((Integer) ids.elementAt(i)).intValue());
		return concepts;
	}

	/**
	 * The concept whose names share the most distinct stems with the bag of words; on a tie, the
	 * first of them.
	 */
	public Concept disambiguateConcepts(Concept[] concepts, String[] bagOfWords) {
		Hashtable bag = new Hashtable();
		for (int i = 0; i < bagOfWords.length; i++)
			bag.put(bagOfWords[i], bagOfWords[i]);
		Concept best = null;
		int bestCount = -1;
		for (int i = 0; i < concepts.length; i++) {
			Hashtable shared = new Hashtable();
			for (int d = 0; d < concepts[i].descriptors.length; d++) {
				String[] s = stemmer.stem(concepts[i].descriptors[d]);
				for (int j = 0; j < s.length; j++) {
					if (bag.containsKey(s[j]))
						shared.put(s[j], s[j]);
				}
			}
			if (shared.size() > bestCount) {
				best = concepts[i];
				bestCount = shared.size();
			}
		}
		if (debug > 0 && best != null)
			System.out.println("ONTOLOGY disambiguated: " + best.conceptId + " (" + bestCount + " shared)");
		return best;
	}

	/**
	 * The concepts reached from the given one by relations of the type in at most the environment
	 * depth steps, most similar first (ties by id); a path's similarity is the product of its
	 * relations' similarities, and a concept reached on several paths keeps the highest. Null when
	 * there is none.
	 */
	public RelatedConcept[] findRelatedConcept(int conceptId, int relationTypeId) {
		Hashtable found = new Hashtable();
		Hashtable frontier = new Hashtable();
		frontier.put(new Integer(conceptId), new Double(1.0));
		try {
			PreparedStatement ps = conn.prepareStatement("select target, similarity from relations"
					+ " where source = ? and type = ?");
			ps.setInt(2, relationTypeId);
			for (int step = 0; step < depth && frontier.size() > 0; step++) {
				Hashtable next = new Hashtable();
				for (Enumeration e = frontier.keys(); e.hasMoreElements();) {
					Integer source = (Integer) e.nextElement();
					double sim = ((Double) frontier.get(source)).doubleValue();
					ps.setInt(1, source.intValue());
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						Integer target = new Integer(rs.getInt(1));
						double s = sim * rs.getDouble(2);
						Double old = (Double) found.get(target);
						if (target.intValue() != conceptId && (old == null || old.doubleValue() < s)) {
							found.put(target, new Double(s));
							next.put(target, new Double(s));
						}
					}
					rs.close();
				}
				frontier = next;
			}
			ps.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		if (debug > 0)
			System.out.println("ONTOLOGY related(" + conceptId + ", " + relationTypeId + ") = " + found);
		if (found.size() == 0)
			return null;

		// most similar first, then by id
		final Hashtable sims = found;
		Object[] ids = found.keySet().toArray();
		Arrays.sort(ids, new Comparator() {
			public int compare(Object a, Object b) {
				int c = ((Double) sims.get(b)).compareTo((Double) sims.get(a));
				return c != 0 ? c : ((Integer) a).compareTo((Integer) b);
			}
		});
		RelatedConcept[] related = new RelatedConcept[ids.length];
		for (int i = 0; i < ids.length; i++) {
			related[i] = new RelatedConcept(getConcept(((Integer) ids[i]).intValue()),
					new Relation(((Double) found.get(ids[i])).doubleValue()));
		}
		return related;
	}

	/**
	 * The concept with the given id and its names in order.
	 */
	private Concept getConcept(int id) {
		Vector names = new Vector();
		try {
			PreparedStatement ps = conn.prepareStatement("select name from concept_names where concept = ? order by seq");
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				names.add(rs.getString(1));
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		String[] descriptors = new String[names.size()];
		names.copyInto(descriptors);
		return new Concept(id, descriptors);
	}

	/**
	 * The words joined by single spaces.
	 */
	private String join(String[] words) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < words.length; i++) {
			if (i > 0)
				sb.append(" ");
			sb.append(words[i]);
		}
		return sb.toString();
	}
}
