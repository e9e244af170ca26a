/*
 * Runs the Web track topic set with the same pipeline as the Terabyte run: topics become queries,
 * each goes through a top-k sorted-access search and SiteFilter, and results are written to a run
 * file and an HTML report with document previews. The constructor sets the static table names for
 * the gov corpus, index lists and term-position index, then opens the connection that work()
 * closes when it finishes. Only topic titles add terms. The inner importer turns a two-word title
 * into a phrase, adds multi-word windows that name an ontology concept as phrases, and adds every
 * stem as a single keyword.
 */
package topk.benchmark;

import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

import org.mpisb.dbs.ontoserver.Concept;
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
import topk.qe.ViewIndexList;
import topk.query.Keyword;
import topk.query.Phrase;
import topk.query.Query;
import topk.scoring.PhraseMatcher;

/** Web Track experiments */
public class WebTrack extends TREC_Benchmark {
    
    public WebTrack() throws Exception {
        // All of these are static, so they take effect for every class that reads them and must be
        // set before the first query runs.
        DatabaseBackedOntology.CORPUS_TABLE = "gov.features";
        DatabaseBackedOntology.IDF_TABLE = "topk.idfvalues";
        DBIndexList.INDEXNAME = "indexlists_gov2rtfpr";        
        ViewIndexList.INDEXNAME = "indexlists_gov2rtfpr";
        PhraseMatcher.TERMPOS_INDEX = "gov2.terms";
        ViewIndexList.TERMPOS_INDEX = "gov2.terms";
        SiteFilter.DOCUMENT_INDEX = "gov.documents";        
        SiteFilter.DUPLICATE_INDEX = "gov.duplicates";        
        
        runDir = "C:\\tracks\\web\\runs\\";
        htmlDir = "C:\\tracks\\web\\html\\";
        topics = "C:\\tracks\\web\\topics\\04.web";          
        
        // Fixed run tag; unlike the Terabyte run, main takes no argument to change it.
        run = "mpi04web07"; 
        
        this.conn = new ConnectionManager("topk","PASSWORD","dbhost.example","oracle10").getConnection();
    }    
        
    public void work() throws Exception {
        Vector queries = new Web_QueryImporter().importTRECQueries(topics);
        System.out.println("\nWebTrack:"+topics);
        System.out.println(""+queries.size()+" Queries.\n");
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        // Scores and times are printed with at most four fraction digits, compared with six in the
        // Terabyte run.
        nf.setMaximumFractionDigits(4);
        IndexPruning.PRUNING = IndexPruning.POISSON;
        IndexPruning.epsilon = 0.0;        
        HistogramReader.HIST_BUCKETWIDTH = 0.01;
        HistogramReader.POISS_BUCKETWIDTH = 0.001;
        
        FileWriter qrel = new FileWriter(this.runDir + this.run, false);        
        FileWriter qrel_html = new FileWriter(this.htmlDir + this.run + ".html", false);        
        try {
        qrel_html.write("<html><head><title>"+this.run+"</title></head><body>");
        
        for (int i = 0; i < queries.size(); i++) {            
            TREC_Query tq = (TREC_Query) queries.elementAt(i);
            System.out.println("\n" + tq.query);
            
            //compute topk among non-duplicates
            int k = 1000;
            // The search limit equals k (1000), whereas the Terabyte run allows ten times k.
            int limit = k;
            SortedAccess s = new SortedAccess(this.conn);
            s.beAggressive = false;
            IndexList allhits = s.work(tq.query, false, 3, 0, 1, k, limit);
            IndexList topk = new SiteFilter(this.conn).filter(allhits);
            System.out.println(topk);
                    
            //print topk to qrel
            qrel_html.write("<P><H2>Topic-distillation for " + tq.id + "</H2>");
            qrel_html.write("<B>Title:</B>       " + tq.title + "<br>");
            qrel_html.write("<B>Description:</B> " + tq.description + "<br>");
            qrel_html.write("<B>Narrative:</B>   " + tq.narrative + "<br><P>");
            qrel_html.write("<B>Query=</B>'" + tq.query + "', ");
            qrel_html.write(s.sortedAccesses + " sorted accesses in " + nf.format(s.runTime / 1000.0));
            qrel_html.write("s. DELTA=" + nf.format(s.getTermScore().getDelta()) + "<P><UL>");
            // Rewinds the filtered list before it is walked with getNext().
            topk.reset();
            for (int k1 = 0; k1 < topk.size(); k1++) {
                IndexItem next = topk.getNext();
                // Zero-score items are left out of both outputs but still advance k1, so ranks can
                // skip values.
                if (next.getWorstScore() != 0) {
                    URLScore item = (URLScore) next;
                    qrel_html.write("<LI>"+(k1+1)+". "+item.govId+" <a href=\""+item.url+"\">"+(item.title==null ? item.url.toString() : item.title)+"</a>  @  "+nf.format(item.getWorstScore())+"<br>");
                    // Adds the item's preview text below each link; the Terabyte report does not
                    // show previews.
                    qrel_html.write("<BLOCKQUOTE>"+item.preview+"... </BLOCKQUOTE>");
                    qrel_html.write("<BLOCKQUOTE><a href=\"http://dbhost.example:8081/servlets-examples/servlet/GovArchiveServlet?govid="+item.govId+"\">Archive Link</a></BLOCKQUOTE>");
                    
                    // Run line columns are topic id, Q0, document id, 0-based rank, score and run
                    // tag.
                    String line = tq.id + " Q0 " + item.govId + " " + nf.format(k1) + " " + nf.format(item.getWorstScore()) + " " + this.run + " \n";
                    qrel.write(line);
                }
            }            
            qrel_html.write("</UL>");
        }
        qrel_html.write("</body></html>");
        } finally {
            // No flush happens per topic here, so output reaches the files through buffering and
            // these close calls.
            qrel.close();
            qrel_html.close();
            this.conn.close();
        }
    }
    
