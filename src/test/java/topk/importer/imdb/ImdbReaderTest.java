/*
 * Tests the IMDb readers and Timer. XML files are written under a relative directory, and a
 * reader's work call starts workers that parse them into the imdb database. await polls the
 * reader's workers vector until it is empty before any row is asserted. Expected ids join the two
 * path parts, so 03/000012.xml gives 3000012. The Timer test uses a subclass that counts alarm
 * calls.
 */
package topk.importer.imdb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.util.Vector;

import org.junit.Test;

import topk.TestDatabase;

public class ImdbReaderTest {

	static final String XLINK = " xmlns:xlink=\"http://www.w3.org/1999/xlink\"";

	static void write(String name, String text) throws Exception {
		File f = new File(name);
		// Creates the two-level directory that the nested file name needs.
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	/** Waits until the workers that work started have finished. */
	static void await(Vector workers) throws Exception {
		// Waits through up to 200 sleeps of 50 ms, about ten seconds, for the vector to empty; the
		// assert then fails a test whose workers are still listed.
		for (int i = 0; i < 200 && workers.size() > 0; i++) Thread.sleep(50);
		assertEquals(0, workers.size());
	}

	@Test
	public void actorReaderImportsActorsAndTheirMovies() throws Exception {
		Connection c = TestDatabase.connect("imdb");
		TestDatabase.clear(c, "actors", "actor_movies");
		write("imdb-actors/03/000012.xml", "<actor" + XLINK + "><name>Doe, John Q</name><sex>m</sex>"
			+ "<acted_in xlink:href=\"../../movies/05/000007.xml\" xlink:type=\"simple\"/>"
			+ "<acted_in xlink:href=\"../../movies/11/000020.xml\"/>"
			+ "<acted_in xlink:href=\"../../movies/05/000007.xml\"/></actor>");
		write("imdb-actors/04/000001.xml", "<actor><name>O&apos;Hara, Maureen</name><sex>f</sex></actor>");
		write("imdb-actors/02/001012.xml", "<actor><name>Zola, &#201;mile</name></actor>");
		ActorReader reader = new ActorReader();
		reader.work("imdb-actors");
		await(reader.workers);
		// The stored name joins its parts with underscores in place of the comma and the blanks.
		assertEquals("Doe_John_Q", TestDatabase.value(c, "select name from actors where id = ?", 3000012));
		// the parser hands the name over in pieces around the entity
		assertEquals("O'Hara_Maureen", TestDatabase.value(c, "select name from actors where id = ?", 4000001));
		// the blank before the character reference stays; 02/001012 is another actor than 03/000012
		assertEquals("Zola_\u00c9mile", TestDatabase.value(c, "select name from actors where id = ?", 2001012));
		assertEquals(3, ((Number) TestDatabase.value(c, "select count(distinct id) from actors")).intValue());
		assertEquals("m", TestDatabase.value(c, "select sex from actors where id = ?", 3000012));
		assertEquals("f", TestDatabase.value(c, "select sex from actors where id = ?", 4000001));
		// The second acted_in link to 05/000007 adds no row, so the actor has two movie rows.
		assertEquals(2, ((Number) TestDatabase.value(c, "select count(*) from actor_movies where id = ?", 3000012)).intValue());
		assertEquals(1, ((Number) TestDatabase.value(c, "select count(*) from actor_movies where id = ? and movie = ?", 3000012, 11000020)).intValue());
		assertEquals(1, ((Number) TestDatabase.value(c, "select count(*) from actor_movies where id = ? and movie = ?", 3000012, 5000007)).intValue());
		c.close();
	}

	@Test
	public void movieReaderSetsTheYearOfExistingMovies() throws Exception {
		Connection c = TestDatabase.connect("imdb");
		TestDatabase.clear(c, "movies");
		TestDatabase.update(c, "insert into movies (id, title) values (?, ?)", 5000007, "Old");
		write("imdb-movies/05/000007.xml", "<movie><title>Old</title><production_year>1999</production_year>"
			+ "<production_year>2001</production_year><genre>Drama</genre></movie>");
		write("imdb-movies/06/000001.xml", "<movie><title>New</title><production_year>2004</production_year></movie>");
		MovieReader reader = new MovieReader();
		reader.work("imdb-movies");
		await(reader.workers);
		// Of the two production_year elements the first, 1999, is stored.
		assertEquals("1999", TestDatabase.value(c, "select year from movies where id = ?", 5000007));
		// The file for 06/000001 has no matching row, so no movie is added and the count stays
		// one.
		assertEquals(1, ((Number) TestDatabase.value(c, "select count(*) from movies")).intValue());
		c.close();
	}

	/**
	 * Timer whose alarm only counts calls, so a test can see how often the timer fired.
	 */
	static class CountingTimer extends Timer {
		int alarms;
		protected void alarm() { alarms++; }
	}

	@Test
	public void timerFiresUnlessCancelled() throws Exception {
		CountingTimer fired = new CountingTimer(), cancelled = new CountingTimer(), moved = new CountingTimer();
		// cancelled would fire at 50 ms but is cancelled first; moved is set again to 60 s before
		// its 60 ms pass, so the second set replaces the first deadline.
		cancelled.set(50, false);
		fired.set(100, false);
		moved.set(60, false);
		moved.set(60000, false);
		cancelled.cancel();
		// Waits up to 2 s for the first alarm, then 100 ms more in which a late or repeated alarm
		// would show.
		for (int i = 0; i < 100 && fired.alarms == 0; i++) Thread.sleep(20);
		Thread.sleep(100);
		assertEquals(1, fired.alarms);
		assertTrue(fired.isExpired);
		assertEquals(0, cancelled.alarms);
		assertEquals(0, moved.alarms);
		moved.cancel();
	}
}
