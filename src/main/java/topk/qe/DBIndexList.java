package topk.qe;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 
 * Implements an index list as a database table.
 * 
 */
public class DBIndexList extends IndexList {
    
    /** The name of the index table. */
    public static String INDEXNAME = "indexlists";

    /** Default statement for sequential access. */
    private PreparedStatement sStmt;
    
    /** Default statement for max access. */
    private PreparedStatement maxStmt;
    
    /** Default statement for min access. */
    private PreparedStatement minStmt;
    
    /** Default statement for random access. */
    private PreparedStatement rStmt;
    
    /** Result set from sequential access. */
    private ResultSet sRset;
    
    /** The term. */
    private String term; 
    
    /** The size of this index list. */
    private int size;
    
    /** The maximum score. */
    private double maxScore;
    
    /** The minimum score. */
    private double minScore;
    
    /**
     * Creates a new <code>DBIndexList</code> instance.
     *
     * @param term the term.
     * @param connection the database connection.
     * @param prefetch prefetch hint, not used.
     *
     * @throws Exception if an error occurs.
     */
    public DBIndexList(String term, Connection connection, int prefetch) throws Exception {
        // Scores are read in descending order, so the first item returned after reset() carries
        // the list maximum.
        sStmt = connection.prepareStatement("select id, score from "+INDEXNAME+" where term = ? order by score desc");
        sStmt.setString(1, term);
        maxStmt = connection.prepareStatement("select max(score) from "+INDEXNAME+" where term = ?");
        maxStmt.setString(1, term);
        minStmt = connection.prepareStatement("select min(score) from "+INDEXNAME+" where term = ?");
        minStmt.setString(1, term);
        // Only the docid parameter changes per call; the term is bound once here.
        rStmt = connection.prepareStatement("select score from "+INDEXNAME+" where term = ? and id = ?");
        rStmt.setString(1, term);
        this.term = term;
        this.size = 0;
    }

    /**
     * Random access.
     * Returns the score for a specific document and a specific term from 
     * the underlying relation.
     * 
     * @param docid the document id.
     *
     * @return the score, or 0 if the document is not listed.
     * 
     * @throws Exception if an error occurs.
     */
    public synchronized double getScoreRandomAccess(long docid) throws Exception {
        double score = 0;
        // Synchronized because the shared statement's docid parameter is set and executed as one
        // step.
        rStmt.setLong(2, docid);
        ResultSet r = rStmt.executeQuery();
        if (r.next()) {
            score = r.getDouble(1);
        }
        r.close();
        return score;
    }
    
    /**
     * The term.
     *
     * @return the term.
     */
    public String getTerm() {
        return term;
    }
    
    IndexItem item;
    
    /**
     * Sequential access.
     * Returns the next item from the underlying relation.
     * 
     * @return the next index item.
     * 
     * @throws Exception if an error occurs.
     */
    public IndexItem getNext() throws Exception {
        // sRset is null before the first reset() and after exhaustion, so getNext() yields null
        // until reset() is called.
        if (sRset == null) {
            return null;
        }
        if (!sRset.next()) {
            System.out.println("FINISHED: " + term + " @ scan depth " + size());
            sRset.close();
            sRset = null;
            return null;
        }
        item = new IndexItemImpl(sRset.getLong(1), sRset.getDouble(2));
        // A maximum of 0 means not yet known; the first sequential item supplies it without a
        // query.
        if (maxScore == 0) {
            maxScore = item.getWorstScore();
        }
        // size counts items read since the last reset, i.e. the scan depth, not the list length.
        size++;
        return item;
    }
    
    /**
     * Resets the underlying ResultSet iteration.
     * sRset == null iff the index list is exhausted.
     * 
     * @throws Exception if an error occurs.
     */
    public void reset() throws Exception {
        System.out.println("RESET: " + term);
        if (sRset != null) {
            try {
                sRset.close();
            } catch (SQLException sqe) {
        	    }
        }
        // A new query restarts the scan from the top and resets the depth counter.
        sRset = sStmt.executeQuery();
        size = 0;
    }
    
    /**
     * The size of this index list.
     *
     * @return the size of this index list.
     */
    public int size() {
        return size;
    }
    
    /**
     * Closes all underlying statements.
     * Only to be used when this index list is no longer needed!
     *
     * @throws Exception if an error occurs.
     */
    public void close() throws Exception {
        if (sRset != null) {
            try {
                sRset.close();
            } catch (SQLException sqe) {
        	    }
        }
        // After close() the list must not be reset or accessed again, since all statements are
        // closed.
        sStmt.close();
        rStmt.close();
        maxStmt.close();
        minStmt.close();
    }

    /**
     * Returns the maximum score for this term.
     * Makes a random access for finding the maximum score.
     * 
     * @return the maximum score.
     * 
     * @throws Exception if an error occurs.
     */
    public double getMaximumScore() throws Exception {
        // The aggregate is queried only while the cached value is 0, so a true maximum of 0 is
        // requeried each call.
        if (maxScore == 0) {
            ResultSet r = maxStmt.executeQuery();
            if (r.next()) {
                maxScore = r.getDouble(1);
            }
            r.close();
        }
        return maxScore;
    }

    /**
     * Returns the lowest score for this term.
     * Makes a random access for finding the lowest score.
     * 
     * @return the lowest score.
     * 
     * @throws Exception if an error occurs.
     */
    public double getMinimumScore() throws Exception {
        // Same caching rule as the maximum: 0 means unknown and triggers the query again.
        if (minScore == 0) {
            ResultSet r = minStmt.executeQuery();
            if (r.next()) {
                minScore = r.getDouble(1);
            }
            r.close();
        }
        return minScore;
    }

}
