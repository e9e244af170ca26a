/*
 * Runs the Terabyte topic set: it reads the topics into weighted keyword queries, evaluates each
 * with a top-k sorted-access search over database index lists, passes the hits through SiteFilter,
 * and writes a run file plus an HTML report. The constructor points shared static table names at
 * the tb2 tables and opens the database connection. work() then sets static pruning and histogram
 * parameters before any search, and its finally block closes both writers and the connection, so
 * an instance can run only once. The inner importer adds title terms with a high second weight,
 * and narrative terms after cutting out sentences that mark irrelevance.
 */
package topk.benchmark;

import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

import org.mpisb.dbs.ontoserver.db.DatabaseBackedOntology;

import topk.db.ConnectionManager;
import topk.filter.SiteFilter;
import topk.filter.URLScore;
import topk.histograms.HistogramReader;
import topk.importer.gov.StringHelper;
import topk.qe.DBIndexList;
import topk.qe.IndexItem;
import topk.qe.IndexList;
import topk.qe.IndexPruning;
import topk.qe.SortedAccess;
import topk.query.Keyword;
import topk.query.Query;

/** Terabyte Track experiments */
public class TerabyteTrack extends TREC_Benchmark {    
    
    public TerabyteTrack() throws Exception {
        // These are static fields, so the tb2 table names apply process-wide and must be set
        // before any ontology, filter or index list is used.
        DatabaseBackedOntology.IDF_TABLE = "tb2.idfvalues";
        SiteFilter.DOCUMENT_INDEX = "tb2.documents";        
        SiteFilter.DUPLICATE_INDEX = "tb2.duplicates";        
        DBIndexList.INDEXNAME = "indexlists_tb2_rtfidfpr";
        
        runDir = "C:\\tracks\\terabyte\\runs\\";
        htmlDir = "C:\\tracks\\terabyte\\html\\";
        topics = "C:\\tracks\\terabyte\\topics\\04.tb";        
        
        // Default run tag, used both as the output file name and as the last column of each run
        // line; main may replace it.
        run = "mpi04tb11"; 
        
        // The connection belongs to this object and is closed in the finally block of work().
        this.conn = new ConnectionManager("topk","PASSWORD","dbhost.example","oracle10").getConnection();
    }    
        
    public void work() throws Exception {
        // Each topic is parsed by the inner importer, whose handlers add weighted keywords to the
        // topic's query.
        Vector queries = new Terabyte_QueryImporter().importTRECQueries(topics);
        System.out.println("\nTeraByteTrack:"+topics);
        System.out.println(""+queries.size()+" Queries.\n");
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(6);
        // Static search parameters, set once before the first SortedAccess is created; they stay
        // in force for every query in the loop.
        IndexPruning.PRUNING = IndexPruning.POISSON;
        IndexPruning.epsilon = 0.0;        
        HistogramReader.HIST_BUCKETWIDTH = 0.01;
        HistogramReader.POISS_BUCKETWIDTH = 0.001;
        
        // The false append flag means an earlier run with the same tag is overwritten, not
        // extended.
        FileWriter qrel = new FileWriter(this.runDir + this.run, false);        
        FileWriter qrel_html = new FileWriter(this.htmlDir + this.run + ".html", false);        
        try {
        qrel_html.write("<html><head><title>"+this.run+"</title></head><body>");
        
        for (int i = 0; i < queries.size(); i++) {
            TREC_Query tq = (TREC_Query) queries.elementAt(i);
            System.out.println("\n" + tq.query);
            
            //compute topk among non-duplicates
            int k = 1000;
            // With k = 1000 the limit is 10000, ten times the result size; the web run passes k
            // itself.
            int limit = k*10;
            SortedAccess s = new SortedAccess(this.conn);
            s.beAggressive = false;
            IndexList allhits = s.work(tq.query, false, 3, 0, 1, k, limit);
            IndexList topk = new SiteFilter(this.conn).filter(allhits, false);
            System.out.println(topk);
                    
            //print topk to qrel
            qrel_html.write("<P><H2>Topic-distillation for " + tq.id + "</H2>");
            qrel_html.write("<B>Title:</B>       " + tq.title + "<br>");
            qrel_html.write("<B>Description:</B> " + tq.description + "<br>");
            qrel_html.write("<B>Narrative:</B>   " + tq.narrative + "<br><P>");
            qrel_html.write("<B>Query=</B>'" + tq.query + "', ");
            qrel_html.write(s.sortedAccesses + " sorted accesses in " + nf.format(s.runTime / 1000.0));
            qrel_html.write("s. DELTA=" + nf.format(s.getTermScore().getDelta()) + "<P><UL>");
            // Rewinds the list's cursor so getNext() starts from the first filtered item.
            topk.reset();
            for (int k1 = 0; k1 < topk.size(); k1++) {
                IndexItem next = topk.getNext();
                // Items with a zero worst score are skipped but still use up a value of k1, so
                // printed ranks can have gaps.
                if (next.getWorstScore() != 0) {
                    URLScore item = (URLScore) next;
                    qrel_html.write("<LI>"+(k1+1)+". "+item.govId+" <a href=\""+item.url+"\">"+(item.title==null ? item.url.toString() : item.title)+"</a>");
                    qrel_html.write(" <a href=\"http://dbhost.example:8081/servlets-examples/servlet/GovArchiveServlet?govid="+item.govId+"\">Archive</a>");
                    qrel_html.write(" @ "+nf.format(item.getWorstScore())+"</LI>");
                    
                    // One run line per hit: topic id, the literal Q0, document id, rank, score and
                    // run tag. The rank is the 0-based k1, while the HTML list shows k1+1.
                    String line = tq.id + " Q0 " + item.govId + " " + nf.format(k1) + " " + nf.format(item.getWorstScore()) + " " + this.run + " \n";
                    qrel.write(line);
                }
            }            
            qrel_html.write("</UL>");
            // Flushing after every topic keeps finished topics on disk if a later query throws.
            qrel_html.flush();
            qrel.flush();
        }
        qrel_html.write("</body></html>");
        } finally {
            qrel_html.close();
            qrel.close();
            this.conn.close();
        }
    }
        
