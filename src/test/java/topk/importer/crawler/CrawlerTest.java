/*
 * Serves a four-resource site from an in-process HttpServer on a free loopback port, crawls it
 * from the root on a thread of its own, and checks the rows left in the crawler tables documents,
 * terms, features and links. The second test points topk.db.url at a port with no database,
 * expects the Storer constructor to throw, and puts the property back afterwards.
 */
package topk.importer.crawler;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import topk.TestDatabase;

/**
 * The Crawler on a small site served on 127.0.0.1, into the crawler tables.
 */
public class CrawlerTest {

	/**
	 * Pairs of request path and body: the root links to a.html, b.html and pic.png; a.html links
	 * back to the root and to B.html with a fragment; b.html links to a.html.
	 */
	static String[][] site = {
		{ "/", "<html><head><title>Solar Power</title></head><body><h1>Panels</h1> the panels convert light."
				+ " <a href=\"a.html\">Wind turbines</a> <a href=\"b.html\">http Hydro dams</a> <img src=\"pic.png\"></body></html>" },
		{ "/a.html", "<html><title>Wind</title>turbines spin <a href=\"/\">home</a> <a href=\"B.html#top\">hydro</a></html>" },
		{ "/b.html", "<html>dams hold water <a href=\"a.html\">wind</a></html>" },
		{ "/pic.png", "PNG" } };

	static HttpServer serve() throws Exception {
		// Port 0 lets the system choose a free port, which the test reads back to build the base
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				// Lower-casing maps /B.html onto /b.html, and the fragment never reaches the
				// request path, so both links point at one page.
				String path = x.getRequestURI().getPath().toLowerCase();
				for (int i = 0; i < site.length; i++) {
					if (site[i][0].equals(path)) {
						byte[] b = site[i][1].getBytes("US-ASCII");
						// The PNG gets image/png so the crawler sees a non-text type; every other
						// path is sent as text/html.
						x.getResponseHeaders().add("Content-Type", path.endsWith(".png") ? "image/png" : "text/html");
						x.sendResponseHeaders(200, b.length);
						OutputStream out = x.getResponseBody();
						out.write(b);
						out.close();
						return;
					}
				}
				// Unknown paths get a 404 with no body, signalled by length -1.
				x.sendResponseHeaders(404, -1);
				x.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * String.valueOf turns a missing row into the string "null", which the check on the hydro term
	 * relies on.
	 */
	static String value(Connection c, String sql, Object... p) throws Exception {
		return String.valueOf(TestDatabase.value(c, sql, p));
	}

	@Test
	public void crawlsEachPageOnceIntoTheCrawlerTables() throws Exception {
		Connection c = TestDatabase.connect("crawler");
		TestDatabase.clear(c, "documents", "terms", "features", "links");
		HttpServer server = serve();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// what main does with its argument, then waiting for the crawl to end
			Crawler crawler = new Crawler();
			assertTrue("the seed is queued", crawler.addLink(new Link(new URL(base + "/"))));
			Thread t = new Thread(crawler);
			t.start();
			// The join is capped at 60 seconds, and isAlive then fails the test instead of letting
			// a stuck crawl hang it.
			t.join(60000);
			assertFalse("the crawl did not end", t.isAlive());
		}
		finally {
			// Stopping the server in finally frees the port even when the crawl assertion fails.
			server.stop(0);
		}
		// a.html links back to the seed and to B.html#top: no page is fetched twice, pic.png is no text
		assertEquals("3", value(c, "select count(*) from documents"));
		assertEquals("3", value(c, "select count(distinct url) from documents"));
		// Document ids are the hashCode of the page URL string, widened to long.
		Long id = new Long((base + "/").hashCode());
		assertEquals("solar power ", value(c, "select title from documents where id = ?", id));
		assertEquals("panels panels convert light ", value(c, "select preview from documents where id = ?", id));
		assertEquals("127.0.0.1", value(c, "select host from documents where id = ?", id));
		// tf: title 4, h1 3 plus text 1, anchor 1.5; rtf is tf over the page's tf sum of 17
		assertEquals(4.0, num(c, "select tf from features where id = ? and term = 'panel'", id), 1e-9);
		// The sum 17 is solar 4 + power 4 + panels 3 (h1) + panels, convert, light 1 each + wind,
		// turbines 1.5 each; solar comes from the title alone, so its rtf is 4/17, about 0.235.
		assertEquals(4.0 / 17, num(c, "select rtf from features where id = ? and term = 'solar'", id), 1e-9);
		assertEquals(1.5, num(c, "select tf from features where id = ? and term = 'turbin'", id), 1e-9);
		// The 8 term rows are solar, power, panels, panels, convert, light, wind and turbines;
		// 'the' is a stopword, so panels in the h1 lands at position 3.
		assertEquals("8", value(c, "select count(*) from terms where id = ?", id));
		assertEquals("h1", value(c, "select tag from terms where id = ? and pos = 3", id));
		assertEquals("panels", value(c, "select origin from terms where id = ? and pos = 3", id));
		// anchor text is the annotation; a URL stopword ("http") ends the rest of the text chunk
		assertEquals("wind turbines ", value(c, "select annotation from links where link = ? and docid = ?", base + "/a.html", id));
		// The anchor text of b.html starts with 'http', so its annotation is empty and 'hydro'
		// never becomes a feature.
		assertEquals("", value(c, "select annotation from links where link = ?", base + "/b.html"));
		assertEquals("null", value(c, "select term from features where id = ? and term = 'hydro'", id));
		// The root has three outgoing links: a.html, b.html and the image.
		assertEquals("3", value(c, "select count(*) from links where docid = ?", id));
	}

	@Test
	public void storerFailsWithoutItsDatabase() throws Exception {
		String url = System.getProperty("topk.db.url");
		// Port 1 on loopback is where the test expects no database to answer.
		System.setProperty("topk.db.url", "jdbc:mariadb://127.0.0.1:1/?user=topk&password=topk");
		try {
			new Storer();
			fail("a Storer without its database");
		}
		catch (Exception e) {
		}
		finally {
			// The old value is put back, or the property cleared if it had none, so later tests
			// connect as usual.
			if (url == null) System.clearProperty("topk.db.url");
			else System.setProperty("topk.db.url", url);
		}
	}

	/**
	 * Used for tf and rtf, which are compared with a tolerance.
	 */
	static double num(Connection c, String sql, Object p) throws Exception {
		return ((Number) TestDatabase.value(c, sql, p)).doubleValue();
	}
}
