package topk.qe;

import java.sql.Connection;
import java.util.Hashtable;

import topk.query.MetaKeyword;
import topk.query.Phrase;
import topk.scoring.DocumentScore;
import topk.scoring.PhraseMatcher;

/**
 *
 * Combines several IndexLists, weighting the scores of each list by its similarity.
 * Gives the correct ordering on getNext()
 * 
 */
public class MetaIndexList extends IndexList {

    /** The meta keyword. */
    private MetaKeyword metaKeyword;
    
    /** The document score instances. */
    private DocumentScore[] documentScores;
    
    /** The index lists. */
    private IndexList[] indexLists;
    
    /** The current items. */
    private IndexItem[] curItems;
    
    /** The similarity weights. */
    private double[] similarities;
    
    /** The max scores. */
    private double[] maxScores;
    
    /** The current scores. */
    private double[] curScores;
    
    /** The threshold. */
    private double threshold;
    
    /** The current dimension. */
    private int cur;
    
    /** The size of this index list. */
    private int size;
    
    /**
     * Creates a new <code>MetaIndexList</code> instance.
     *
     * @param metaKeyword the meta keyword.
     * @param connection the database connection.
     * @param prefetch prefetch hint.
     * @throws Exception if an error occurs during initialization.
     */
    public MetaIndexList(MetaKeyword metaKeyword, Connection connection, int prefetch) throws Exception {
        this.metaKeyword = metaKeyword;
        documentScores = new DocumentScore[metaKeyword.size()];
        indexLists = new IndexList[metaKeyword.size()];
        curItems = new IndexItem[metaKeyword.size()];
        similarities = new double[metaKeyword.size()];
        maxScores = new double[metaKeyword.size()];
        curScores = new double[metaKeyword.size()];
        Hashtable dsHash = new Hashtable();
        DocumentScore documentScore = new DocumentScore();
        DocumentScore ds = null;
        for (int i = 0; i < metaKeyword.size(); i++) {
            indexLists[i] = new DBIndexList(metaKeyword.get(i).getValue(), connection, prefetch);
            similarities[i] = metaKeyword.get(i).getAlpha();
            if (metaKeyword.get(i).getProperty() != null) {
                if (metaKeyword.get(i).getProperty() instanceof Phrase) {
                    // Lists with the same phrase property share one matcher, keyed by the property
                    // object.
                    ds = (DocumentScore) dsHash.get(metaKeyword.get(i).getProperty());
                    if (ds == null) {
                        ds = new PhraseMatcher((Phrase) metaKeyword.get(i).getProperty(), connection);
                        dsHash.put(metaKeyword.get(i).getProperty(), ds);
                    }
                    documentScores[i] =  ds;
                } else {
                    documentScores[i] = documentScore;
                }
            } else {
                documentScores[i] = documentScore;
            }
        }
        size = 0;
    }
    
    /**
     * Reset sequential iteration.
     * @throws Exception if an error occurs.
     */
    public void reset() throws Exception {
        size = 0;
        for (int i = 0; i < indexLists.length; i++) {
            indexLists[i].reset();
            double documentScore = -1;
            // Skips leading items whose document score is not positive; an exhausted list gets
            // score 0 so it is never chosen.
            do {
                IndexItem nextItem = indexLists[i].getNext();
                if (nextItem == null) {
                    curItems[i] = null;
                    curScores[i] = 0.0;
                    break;
                }
                size++;
                documentScore = documentScores[i].evaluate(nextItem.getId());
                if (documentScore > 0) {
                    curItems[i] = nextItem;
                    curScores[i] = nextItem.getWorstScore() * similarities[i];
                    maxScores[i] = nextItem.getWorstScore();
                    break;
                }
            } while (documentScore <= 0.0);
        }
        // The list with the highest weighted head is read first; the threshold is the best head of
        // the others.
        cur = getMaxDim();
        threshold = getThreshold();
    }

