package topk.importer.gov;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import topk.TestDatabase;

/**
 * GovImporter with its six arguments on TREC web .gz files, as user gov.
 */
public class GovImporterTest {

	static String doc(String docno, String header, String html) {
		return "<DOC>\n<DOCNO>" + docno + "</DOCNO>\n<DOCHDR>\n" + header + "</DOCHDR>\n" + html + "\n</DOC>\n";
	}

	static void gz(File f, String s) throws Exception {
		OutputStream out = new GZIPOutputStream(new FileOutputStream(f));
		out.write(s.getBytes("UTF-8"));
		out.close();
	}

	static void run(File d) throws Exception {
		// The importer starts worker threads. run waits up to a minute for each, so the tables are
		// complete before the asserts.
		GovImporter importer = new GovImporter("gov", "gov", "dbhost", "orcl", d.getPath(), "1");
		importer.work();
		Object[] t = importer.threads.toArray();
		for (int i = 0; i < t.length; i++)
			((Thread) t[i]).join(60000);
	}

	static int count(Connection c, String table) throws Exception {
		return ((Number) TestDatabase.value(c, "select count(*) from " + table)).intValue();
	}

	@Test
	public void importsDocumentsTermsFeaturesLinksAndSkipsImportedFiles() throws Exception {
		// The directory is emptied so only this test's files exist, which the skip check of the
		// second run needs.
		File d = new File("govdata").getAbsoluteFile();
		d.mkdirs();
		File[] old = d.listFiles();
		for (int i = 0; i < old.length; i++)
			old[i].delete();
		gz(new File(d, "gx-00.gz"), doc("GX001-02-0000003",
				"http://www.irs.gov/taxes/forms.html\nHTTP/1.1 200 OK\nServer: Apache\n"
						+ "Last-Modified: Mon, 01 Mar 2004 08:00:00 GMT\nContent-Length: 5\n",
				"<html><head><title>Tax Forms</title></head>\n<body><h1>Federal Taxes</h1>\n"
						+ "<p>Download forms&nbsp;here <a href=\"/refunds/status.html\">Refund status</a> today.</p>\n</body></html>")
				+ doc("GX001-02-0000004", "http://www.epa.gov/\nServer: IIS\n", "<html><b>Clean water</b> water</html>")
				+ doc("GX001-02-0000007", "http://www.hud.gov/\n", "<title>Rural Grants</title><link rel=\"stylesheet\" href=\"s.css\">"
						+ "<script src=\"x.js\"/>\n<h1 class=\"big\">Housing Loans</h1><p>Apply <a href=\"apply.html\">online</a> today</p>"));
		Connection c = TestDatabase.connect("gov");
		TestDatabase.clear(c, "documents2", "terms", "features", "links");
		run(d);

		// GX001-02-0000003 packs to 1<<40 + 2<<32 + 3
		Long id = new Long(1108101562371L), id2 = new Long(1108101562372L);
		// The header lines map to the URL, response code, server, content length and last-modified
		// columns.
		assertEquals("http://www.irs.gov/taxes/forms.html|Tax Forms |Apache|5|Mon, 01 Mar 2004 08:00:00 GMT|HTTP/1.1 200 OK",
				TestDatabase.value(c, "select url||'|'||title||'|'||server||'|'||contentlength||'|'||lastmodified||'|'||responsecode"
						+ " from documents2 where id = ? and govid = ?", id, "GX001-02-0000003"));
		// a URL ending in .gov/ loses the slash
		assertEquals("http://www.epa.gov", TestDatabase.value(c, "select url from documents2 where id = ? and server = ?", id2, "IIS"));

		// URL words (not http, www, html) at weight 5, title 4, h1 3, link text 1.5, text 1; the
		// entity name nbsp and the stopword here are no terms
		String[] terms = { "ir irs url", "gov gov url", "tax taxes url", "form forms url", "tax Tax title",
				"form Forms title", "feder Federal h1", "tax Taxes h1", "download Download ", "form forms ",
				"refund Refund a", "status status a", "today today " };
		for (int i = 0; i < terms.length; i++)
			assertEquals(terms[i], TestDatabase.value(c, "select term||' '||origin||' '||tag from terms where id = ? and pos = ?",
					id, new Integer(i + 1)));
		// a title right after the header, text after a link and a self-closing script, weights by
		// tag name
		String[] page = { "hud url 5", "gov url 5", "rural title 4", "grant title 4", "hous h1 3", "loan h1 3",
				"appli  1", "onlin a 1.5", "today  1" };
		// GX001-02-0000007 is id + 4.
		Long id3 = new Long(id.longValue() + 4);
		for (int i = 0; i < page.length; i++)
			assertEquals(page[i], TestDatabase.value(c, "select t.term||' '||t.tag||' '||f.tf from terms t, features f"
					+ " where t.id = f.id and t.term = f.term and t.id = ? and t.pos = ?", id3, new Integer(i + 1)));
		assertEquals("Rural Grants ", TestDatabase.value(c, "select title from documents2 where id = ?", id3));
		// The first two pages give 13 + 5 = 18 terms and the third page gives 9.
		assertEquals(18 + 9, count(c, "terms"));
		// rtf is tf over the weights of all terms: 5+5+5+5 + 4+4 + 3+3 + 1.5+1.5 + 3*1 = 40
		assertEquals("12 0.3", TestDatabase.value(c, "select tf||' '||rtf from features where id = ? and term = ?", id, "tax"));
		// The tf of form is 10: URL 5 + title 4 + text 1.
		assertEquals("10", TestDatabase.value(c, "select tf||'' from features where id = ? and term = ?", id, "form"));
		// The total weight is 15 (3/0.2). The URL words take 10 of it, leaving 5 for the three
		// words in the text.
		assertEquals("3 0.2", TestDatabase.value(c, "select tf||' '||rtf from features where id = ? and term = ?", id2, "water"));
		assertEquals("Refund status |www.irs.gov", TestDatabase.value(c, "select annotation||'|'||host from links where docid = ? and link = ?",
				id, "http://www.irs.gov/refunds/status.html"));
		// Only the two a tags are stored as links. The stylesheet link and the script are not.
		assertEquals(2, count(c, "links"));

		// second run, with files longer than the read buffer: the imported file is skipped, a new
		// one imported, and a file with a bad DOCNO rolled back whole
		gz(new File(d, "gx-01.gz"), doc("GX001-02-0000005", "http://www.irs.gov/\n", "<html>Help <a href=faq.html>FAQ</a></html>"));
		gz(new File(d, "gx-02.gz"), doc("GX001-02-0000006", "http://www.irs.gov/a.html\n", "<html>Good</html>")
				+ doc("GX001-02-bad", "http://www.irs.gov/b.html\n", "<html>Bad</html>"));
		int size = SessionBuffer.bufferedReadSize;
		// A 64-byte buffer makes every document span several reads.
		SessionBuffer.bufferedReadSize = 64;
		try {
			run(d);
		} finally {
			SessionBuffer.bufferedReadSize = size;
		}
		// The count is the three earlier documents plus GX001-02-0000005. The GX001-02-0000006
		// from gx-02 is rolled back along with its bad neighbour.
		assertEquals(4, count(c, "documents2"));
		assertEquals("help", TestDatabase.value(c, "select term from terms where id = ? and origin = ?", new Long(id.longValue() + 2), "Help"));
		assertEquals(18 + 9 + 4, count(c, "terms"));
		// an unquoted href at the end of its tag
		assertEquals("FAQ ", TestDatabase.value(c, "select annotation from links where link = ?", "http://www.irs.gov/faq.html"));
		c.close();
	}
}
