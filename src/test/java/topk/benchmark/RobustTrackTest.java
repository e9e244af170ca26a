/*
 * Builds a tiny ontology, news collection, idf table and index lists, writes a file of two topics,
 * runs RobustTrack.main, and compares its run file and HTML report with expected text. The
 * expectations tie the pieces together. Concept names expand the title, and related concepts enter
 * at their relation weight. The topic's words choose between two concepts of the same name, and a
 * narrative sentence marked not relevant gives a negative term. Documents without a row are left
 * out of the run.
 */
package topk.benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.Test;

import topk.TestDatabase;

public class RobustTrackTest {

	@Test
	public void expandsConceptsAndWritesRunFileAndReport() throws Exception {
		Connection c = TestDatabase.connect("topk");
		TestDatabase.clear(c, "news.documents", "news.pterms", "news.idfvalues", "topk.indexlists_news",
				"onto3.concepts", "onto3.concept_names", "onto3.relations");
		// "black widow" names a film (20) and a spider (21); the topic's words pick the spider
		String[] names = { "10 space telescope", "10 hubble", "11 observatory", "20 black widow",
				"20 marvel film", "21 black widow", "21 latrodectus", "21 spider", "22 arachnid" };
		for (int i = 0; i < names.length; i++) {
			// Each entry is a concept id and a name split at fixed offsets: "21 spider" gives id
			// "21" and name "spider".
			TestDatabase.update(c, "insert into onto3.concept_names values (?, ?, ?)",
					names[i].substring(0, 2), i, names[i].substring(3));
		}
		int[] ids = { 10, 11, 20, 21, 22 };
		for (int i = 0; i < ids.length; i++) {
			TestDatabase.update(c, "insert into onto3.concepts values (?, 'n')", ids[i]);
		}
		// The last values, 0.5 and 0.8, reappear in the report as the weights of observatori and
		// arachnid.
		TestDatabase.update(c, "insert into onto3.relations values (10, 11, 1, 0.5), (21, 22, 1, 0.8)");
		// Terms are stored in stemmed form, as the report prints them.
		String[] idf = { "space", "telescop", "hubbl", "observatori", "black", "widow", "latrodectus",
				"spider", "arachnid", "bite" };
		for (int i = 0; i < idf.length; i++) {
			TestDatabase.update(c, "insert into news.idfvalues values (?, 1)", idf[i]);
		}
		TestDatabase.update(c, "insert into news.idfvalues values ('orbit', 0.5), ('amateur', 0.5)");
		// document 4 has no row in news.documents
		TestDatabase.update(c, "insert into news.documents (id, nid) values ('FT-1', 1), ('FT-2', 2),"
				+ " ('FT-3', 3), ('LA-6', 6), ('LA-7', 7)");
		TestDatabase.update(c, "insert into news.pterms values (1, 'space', 1), (1, 'telescop', 2),"
				+ " (6, 'black', 1), (6, 'widow', 2)");
		// Document 4 has the best hubbl score, 0.2, but no document row, so the expected run goes
		// from FT-1 at rank 1 to FT-2 at rank 3.
		TestDatabase.update(c, "insert into topk.indexlists_news values ('space', 1, 0.1), ('telescop', 1, 0.1),"
				+ " ('hubbl', 4, 0.2), ('hubbl', 2, 0.1), ('observatori', 3, 0.1), ('black', 6, 0.9),"
				+ " ('widow', 6, 0.9), ('spider', 6, 0.9), ('spider', 7, 0.9), ('arachnid', 7, 0.5)");
		c.close();
		// The second narrative sentence of topic 301 is the one marked not relevant, and amateur
		// from it is expected as the negative term.
		Files.write(Paths.get("C:\\tracks\\robust\\topics\\04.robust"), ("<top>\n<num> Number: 301\n"
				+ "<title> space telescope\n<desc> Description:\nPictures taken from orbit.\n<narr> Narrative:\n"
				+ "Images of distant galaxies are relevant. Reports on amateur stargazing are not relevant.\n</top>\n"
				+ "<top>\n<num> Number: 302\n<title> black widow bites\n<desc> Description:\n"
				+ "Venomous spider bites.\n<narr> Narrative:\nMedical treatment of bites is relevant.\n</top>\n").getBytes());

		RobustTrack.main(new String[0]);

		// ranks count the skipped document 4; topic 302 predicts better and is ranked first
		assertEquals("301 Q0 FT-1 1 3.3 mpi04r11 \n301 Q0 FT-2 3 1.1 mpi04r11 \n301 Q0 FT-3 4 0.55 mpi04r11 \n"
				+ "302 Q0 LA-6 1 7.6 mpi04r11 \n302 Q0 LA-7 2 3.1 mpi04r11 \nP 302 1\nP 301 2\n",
				new String(Files.readAllBytes(Paths.get("C:\\tracks\\robust\\runs\\mpi04r11"))));
		String html = new String(Files.readAllBytes(Paths.get("C:\\tracks\\robust\\html\\mpi04r11.html")));
		// the title phrase, the concept's other name, the related concept at similarity 0.5, the
		// description term and the negative narrative term
		assertTrue(html, html.contains("<B>Query=</B>{<B>\"space[1.00|1.00] & telescop[1.00|1.00]\"</B>, "
				+ "hubbl[1.00|1.00], observatori[0.50|1.00], telescop[1.00|1.00], orbit[0.50|0.00], "
				+ "<B> - amateur[0.50|0.00]</B>}"));
		assertTrue(html, html.contains("<B>Query=</B>{<B>\"black[1.00|1.00] & widow[1.00|1.00]\"</B>, "
				+ "latrodectus[1.00|1.00], spider[1.00|1.00], arachnid[0.80|1.00], widow[1.00|1.00], bite[1.00|1.00]}"));
		assertFalse(html, html.contains("marvel"));
		// LA-7 shows the same score, 3.1, as its line in the run file.
		assertTrue(html, html.contains("newsid=LA-7\"> LA-7</a> @ 3.1"));
	}
}