    /**
     * Returns the next index item.
     * @return the next index item.
     * @throws Exception if an error occurs.
     */
    public IndexItem getNext() throws Exception {
        if (cur < 0) {
            // all iterators are finished
            return null;
        }
        int curDim = cur;
        // The item returned is the current head of list cur, captured before that list advances.
        IndexItem curItem = curItems[cur];
        IndexItem nextItem = null;
        double documentScore = -1;
        do {
            nextItem = indexLists[cur].getNext(); 
            if (nextItem == null) {
                // cur iterator is finished
                curItems[cur] = null;
                curScores[cur] = 0.0;
                cur = getMaxDim();
                threshold = getThreshold();
                break;
            } else {  
                size++;
                	documentScore = documentScores[cur].evaluate(nextItem.getId());
                    if (documentScore > 0) {                
                       curItems[cur] = nextItem;
                       curScores[cur] = nextItem.getWorstScore() * similarities[cur];
                    }
                // Once the advanced list falls below the best other head, reading switches lists,
                // which keeps output in descending weighted order.
                if (curScores[cur] < threshold) {
                    cur = getMaxDim();
                    threshold = getThreshold();
                }
            }
        } while (cur >= 0 && documentScore <= 0.0);
        if (curItem != null) {
            // The returned score is weighted by the similarity of the list it came from.
            curItem = new IndexItemImpl(curItem.getId(), curItem.getWorstScore() * similarities[curDim]);
        }
        return curItem;
    }
    
    /**
     * Returns the maximum score of all iters.
     * @return the maximum score of all iters.
     * @throws Exception if an error occurs.
     */
    public double getMaximumScore() throws Exception {
        double max = 0;
        for (int i = 0; i < indexLists.length; i++) {
            // maxScores holds only the first accepted head of each list seen at reset.
            double d = maxScores[i] * similarities[i]; 
            if (d > max) {
                max = d;
            }
        }
        return max;
    }

    /**
     * Returns the minimum score of all iters.
     * @return the minimum score of all iters.
     * @throws Exception if an error occurs.
     */
    public double getMinimumScore() throws Exception {
        double min = Double.MAX_VALUE;
        for (int i = 0; i < indexLists.length; i++) {
            double d = indexLists[i].getMinimumScore() * similarities[i];
            if (d < min) {
                min = d;
            }
        }
        return min;
    }

    /**
     * Implements <score(id)> as the maximum of the weighted term scores
     * of all lists whose document score is positive.
     * @param docid the document id.
     * @return the score <score(id)>.
     * @throws Exception if an error occurs.
     */
    public double getScoreRandomAccess(long docid) throws Exception {
        // Starts at the smallest positive double, so a docid found nowhere yields that value, not
        // 0.
        double max = Double.MIN_VALUE;
        for (int i = 0; i < indexLists.length; i++) {
            double d = indexLists[i].getScoreRandomAccess(docid) * similarities[i];
            if (d > max) {
                // A list counts only if its document score for this docid is positive.
                if (documentScores[i].evaluate(docid) > 0) {
					max = d;
                }
            }
        }
        return max;
    }

    /**
     * The term associated to this index list is the meta keyword string.
     * @return the term associated to this index list is the meta keyword string.
     */
    public String getTerm() {
        return new StringBuffer("META_INDEXLIST[")
        	.append(metaKeyword.toString())
        	.append("]").toString();
    }

    /**
     * The size of this index list: the items read from all lists since the last reset.
     * @return the size of this index list.
     */
    public int size() {
        return size;
    }
    
    /**
     * Close this index list.
     * @throws Exception if an error occurs.
     */
    public void close() throws Exception {
        for (int i = 0; i < indexLists.length; i++) {
            indexLists[i].close();
        }
    }

    /**
     * Returns the list with the highest current score, or -1 if all are exhausted.
     */
    private int getMaxDim() {
        int dim = -1;
        double max = 0.0;
        for (int i = 0; i < curScores.length; i++) {
            // Only positive scores qualify, so exhausted lists with score 0 are skipped and -1
            // means all are done.
            if (curScores[i] > max) {
                max = curScores[i];
                dim = i;
            }
        }
        return dim;
    }

    /**
     * Returns the highest current score among all lists except the current one.
     */
    private double getThreshold() {
        double max = 0.0;
        for (int i = 0; i < curScores.length; i++) {
            // Excludes cur, so this must run after cur has been updated.
            if (i != cur && curScores[i] > max) {
                max = curScores[i];
            }
        }
        return max;
    }

}
