/*
 * Benchmarks top-k query processing over a range of pruning epsilons. It loads every query whose
 * id starts with TD (but not TDEX) from queryterms as unit-weight keywords, then for each epsilon
 * runs each query through one shared SortedAccess. Each run's cost counters go into queryresults
 * and its ranked list into querylists, and each epsilon ends with a precision update against a
 * reference run type. init must run before work, and close after it, because all three share the
 * connection and statements.
 */
package topk.benchmark;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import topk.db.ConnectionManager;
import topk.db.IndexListReader;
import topk.histograms.HistogramReader;
import topk.qe.IndexItem;
import topk.qe.IndexList;
import topk.qe.IndexPruning;
import topk.qe.SortedAccess;
import topk.query.Keyword;
import topk.query.Query;
import topk.queuing.QueueHandler;

public class CorrBenchmark {
	/**
	 * Opened in init, shared by work, and released in close; ps1 inserts the per-run counters, ps2
	 * batches ranked-list rows and st runs ad hoc SQL.
	 */
	Connection conn;
	PreparedStatement ps1;
	PreparedStatement ps2;
	Statement st;

	public CorrBenchmark() throws Exception {
	}

	public void init() throws Exception {
		conn = (new ConnectionManager("topk", "<password>", "dbhost.example",
				"oracle92.dbhost.example")).getConnection();
		ps1 = conn
				.prepareStatement("insert into queryresults ( queryid, type, time, sortedaccess, randomaccess, maxscandepth, cachesize, num_pqs, pq_maxsize, pq_selectmins, pq_inserts, pq_removes, pq_rebuilds ) values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
		ps2 = conn
				.prepareStatement("insert into querylists ( queryid, type, docid, score, rank ) values ( ?, ?, ?, ?, ? )");
		st = conn.createStatement();
	}

	public void work() throws Exception {
		Vector qs = new Vector();
		PreparedStatement ps0 = conn
				.prepareStatement("select term from queryterms where queryid = ?");
		PreparedStatement ps3 = conn
				.prepareStatement("delete from querylists where queryid = ? and type = ?");
		ResultSet queries = st
				.executeQuery("select queryid, count(term) from queryterms where queryid like 'TD%' and queryid not like 'TDEX%' group by queryid order by length(queryid), queryid");
		while (queries.next()) {
			String queryid = queries.getString(1);
			int length = queries.getInt(2);
			ps0.setString(1, queryid);
			Query query = new Query();
			ResultSet terms = ps0.executeQuery();
			// Stops at whichever ends first: the term count reported by the grouping query or the
			// rows actually returned for this query id.
			for (int i = 0; i < length && terms.next(); i++) {
				query.expand(new Keyword(terms.getString(1), 1.0, 1.0));
			}
			// Only the id and the built query matter here, so the title, description and narrative
			// stay empty.
			qs.add(new TREC_Query(queryid, "", "", "", query));
		}
		System.gc();
		System.out.println("\n" + qs.size() + " Queries.");
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(4);
		// These histogram settings are static, so they apply to every later pruning call in the
		// JVM, not just this benchmark.
		HistogramReader.HIST_BUCKETWIDTH = 0.01;
		HistogramReader.POISS_BUCKETWIDTH = 0.02;

		new IndexListReader(conn);
		SortedAccess sortedAccess = new SortedAccess(conn);
		String refType = "UNI2_TASOGC_1Q_K20";
		String type = "UNI2_PRCONS_EQ_K20";
		IndexPruning.PRUNING = IndexPruning.HISTOGRAMS;

		int QUEUEING = QueueHandler.EXP_QUEUES;
		int UPDATE = 0;

		int PRUNING = 2;
		int e_from = 1;
		int e_to = 100;
		int e_step = 1;
		// The step grows from 1 to 10 once epsilon reaches 10, so the sweep covers 1 to 10 and
		// then 20, 30, up to 100, which is 19 values in all.
		for (int epsilon = e_from; epsilon <= e_to; epsilon += e_step) {
			String subtype = type;
			if (epsilon > 0)
				subtype += "_E" + nf.format(((double) epsilon) / 100);
			if (epsilon >= 10)
				e_step = 10;
			Enumeration e = qs.elements();
			while (e.hasMoreElements()) {
				TREC_Query q = (TREC_Query) e.nextElement();
				String queryid = q.id;
				Query query = q.query;

				// The static epsilon is set again before every query, so each run of this sweep
				// sees the current fraction, e.g. 20 becomes 0.2.
				IndexPruning.epsilon = ((double) epsilon) / 100;

				// The counters read from sortedAccess below are taken right after this call, so
				// they describe this query's run.
				IndexList topk = sortedAccess.work(query, false, PRUNING,
						QUEUEING, UPDATE, 20, 200);

				System.out.println(queryid + " " + type + " --> " + topk);

				// Clears earlier rows for this query and type, so a rerun leaves one result row and
				// one list.
				st.executeQuery("delete from queryresults where queryid = '"
						+ queryid + "' and type ='" + subtype + "'");
				ps3.setString(1, queryid);
				ps3.setString(2, subtype);
				ps3.execute();

				// The parameter positions follow the column order of the insert prepared in init.
				ps1.setString(1, queryid);
				ps1.setString(2, subtype);
				ps1.setLong(3, sortedAccess.runTime);
				ps1.setInt(4, sortedAccess.sortedAccesses);
				ps1.setInt(5, sortedAccess.randomAccesses);
				ps1.setInt(6, sortedAccess.scanDepth);
				ps1.setInt(7, sortedAccess.indexCache.size());
				ps1.setInt(8, sortedAccess.queueHandler.size());
				ps1.setInt(9, sortedAccess.queueHandler.pqMaxSize);
				ps1.setInt(10, sortedAccess.queueHandler.pqSelectMins);
				ps1.setInt(11, sortedAccess.queueHandler.pqInserts);
				ps1.setInt(12, sortedAccess.queueHandler.pqRemoves);
				ps1.setInt(13, sortedAccess.queueHandler.pqRebuilds);
				ps1.execute();

				// reset rewinds the list so getNext walks it from the top. A stored rank is the
				// 0-based position in the full list, so skipped zero-score items leave gaps, e.g.
				// ranks 0, 1, 3.
				topk.reset();
				for (int i = 0; i < topk.size(); i++) {
					IndexItem item = topk.getNext();
					if (item.getWorstScore() != 0) { // ignore null results:
						ps2.setString(1, queryid);
						ps2.setString(2, subtype);
						ps2.setLong(3, item.getId());
						ps2.setDouble(4, item.getWorstScore());
						ps2.setInt(5, i);
						ps2.addBatch();
					}
				}
				ps2.executeBatch();
				// Commits once per query, after its deletes, result row and list batch, before
				// moving on to the next query.
				conn.commit();
				System.gc();
			}
			// Runs once per epsilon, after all queries. Precision is the number of documents
			// ranked below k in both the reference type and this subtype, divided by k; with k =
			// 20 and 15 shared documents it is 0.75. When no document is shared the subquery
			// returns no row, so precision becomes null.
			st
					.executeQuery("update queryresults r set r.precision = (select count(q1.docid)/"
							+ sortedAccess.k
							+ " from querylists q1, querylists q2 where q1.queryid = q2.queryid and q1.docid = q2.docid and q1.type= '"
							+ refType
							+ "' and q1.rank < "
							+ sortedAccess.k
							+ " and q2.type= '"
							+ subtype
							+ "' and q2.rank < "
							+ sortedAccess.k
							+ " and q1.queryid = r.queryid group by q1.queryid, q1.type)  where r.type = '"
							+ subtype + "'");
		}
		// These two statements are local to work; ps1, ps2 and st stay open until close.
		ps0.close();
		ps3.close();
	}

	public void close() throws Exception {
		ps1.close();
		ps2.close();
		st.close();
		conn.close();
	}

	public static void main(String[] args) throws Exception {
		CorrBenchmark cp = new CorrBenchmark();
		cp.init();
		cp.work();
		cp.close();
	}
	
}