    public static void main(String args[]) throws Exception {
        TerabyteTrack track = new TerabyteTrack();
        // Because run is set after the constructor has assigned its default, a single command-line
        // argument overrides the run tag.
        if (args.length==1) run = args[0];        
        track.work();
    }
    
    
    class Terabyte_QueryImporter extends TREC_QueryImporter {
        /**
         * Weights shared between handlers: each handler sets them before calling handleText, which
         * copies them into every Keyword it creates.
         */
        double alpha,beta;        
        public void handleTitle(Query query, String title) { 
            alpha = 1.0; beta = 10.0;
            handleText(query,title,true);
        }
        /**
         * Only sets the weights; no description terms are added to the query.
         */
        public void handleDescription(Query query, String description) { 
            alpha = 1.0; beta = 0.1;
        }        
                
        public void handleNarrative(Query query, String narrative) {
            //parse out negative clauses
            String pos = narrative.toLowerCase();
            pos = StringHelper.replace(pos,"i.e.","");
            pos = StringHelper.replace(pos,"e.g.","");
            pos = StringHelper.replace(pos,"etc.","");
            String neg = "";            
            int off = 1;
            // The loop ends when a full pass finds no filter string. Then the last assignment to
            // off is the failed lookup of the last string, which is -1. Each hit removes one
            // clause and starts a new pass, and the strings are tried in array order rather than
            // by position in the text.
            while (off>=0) {
                for (int i=0; i<this.filterStrings.length; i++) {
                    if ((off = pos.indexOf(this.filterStrings[i]))>=0) {
                        //split into negative clause and positive rest
                        int o1 = pos.substring(0,off).lastIndexOf(".")+1;
                        int o2 = pos.substring(off).indexOf(".")+1;
                        // If there is no period before or after the match, everything from the
                        // match to the end of the text is cut instead.
                        if ((o1==0) || (o2==0)) { o1 = off; o2 = pos.length()-off; }
                        neg = neg+pos.substring(o1,off+o2);
                        pos = pos.substring(0,o1)+pos.substring(off+o2);
                        break;
                    }
                }
            }
            alpha = 1.0; beta = 0.1;
            // "irrelevant" must be removed before "relevant"; in the other order, "ir" would be
            // left behind as a token.
            pos = StringHelper.replace(pos,"irrelevant","");
            pos = StringHelper.replace(pos,"relevant","");
            pos = StringHelper.replace(pos,"relevance","");
            handleText(query,pos,true);
        }
        
        String[] filterStrings = {
                "not relevant", "not be relevant", "not be considered relevant",
                "not to be considered relevant", "irrelevant", "non-relevant" };
                
        /**
         * Splits the text into unstemmed tokens and adds each one as a Keyword with the current
         * weights, skipping terms already in the query.
         */
        private void handleText(Query query, String text, boolean doExpand) {
            String[] stems = stemmer.dontStem(text);
            for (int i=0; i<stems.length; i++) {
                Keyword k = new Keyword(stems[i],alpha,beta);                    
                if (!query.contains(k)) { 
                    query.expand(k);
                    System.out.println("{" + k + "}");
                }
            }
        }
    }   
}
