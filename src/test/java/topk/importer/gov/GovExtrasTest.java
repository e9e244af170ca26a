/*
 * Writes small input files at fixed gov2-extras paths, runs the main of Duplicates, URL2ID,
 * RedirectsHTTP and RedirectsHTML, and reads back the tb2 table each one fills. Every import test
 * empties its table first, so the joined row string can be compared exactly. The last two tests
 * call UrlVerifier directly, showing which URLs it turns away and how it cuts and resolves the
 * rest.
 */
package topk.importer.gov;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import topk.TestDatabase;

/**
 * Duplicates, URL2ID, RedirectsHTTP and RedirectsHTML on their P:\gov2-extras\... files into the
 * tb2 tables, and the URL checks of UrlVerifier they rest on.
 */
public class GovExtrasTest {

	/** GX001-02-0000003 packed as 1<<40 + 2<<32 + 3. */
	static final long ID = 1108101562371L;

	/**
	 * Overwrites the file each time, so every test sees only its own input.
	 */
	static void write(String name, String text) throws Exception {
		FileWriter w = new FileWriter(name);
		w.write(text);
		w.close();
	}

	/** Every row of the query, columns joined by '|', rows ended by ';'. */
	static String rows(String sql) throws Exception {
		// Each call opens and closes its own connection, so rows written by a main are visible
		// here.
		Connection c = TestDatabase.connect("tb2");
		Statement s = c.createStatement();
		ResultSet rs = s.executeQuery(sql);
		StringBuffer b = new StringBuffer();
		while (rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				b.append(i > 1 ? "|" : "").append(rs.getObject(i) instanceof Number ? String.valueOf(rs.getLong(i)) : rs.getString(i));
			b.append(";");
		}
		c.close();
		return b.toString();
	}

	static void clear(String table) throws Exception {
		Connection c = TestDatabase.connect("tb2");
		TestDatabase.clear(c, table);
		c.close();
	}

	@Test
	public void duplicatesStoreVerifiedUrlsWithTheirLineAsBlock() throws Exception {
		clear("duplicates");
		write("P:\\gov2-extras\\duplicates", "3 http://a.gov/ http://b.gov/q?x=1 http://c.gov/p#f\n"
				+ "1 relative/page.html\n"
				+ "2 http://d.gov/x;jsessionid=1 http://e.gov/@x\n\n4 http://f.gov/\n");
		Duplicates.main(new String[0]);
		// the first token is skipped, '?', '@' and relative URLs are dropped, blocks count lines,
		// blank ones too
		assertEquals("http://a.gov|0;http://c.gov/p|0;http://d.gov/x|2;http://f.gov|4;",
				rows("select url, block from duplicates order by url"));
	}

	@Test
	public void url2idStoresThePackedIdOfEachVerifiedUrl() throws Exception {
		clear("url2id");
		// The '?' URL and the blank line give no rows; GX000-00-0000001 packs to 0<<40 + 0<<32 + 1
		// = 1, and c.gov loses its slash.
		write("P:\\gov2-extras\\url2id", "http://a.gov/x.html GX001-02-0000003\n\n"
				+ "http://b.gov/?q GX001-02-0000004\nhttp://c.gov/ GX000-00-0000001\n");
		URL2ID.main(new String[0]);
		assertEquals(ID + "|http://a.gov/x.html;1|http://c.gov;",
				rows("select sourceid, source from url2id order by source"));
	}

	@Test
	public void redirectsHttpKeepLinesWhoseUrlsBothVerify() throws Exception {
		clear("redirect_http");
		write("P:\\gov2-extras\\redirect_http", "301 http://a.gov/old http://a.gov/new\n\n"
				+ "302 http://b.gov/x?y http://b.gov/z\n302 http://c.gov/x new.html\n");
		RedirectsHTTP.main(new String[0]);
		assertEquals("301|http://a.gov/old|http://a.gov/new;",
				rows("select response, source, target from redirect_http"));
	}

	@Test
	public void redirectsHtmlStoreThePackedSourceId() throws Exception {
		clear("redirect_html");
		// The first target loses '#top'; the second line is dropped because its target holds '@'.
		write("P:\\gov2-extras\\redirect_html", "GX001-02-0000003 http://a.gov/old http://a.gov/new#top\n\n"
				+ "GX000-00-0000001 http://b.gov/x http://b.gov/@z\n");
		RedirectsHTML.main(new String[0]);
		assertEquals(ID + "|http://a.gov/old|http://a.gov/new;",
				rows("select sourceid, source, target from redirect_html"));
	}

	@Test
	public void urlVerifierMainPrintsTheVerifiedUrl() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// System.out is swapped for a buffer to capture the single printed URL and is restored in
		// finally.
		System.setOut(new PrintStream(b, true));
		try {
			UrlVerifier.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		assertEquals("http://www.nih.gov", b.toString().trim());
	}

	@Test
	public void urlVerifierRules() throws Exception {
		UrlVerifier v = new UrlVerifier();
		// URLs with '?', with '@', or relative without an article all give null.
		assertNull(v.verifyURL("http://a.gov/x?y=1"));
		assertNull(v.verifyURL("http://a.gov/~me@x"));
		assertNull(v.verifyURL("x/y.html"));
		assertEquals("http://a.gov/p", v.verifyURL("http://a.gov/p;s=1#top").url.toString());
		// A path ending in '.gov/' loses the slash like a host does, while an ordinary directory
		// keeps it.
		assertEquals("http://a.gov/dir.gov", v.verifyURL("http://a.gov/dir.gov/").url.toString());
		assertEquals("http://a.gov/dir/", v.verifyURL("http://a.gov/dir/").url.toString());
		// at most SessionBuffer.maxUrlLength (500) characters, counted without ';' and '#' parts
		StringBuffer u = new StringBuffer("http://a.gov/");
		// u ends up exactly 500 characters, so the '#fragment' form passes and one more 'x' makes
		// 501 and fails.
		while (u.length() < 500)
			u.append('x');
		assertNotNull(v.verifyURL(u + "#fragment"));
		assertNull(v.verifyURL(u + "x"));
		// with an article, relative links resolve against its URL
		GovArticle article = new GovArticle();
		article.url = new URL("http://a.gov/d/page.html");
		assertEquals("http://a.gov/d/x.html", new UrlVerifier(article).verifyURL("x.html").url.toString());
		assertEquals("http://b.gov", new UrlVerifier(article).verifyURL("http://b.gov/").url.toString());
	}
}
