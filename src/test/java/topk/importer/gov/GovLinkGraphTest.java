package topk.importer.gov;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import topk.TestDatabase;

/**
 * GovNeighbors on D:\GOV_data\8\links_id.gz, and HITS with PageRank over tb2.links and
 * tb2.documents into tb2.ranks_hitspr.
 */
public class GovLinkGraphTest {

	@Test
	public void neighborsCountIncomingAndOutgoingLinksPerPackedId() throws Exception {
		// GovNeighbors reads this fixed path and writes neighbors.dat next to it, so the test
		// needs that directory.
		OutputStream out = new GZIPOutputStream(new FileOutputStream("D:\\GOV_data\\8\\links_id.gz"));
		// G01-02-0000003 packs to 2^40 + 2·2^32 + 3 = 1108101562371, and G00-00-0000001 packs to
		// 1.
		out.write(("G01-02-0000003 G01-02-0000004\nG01-02-0000003 G00-00-0000001\n"
				+ "G00-00-0000001 G01-02-0000004\n").getBytes("US-ASCII"));
		out.close();
		GovNeighbors.main(new String[0]);
		// The lines are compared as a sorted set, so the output order does not matter; string
		// order puts "1 1 1" first.
		TreeSet lines = new TreeSet();
		BufferedReader r = new BufferedReader(new FileReader("D:\\GOV_data\\8\\neighbors.dat"));
		String line;
		while ((line = r.readLine()) != null)
			lines.add(line);
		r.close();
		// id (dir<<40 + file<<32 + doc), incoming, outgoing
		assertEquals("[1 1 1, 1108101562371 0 2, 1108101562372 2 0]", lines.toString());
	}

	/**
	 * Cross-host links 1->3, 1->4, 2->3, 2->4, 3->1, 4->2 and 1->5 (5 has no outgoing link); the
	 * same-host link 1->2, a link without linkid and one from a document not in documents are not
	 * read.
	 */
	@Test
	public void hitsAndPageRankOfASmallGraph() throws Exception {
		Connection c = TestDatabase.connect("tb2");
		TestDatabase.clear(c, "documents", "links", "ranks_hitspr");
		String[] hosts = { "a", "a", "c", "d" };
		for (int i = 0; i < hosts.length; i++)
			TestDatabase.update(c, "insert into documents (id, host) values (?,?)", new Integer(i + 1), hosts[i]);
		// The host column is the host of the link target. Documents 1 and 2 share host a, so 1->2
		// stays inside one host. Document 9 is not in documents.
		int[][] links = { { 1, 3 }, { 1, 4 }, { 2, 3 }, { 2, 4 }, { 3, 1 }, { 4, 2 }, { 1, 5 }, { 1, 2 }, { 9, 3 } };
		String[] linkHosts = { "c", "d", "c", "d", "a", "a", "e", "a", "c" };
		for (int i = 0; i < links.length; i++)
			TestDatabase.update(c, "insert into links (docid, linkid, host) values (?,?,?)",
					new Integer(links[i][0]), new Integer(links[i][1]), linkHosts[i]);
		// This link has only a url and no linkid.
		TestDatabase.update(c, "insert into links (docid, link, host) values (3, 'http://x.gov/', 'x')");

		HITS.main(new String[0]);

		// Only ids in documents get a row, so 5 gets none although 1 links to it.
		assertEquals(4, ((Number) TestDatabase.value(c, "select count(*) from ranks_hitspr")).intValue());
		// 3 and 4 are the authorities, 1 and 2 the hubs; scores are divided by their L2 norm, so
		// the others fall to a quarter each round: after 12 rounds 2^-23 and 2^-24 of theirs
		double h = Math.sqrt(0.5), a = h / (1 << 23);
		// Each row is {authority, hub} for ids 1 to 4.
		double[][] hits = { { a, h }, { a, h }, { h, a / 2 }, { h, a / 2 } };
		// PageRank fixed point: p3 = p4 = 0.15 + 0.85 (p1/3 + p2/2), p1 = p2 = 0.15 + 0.85 p3
		double p3 = 0.25625 / (1 - 0.85 * 0.85 * 5 / 6), p1 = 0.15 + 0.85 * p3;
		double[] pr = { p1, p1, p3, p3 };
		for (int i = 0; i < 4; i++) {
			Integer id = new Integer(i + 1);
			assertEquals(hits[i][0], num(c, "select authority from ranks_hitspr where id = ?", id), 1e-9);
			assertEquals(hits[i][1], num(c, "select hub from ranks_hitspr where id = ?", id), 1e-9);
			// The stored PageRank only approaches the fixed point, hence the wider tolerance.
			assertEquals(pr[i], num(c, "select pagerank from ranks_hitspr where id = ?", id), 2e-3);
		}
		c.close();
	}

	static double num(Connection c, String sql, Object id) throws Exception {
		return ((Number) TestDatabase.value(c, sql, id)).doubleValue();
	}
}
