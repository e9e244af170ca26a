/*
 * Runs a TREC robust-track topic file and writes a trec_eval run file plus an HTML report. The
 * constructor fixes static table and index names and opens the connection; work opens both writers
 * and then starts the nested importer. For each parsed topic the importer builds a weighted query
 * from the title, description and narrative, using stems and ontology concepts, and calls back
 * into handleQuery. handleQuery evaluates the query, writes its ranked lines and records a
 * Prediction. After the import, work orders the predictions and appends one "P" line per topic.
 */
package topk.benchmark;

import java.io.FileWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import org.mpisb.dbs.ontoserver.Concept;
import org.mpisb.dbs.ontoserver.RelatedConcept;
import org.mpisb.dbs.ontoserver.db.DatabaseBackedOntology;

import topk.db.ConnectionManager;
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

public class RobustTrack extends TREC_Benchmark {
	/**
	 * Keyed by the negated prediction value, so ascending iteration yields the highest prediction
	 * first.
	 */
	TreeMap predictions;
	FileWriter qrel;
	FileWriter qrel_html;
	Random rnd = new Random(System.currentTimeMillis());

	/**
	 * The table and index names set here are static fields, so they change behaviour for every
	 * user of those classes in the JVM.
	 */
	public RobustTrack() throws Exception {
		DatabaseBackedOntology.CORPUS_TABLE = "news.pfeatures";
		DatabaseBackedOntology.IDF_TABLE = "news.idfvalues";
		DBIndexList.INDEXNAME = "indexlists_news";
		ViewIndexList.INDEXNAME = "indexlists_news";
		PhraseMatcher.TERMPOS_INDEX = "news.pterms";
		ViewIndexList.TERMPOS_INDEX = "news.pterms";
		this.runDir = "C:\\tracks\\robust\\runs\\";
		this.htmlDir = "C:\\tracks\\robust\\html\\";
		
		this.topics = "C:\\tracks\\robust\\topics\\04.robust";
		this.run = "mpi04r11";
		
		conn = (new ConnectionManager("topk", "<password>", "dbhost.example", "oracle10"))
				.getConnection();
	}

	public void work() throws Exception {
		IndexPruning.PRUNING = IndexPruning.POISSON;
		IndexPruning.epsilon = 0.0;
		HistogramReader.HIST_BUCKETWIDTH = 0.01;
		HistogramReader.POISS_BUCKETWIDTH = 0.001;
		// Both writers truncate any earlier output with the same run name.
		qrel = new FileWriter(runDir + run, false);
		qrel_html = new FileWriter(htmlDir + run + ".html", false);
		try {
		qrel_html.write("<html><head><title>" + run
				+ "</title></head><body>");

		predictions = new TreeMap();
		// Importing also evaluates each topic through the executeQuery callback, so all per-topic
		// output and predictions exist once this returns.
		Vector queries = (new Robust_QueryImporter())
				.importTRECQueries(topics);

		Iterator it = predictions.values().iterator();
		// Writes at most one line per imported topic, ranked from 1 in order of descending
		// prediction. A topic whose handleQuery threw never reached predictions, so it gets no
		// line.
		for (int i = 0; i < queries.size(); i++) {
			if (it.hasNext()) {
				Prediction p = (Prediction) it.next();
				qrel.write("P " + p.id + " " + (i + 1) + "\n");
			}
		}
		qrel_html.write("</body></html>");

		qrel.flush();
		qrel_html.flush();
		} finally {
		qrel.close();
		qrel_html.close();

		conn.close();
		}
	}