    public static void main(String args[]) throws Exception {
        new WebTrack().work();
    }
    
    
    class Web_QueryImporter extends TREC_QueryImporter {
        double alpha,beta;        
        /**
         * Title terms get weights of 1.0 and 1.0.
         */
        public void handleTitle(Query query, String title) { 
            alpha = 1.0; beta = 1.0;
            handleText(query,title,true);
        }
        /**
         * Description and narrative leave the query unchanged, so only the title contributes
         * terms.
         */
        public void handleDescription(Query query, String description) { 
        }        
        public void handleNarrative(Query query, String narrative) {
        }
                        
        private void handleText(Query query, String text, boolean doExpand) {
            // Dotted abbreviations are expanded or removed before tokenising, so their periods do
            // not split them into stray letters.
            text = StringHelper.replace(text,"U.S.","United States");
            text = StringHelper.replace(text,"U.K.","United Kingdom");
            text = StringHelper.replace(text,"i.e.","");
            text = StringHelper.replace(text,"e.g.","");
            // tokens holds the unstemmed words and stems the stemmed ones. They are indexed with
            // the same positions below, so they are expected to have equal length.
            String[] tokens = stemmer.dontStem(text);
            String[] stems = stemmer.stem(text);
            // Only a title of exactly two stems becomes a phrase here. A one-word or three-word
            // title skips this step.
            if ((stems.length>1) && stems.length<3) {
                Phrase p = new Phrase();
                for (int i=0; i<stems.length; i++) {
                    Keyword k = new Keyword(stems[i],alpha,beta);                    
                    p.expand(k);
                }
                if (!query.containsPhrase(p)) { 
                    query.expandAll(p);
                    System.out.println(p);            
                }
            }
            
            for (int i=0; i<stems.length; i++) {
                Concept concept = null;
                // try token windows of up to three words as ontology concepts
                for (int j=Math.min(3,stems.length-i); j>0; j--) {
                    String phrase = concat(tokens,i,i+j);
                    // When more than one noun concept matches, the bag of words chooses one. A
                    // single match is used directly.
                    Concept[] concepts = ontology.findConceptByName(phrase,"n");
                    if ((concepts!=null) && (concepts.length>1)) 
                         concept = ontology.disambiguateConcepts(concepts,bagOfWords);
                    else concept = (concepts!=null ? concepts[0] : null);
                    
                    // A one-word window never becomes a phrase. Since the last window always has j
                    // = 1, concept is null when this loop ends.
                    if ((concept == null) || (j<=1)) {
                        concept = null;
                    }
                    else {
                        Phrase p = new Phrase();
                        for (int l=0; l<j; l++) {
                            Keyword k = new Keyword(stems[i+l],alpha,beta);
                            p.expand(k);
                        }
                        if (!query.containsPhrase(p)) { 
                            query.expandAll(p);
                        }
                    }
                }
                // Because concept is always null at this point, every stem is also added as a
                // single keyword, unless the query already contains it.
                if (concept == null) {
                    Keyword k = new Keyword(stems[i],alpha,beta);                    
                    if (!query.contains(k)) { 
                        query.expand(k);
                        System.out.println("{" + k + "}");
                    }
                }
            }
        }
    }
}
