package topk.qe;

import java.sql.Connection;
import java.util.Hashtable;

import topk.db.IndexListReader;
import topk.query.MetaKeyword;
import topk.query.Phrase;
import topk.query.Query;
import topk.query.QueryItem;
import topk.queuing.QueueHandler;
import topk.scoring.DocumentScore;
import topk.scoring.PhraseMatcher;
import topk.scoring.TermScore;
import topk.scoring.WeightedLinearTermScore;

/**
 * 
 * Top-k query processing by sorted access over the index lists of a query,
 * round robin, one list per query item.
 * 
 * Every candidate seen lives in the index cache with its worst and best score;
 * the best candidates by worst score are kept in a <code>TopkIndexList</code>,
 * the others wait in the queues of a <code>QueueHandler</code>. Processing stops
 * when every list is exhausted, or when no unseen document can reach min-k and
 * no queued candidate can (by <code>QueueHandler.stop</code>, which asks the
 * probabilistic <code>IndexPruning</code> with the static epsilon).
 * 
 * A keyword that belongs to a phrase scores only in documents where the whole
 * phrase occurs, as a <code>PhraseMatcher</code> finds; a negative item is not read.
 * 
 */
public class SortedAccess {
    
    /** Rounds of sorted access between two upkeeps of the queues. */
    private static final int UPKEEP_INTERVAL = 10;
    
    /** Prefetch hint for the index lists. */
    private static final int PREFETCH = 1000;
    
    /** Whether the best queued candidate is completed by random accesses. */
    public boolean beAggressive = false;
    
    /** The k of the last query. */
    public int k;
    
    /** Wall time of the last query in ms. */
    public long runTime;
    
    /** Sorted accesses of the last query. */
    public int sortedAccesses;
    
    /** Random accesses of the last query. */
    public int randomAccesses;
    
    /** The deepest list position read by the last query. */
    public int scanDepth;
    
    /** The candidates of the last query. */
    public IndexCache indexCache;
    
    /** The queues of the last query. */
    public QueueHandler queueHandler;
    
    /** The database connection. */
    private Connection connection;
    
    /** The term score of the last query. */
    private TermScore termScore;
    
    /**
     * Creates a new <code>SortedAccess</code> instance.
     *
     * @param connection the database connection the index lists are read from.
     */
    public SortedAccess(Connection connection) {
        this.connection = connection;
    }
    
    /**
     * Returns the term score of the last query.
     *
     * @return the term score of the last query.
     */
    public TermScore getTermScore() {
        return termScore;
    }
    