	public void handleQuery(TREC_Query tq) throws Exception {
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(4);

		SortedAccess s = new SortedAccess(conn);
		s.beAggressive = false;

		System.out.println("\n" + tq.query);
		IndexList topk = s.work(tq.query, false, 3, 0, 1, 250, 500);
		System.out.println(topk);

		// The prediction is scored against the delta of this run's term score. Before being stored
		// it gets a random jitter below 0.00001, so two equal values do not overwrite each other
		// in the TreeMap; for example, 0.5 is stored under roughly -0.500004.
		Prediction p = new Prediction(tq.id, topk, s.getTermScore()
				.getDelta());
		// higher probability -> higher rank; ranking is sorted in ascending
		// order:
		predictions.put(new Double(-1.0 * (p.getValue() + rnd.nextDouble() / 100000)), p);

		// HTML GENERATION:
		qrel_html.write("<P><H2>Robust track for " + tq.id + "</H2>");
		qrel_html.write("<B>Title:</B>       " + tq.title + "<BR>");
		qrel_html.write("<B>Description:</B> " + tq.description + "<BR>");
		qrel_html.write("<B>Narrative:</B>   " + tq.narrative + "<P>");
		qrel_html.write("<B>Query=</B>" + tq.query + "<P>");
		qrel_html.write("" + s.sortedAccesses + " sorted accesses in "
				+ nf.format(s.runTime / 1000D) + "s.<P>");
		qrel_html
				.write("DELTA=" + nf.format(s.getTermScore().getDelta()) + "<BR>");
		qrel_html.write("PREDICTION=" + nf.format(p.getValue()));
		qrel_html.write("<P><UL>");
		topk.reset();
		// Maps the internal numeric id of each result to the document id string used in the run
		// file and the links.
		PreparedStatement ps = conn
				.prepareStatement("select id from news.documents where nid = ?");
		// The rank written is k + 1 in the full list, so skipped items leave gaps in the ranks.
		for (int k = 0; k < topk.size(); k++) {
			IndexItem item = topk.getNext();
			ps.setLong(1, item.getId());
			ResultSet rset = ps.executeQuery();

			// When the score is zero the result set is never advanced, but the else branch still
			// closes it.
			if (item.getWorstScore() != 0 && rset.next()) { // ignore null
				// results:
				String newsId = rset.getString(1);
				rset.close();

				qrel_html
						.write("<LI>"
								+ (k + 1)
								+ ". <A HREF=\"http://dbhost.example:8081/servlets-examples/servlet/NewsArchiveServlet?newsid="
								+ newsId);
				qrel_html.write("\"> " + newsId + "</a> @ "
						+ nf.format(item.getWorstScore()) + "\n");
				// trec_eval format:
				String line = tq.id + " Q0 " + newsId + " " + nf.format(k + 1)
						+ " " + nf.format(item.getWorstScore()) + " " + run + " \n";
				// Each line follows the trec_eval layout: topic, Q0, document id, rank, score (at
				// most four decimals) and run name.
				qrel.write(line);
			}
			else rset.close();
		}
		ps.close();
		// Flushing after each topic keeps the output of finished topics on disk if a later topic
		// fails.
		qrel.flush();
		qrel_html.write("</UL>");
		qrel_html.flush();
	}

	public static void main(String[] args) throws Exception {
		(new RobustTrack()).work();
	}

	
	/**
	 * Overrides the importer hooks to build expanded queries. alpha scales each term's idf weight
	 * and beta is passed through to Keyword. isNegative marks terms taken from the rejecting part
	 * of the narrative, and mainQuery is checked so expansions already present are not added
	 * twice.
	 */
	class Robust_QueryImporter extends TREC_QueryImporter {
		double alpha, beta;
		boolean isNegative = false;
		Query mainQuery;