    /**
     * Processes a query; each call starts from fresh state.
     *
     * @param query the query, one index list per item.
     * @param views whether meta keywords are read as <code>ViewMetaIndexList</code>s
     *        rather than <code>MetaIndexList</code>s.
     * @param pruning the upkeep of the queues at regular intervals: 0 none,
     *        2 <code>QueueHandler.prune</code>, 3 that and <code>QueueHandler.drop</code>
     *        (a queue is dropped only once no unseen document can reach min-k).
     * @param queueing <code>QueueHandler.SINGLE_QUEUE</code>, <code>M_QUEUES</code> or
     *        <code>EXP_QUEUES</code>.
     * @param update 1 rebuilds the queues with the current high values at regular
     *        intervals, 0 does not.
     * @param k the number of results.
     * @param limit the number of slots of the returned list, at least k.
     *
     * @return the best candidates by worst score, in <code>limit</code> slots.
     * 
     * @throws Exception if an error occurs.
     */
    public IndexList work(Query query, boolean views, int pruning, int queueing, int update, int k, int limit) throws Exception {
        long start = System.currentTimeMillis();
        this.k = k;
        sortedAccesses = 0;
        randomAccesses = 0;
        scanDepth = 0;
        
        int m = query.size();
        termScore = new WeightedLinearTermScore(query);
        indexCache = new IndexCacheImpl(m, new DocumentScore(), termScore);
        queueHandler = new QueueHandler();
        // Pruning statistics are read once per query from the index of its terms.
        IndexPruning indexPruning = new IndexPruning(query, new IndexListReader(connection).readIndex(query));
        TopkIndexList topk = new TopkIndexList("TOPK", limit);
        
        IndexList[] lists = new IndexList[m];
        DocumentScore[] phraseMatchers = new DocumentScore[m];
        Hashtable matchers = new Hashtable();
        double[] high = new double[m];
        int[] depth = new int[m];
        boolean[] done = new boolean[m];
        for (int i = 0; i < m; i++) {
            QueryItem item = query.get(i);
            // A negative item is never read: its list stays null and its high stays 0, so it adds
            // nothing to the unseen bound.
            if (item.isNegative()) {
                done[i] = true;
                continue;
            }
            if (item instanceof MetaKeyword) {
                lists[i] = views ? (IndexList) new ViewMetaIndexList((MetaKeyword) item, connection, PREFETCH)
                        : (IndexList) new MetaIndexList((MetaKeyword) item, connection, PREFETCH);
            } else {
                lists[i] = new DBIndexList(item.getValue(), connection, PREFETCH);
                if (item.getProperty() instanceof Phrase) {
                    // one matcher per phrase
                    phraseMatchers[i] = (DocumentScore) matchers.get(item.getProperty());
                    if (phraseMatchers[i] == null) {
                        phraseMatchers[i] = new PhraseMatcher((Phrase) item.getProperty(), connection);
                        matchers.put(item.getProperty(), phraseMatchers[i]);
                    }
                }
            }
            // High starts at the list's top score, so the first unseen bound is the sum of the
            // maxima.
            lists[i].reset();
            high[i] = lists[i].getMaximumScore();
        }
        
        double mink = 0;
        int rounds = 0;
        boolean reading = true;
        while (reading) {
            reading = false;
            for (int i = 0; i < m; i++) {
                if (done[i]) {
                    continue;
                }
                IndexItem read = lists[i].getNext();
                sortedAccesses++;
                if (read == null) {
                    // An exhausted list adds nothing more to any unseen or best score.
                    high[i] = 0;
                    done[i] = true;
                    continue;
                }
                reading = true;
                // Depth counts reads per list; scanDepth is the deepest of them.
                scanDepth = Math.max(scanDepth, ++depth[i]);
                // Lists are read by descending score, so the score just read bounds everything
                // still unread in this list.
                high[i] = read.getWorstScore();
                // A document without the whole phrase is dropped, but the read still lowers high
                // and counts as an access.
                if (phraseMatchers[i] != null && phraseMatchers[i].evaluate(read.getId()) <= 0) {
                    continue;
                }
                IndexItem item = indexCache.get(read.getId());
                // The current highs are passed so the candidate's best score uses the bounds of
                // this round.
                item.update(i, read.getWorstScore(), high);
                indexCache.put(item);
                place(topk, item, queueing);
            }
            // Min-k is taken once per round, after every list has been read once.
            mink = mink(topk);
            
            if (beAggressive) {
                IndexItem best = queueHandler.top(high);
                // Random accesses are spent only on a queued candidate that could still beat
                // min-k.
                if (best != null && best.bestscore(high) > mink) {
                    for (int i = 0; i < m; i++) {
                        if (!done[i] && !best.evaluated(i)) {
                            double s = 0;
                            // Where the phrase is missing, the score stays 0 and no random access
                            // is made, but the dimension is still marked evaluated.
                            if (phraseMatchers[i] == null || phraseMatchers[i].evaluate(best.getId()) > 0) {
                                s = lists[i].getScoreRandomAccess(best.getId());
                                randomAccesses++;
                            }
                            best.update(i, s, high);
                        }
                    }
                    place(topk, best, queueing);
                    mink = mink(topk);
                }
            }
            
            // the best score an unseen document can reach
            double unseen = 0;
            for (int i = 0; i < m; i++) {
                // Each list can give an unseen document at most the term score of its current
                // high.
                unseen += termScore.evaluate(high[i], i);
            }
            
            // Upkeep runs every UPKEEP_INTERVAL rounds, counted from the first round.
            if (++rounds % UPKEEP_INTERVAL == 0) {
                if (update == 1) {
                    queueHandler.rebuild(high);
                }
                if (pruning >= 2) {
                    queueHandler.prune(indexPruning, high, mink);
                }
                // a dropped queue takes no later candidates, so only once unseen documents are out
                if (pruning == 3 && unseen <= mink) {
                    queueHandler.drop(indexPruning, high, mink);
                }
            }
            
            // Stopping needs both conditions: no unseen document can reach min-k, and the queues
            // agree that no queued candidate can.
            if (unseen <= mink && queueHandler.stop(indexPruning, high, mink)) {
                break;
            }
        }
        
        // Null for negative items, which were never opened.
        for (int i = 0; i < m; i++) {
            if (lists[i] != null) {
                lists[i].close();
            }
            if (phraseMatchers[i] != null) {
                phraseMatchers[i].close();
            }
        }
        runTime = System.currentTimeMillis() - start;
        return topk;
    }
    
    /**
     * Puts an updated candidate into the top-k list, or into the queues when it is
     * outside the top k; the candidate it pushes out of the top k is queued.
     */
    private void place(TopkIndexList topk, IndexItem item, int queueing) {
        // The kth item is taken before the update, so it can be queued if this update pushes it
        // out of the top k.
        IndexItem kth = topk.size() > 0 ? topk.getItemAt(Math.min(k, topk.size()) - 1) : null;
        // empty slots hold worst score 0, so only candidates above 0 enter the list
        if (item.getWorstScore() > 0) {
            topk.replaceMink(item);
        }
        // The candidate is taken out of the queues first, so it is never held twice.
        queueHandler.remove(item);
        int rank = topk.rankOf(item.getId());
        // With limit above k, ranks k to limit-1 are both in the list and queued.
        if (rank < 0 || rank >= k) {
            queueHandler.enqueue(item, queueing);
        }
        // Worst score 0 marks an empty slot, which is never queued.
        if (kth != null && kth != item && kth.getWorstScore() > 0) {
            rank = topk.rankOf(kth.getId());
            if (rank < 0 || rank >= k) {
                queueHandler.remove(kth);
                queueHandler.enqueue(kth, queueing);
            }
        }
    }
    
    /**
     * The worst score at rank k.
     */
    private double mink(TopkIndexList topk) {
        // With fewer than k slots the last slot stands in for rank k; for example k = 20 and limit
        // = 20 read slot 19.
        return topk.size() == 0 ? 0 : topk.getItemAt(Math.min(k, topk.size()) - 1).getWorstScore();
    }
}