		/**
		 * Exceptions are printed and swallowed, so one failing topic does not stop the import of
		 * the rest.
		 */
		public void executeQuery(TREC_Query tq) {
			try {
				handleQuery(tq);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void handleTitle(Query query, String title) {
			// beta = 1 makes handleText add a plain keyword for every title stem, concept or not.
			alpha = 1;
			beta = 1;
			isNegative = false;
			handleText(query, title, true);
		}

		public void handleDescription(Query query, String description) {
			// With beta = 0, a description stem becomes a plain keyword only when it has no
			// matching concept and its idf is above 0.37.
			alpha = 1;
			beta = 0;
			isNegative = false;
			handleText(query, description, true);
		}

		public void handleNarrative(Query query, String narrative) {

			String pos = narrative.toLowerCase();
			String neg = "";

			// splitting into two subsets:
			// negatives:
			int off = 0;
			// Repeats until no filter string occurs in pos any more. For "dogs. cats are not
			// relevant. birds." the cut runs from after the first period through the next one, so
			// neg gets " cats are not relevant." and pos becomes "dogs. birds.".
			while (off >= 0) {
				for (int i = 0; i < filterStrings.length; i++) {
					if ((off = pos.indexOf(filterStrings[i])) >= 0) {
						// try to snip at sentence boundaries:
						int o1 = pos.substring(0, off).lastIndexOf(".") + 1;
						int o2 = pos.substring(off).indexOf(".") + 1;
						// if no sentence boundary is found:
						if (o1 == 0 || o2 == 0) {
							// cut from the match to the end of the text:
							o1 = off;
							// Without a period on either side, the cut starts at the match itself
							// and takes everything after it.
							o2 = pos.length() - off;
						}
						neg += pos.substring(o1, off + o2);
						pos = pos.substring(0, o1) + pos.substring(off + o2);
						break;
					}
				}
			}
			alpha = 1;
			beta = 0;
			isNegative = false;
			// note: need permutations: [relevant]|([not]|[non|in]) relevant
			pos = StringHelper.replace(pos, "irrelevant", "");
			pos = StringHelper.replace(pos, "relevant", "");
			handleText(query, pos, true);

			isNegative = true;
			neg = StringHelper.replace(neg, "irrelevant", "");
			neg = StringHelper.replace(neg, "relevant", "");
			mainQuery = query;
			// The negative part goes through the same expansion as the positive part, but every
			// term it produces carries isNegative = true.
			handleText(query, neg, true);
		}

		/**
		 * Adds a two-term phrase when the text has exactly two stems. It then tries to match
		 * concepts on windows of up to three tokens, longest first, and adds plain keywords for
		 * stems that pass the beta or idf test.
		 */
		private void handleText(Query query, String text, boolean doExpand) {
			// fix stemming errors TBD <- more errors...:
			text = StringHelper.replace(text, "U.S.", "United States");
			text = StringHelper.replace(text, "U.K.", "United Kingdom");
			// cleanup operations:
			text = StringHelper.replace(text, "i.e.", "");
			text = StringHelper.replace(text, "e.g.", "");
			String[] tokens = stemmer.dontStem(text);
			String[] stems = this.stemmer.stem(text);

			// Only a text of exactly two stems passes this test.
			if (stems.length > 1 && stems.length < 3) {
				Phrase p = new Phrase();
				for (int i = 0; i < stems.length; i++) {
					Keyword k = new Keyword(stems[i], alpha
							* this.ontology.getIdf(stems[i]), beta);
					p.expand(k);
				}
				if (!query.containsPhrase(p)) {
					query.expandAll(p);
					System.out.println(p);
				}
			}
			for (int i = 0; i < stems.length; i++) {
				Concept concept = null;
				mainQuery = query;
				if (!isNegative) {
					// Tries the longest window first; at position i with five stems it tries 3,
					// then 2, then 1 tokens.
					for (int j = Math.min(3, stems.length - i); j > 0; j--) {
						String phrase = this.concat(tokens, i, i + j);
						Concept[] concepts = this.ontology
								.findConceptByName(phrase, "n");
						// Several candidates are narrowed down by disambiguation against the stems
						// of the whole topic; a single candidate is used directly.
						if (concepts != null && concepts.length > 1) {
							concept = this.ontology.disambiguateConcepts(
									concepts, this.bagOfWords);

						} else {
							concept = (concepts != null) ? concepts[0] : null;
						}

						// A match is accepted if it spans more than one token, or if it is a
						// single-token match with exactly one concept and a stem idf above 0.37.
						if (concept != null
								&& ((j > 1) || (concepts.length == 1 && this.ontology
										.getIdf(stems[i]) > 0.37))) {
							if (doExpand) {
								expandConcept(query, concept, 1D);

								// Related concepts of relation type 1 are expanded as well, the
								// first 12 at most, each weighted by its relation similarity.
								RelatedConcept[] rConcepts = this.ontology
										.findRelatedConcept(concept.conceptId,
												1 // relationTypeId
										);
								if (rConcepts != null) {
									for (int r = 0; r < rConcepts.length
											&& r < 12; r++) {
										expandConcept(query,
												rConcepts[r].concept,
												rConcepts[r].relation.similarity);
										double old_alpha = alpha;
										alpha = rConcepts[r].relation.similarity;
										alpha = old_alpha;
									}
								}
							} else
								expandConcept(query, concept, 1D);

							// Skips the stems consumed by the window; with j = 3 at i = 2, i
							// becomes 4 and the loop increment moves on to 5.
							i = i + j - 1; // jump over processed terms:
							break;
						} else
							concept = null;
					}
				}
				// plain keywords for title terms, or for significant terms
				// without a matching concept:
				if ((beta == 1D && !isNegative)
						|| (concept == null && this.ontology.getIdf(stems[i]) > 0.37)) {
					// The weight is alpha times idf; with alpha 1 and idf 2.5 the keyword weighs
					// 2.5.
					Keyword k = new Keyword(stems[i], alpha
							* this.ontology.getIdf(stems[i]), beta, isNegative);
					if (!query.contains(k)) {
						query.expand(k);
						System.out.println("{" + k + "}");
					}
				}
			}
		}

		/**
		 * Stems each descriptor of the concept and adds it as a phrase if it has several stems,
		 * otherwise as a keyword. Each term weighs alpha times sim times idf, e.g. 1 × 0.8 × 2 =
		 * 1.6. Terms already in query or mainQuery are skipped.
		 */
		private void expandConcept(Query query, Concept concept, double sim) { 
			for (int i = 0; i < concept.descriptors.length; i++) {
				String[] stems = this.stemmer.stem(concept.descriptors[i]);
				if (stems.length > 1) {
					Phrase p = new Phrase();
					for (int j = 0; j < stems.length; j++) {
						Keyword k = new Keyword(stems[j], alpha * sim
								* this.ontology.getIdf(stems[j]), beta, isNegative);
						p.expand(k);
					}					
					if (!query.containsPhrase(p) && !mainQuery.containsPhrase(p)) {
						query.expandAll(p);
						System.out.println(p + "  " + p.getString());
					}
				} else {
					Keyword k = new Keyword(stems[0], alpha * sim
							* this.ontology.getIdf(stems[0]), beta, isNegative);
					if (!query.contains(k) && !mainQuery.contains(k)) {
						query.expand(k);
						System.out.println("{" + k + "}");
					}
				}
			}
		}	
	}

	// contains a predicted quality value for a ranked list
	class Prediction {
		private String id;

		private double value; // mean relative score gain over delta

		public String getId() {
			return id;
		}

		public double getValue() {
			return value;
		}

		/**
		 * The value is the mean of (worstScore − delta) / delta over the result list. Scores 3 and
		 * 2 with delta 1 give (2 + 1) / 2 = 1.5. An empty list gives 0 / 0, which is NaN.
		 */
		public Prediction(String id, IndexList result, double delta)
				throws Exception {
			this.id = id;
			this.value = 0;
			result.reset();
			for (int i = 0; i < result.size(); i++) {
				IndexItem item = result.getNext();
				this.value += (item.getWorstScore() - delta) / delta;
			}
			this.value /= result.size();

		}

		public Prediction(String id, double value) throws Exception {
			this.id = id;
			this.value = value;
		}
	}

	// TBD: move this to QueryImporter
	String filterStrings[] = { "not relevant", "not be relevant",
			"not be considered relevant", "not to be considered relevant",
			"irrelevant", "non-relevant" };

	
}
