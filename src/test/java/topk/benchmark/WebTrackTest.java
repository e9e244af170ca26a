/*
 * Builds a small gov collection and an ontology concept whose name matches the topic title, runs
 * WebTrack.main with no arguments, and checks the run file and HTML report. Concept names from
 * onto3 become a quoted phrase in the query, term positions in gov2.terms tell which documents
 * hold it, and the gov2rtfpr index lists give the scores. Documents are filtered by site and by
 * gov.duplicates before ranking, so the five documents yield three run lines.
 */
package topk.benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.Test;

import topk.TestDatabase;

public class WebTrackTest {

	@Test
	public void writesRunFileOfSitesWithOntologyPhrases() throws Exception {
		Connection c = TestDatabase.connect("topk");
		// All seven tables are emptied so that only the rows below can match or score.
		TestDatabase.clear(c, "topk.indexlists_gov2rtfpr", "gov2.terms", "gov.documents", "gov.duplicates",
				"onto3.concepts", "onto3.concept_names", "onto3.relations");
		// Concept 30 is a noun whose name, once stemmed, equals the three title words, which is
		// what brings the phrase into the query.
		TestDatabase.update(c, "insert into onto3.concepts values (30, 'n')");
		TestDatabase.update(c, "insert into onto3.concept_names values (30, 1, 'Federal Student Aid')");
		// 11 holds the phrase; 12 is on the same site with a longer path and a lower score
		TestDatabase.update(c, "insert into gov.documents (id, govid, url) values"
				+ " (11, 'G00-11', 'http://www.ed.gov/finaid/a.html'), (12, 'G00-12', 'http://www.ed.gov/finaid/b/c.html'),"
				+ " (13, 'G00-13', 'http://www.students.gov/'), (14, 'G00-14', 'http://aid.gov/a.html'), (15, 'G00-15', 'http://aid.gov/bb.html')");
		// 14 is a duplicate of 11 on another site, which 15 then keeps with its own score
		TestDatabase.update(c, "insert into gov.duplicates values ('http://www.ed.gov/finaid/a.html', 1), ('http://aid.gov/a.html', 1)");
		// Only document 11 has positions, and its three stems sit at consecutive positions 1 to 3.
		TestDatabase.update(c, "insert into gov2.terms values (11, 'feder', 1), (11, 'student', 2), (11, 'aid', 3)");
		// Summed scores are 1.5 for 11, 1.0 for 12, 0.5 for 13 and 14, and 0.2 for 15; 12 loses to
		// 11 on their shared site and 14 is dropped as a duplicate, leaving 11, 13 and 15.
		TestDatabase.update(c, "insert into topk.indexlists_gov2rtfpr values ('feder', 11, 0.5),"
				+ " ('student', 11, 0.5), ('aid', 11, 0.5), ('student', 12, 0.5), ('aid', 12, 0.5), ('aid', 13, 0.5), ('aid', 14, 0.5), ('aid', 15, 0.2)");
		c.close();
		Files.write(Paths.get("C:\\tracks\\web\\topics\\04.web"),
				"<top>\n<num> Number: 75\n<title> federal student aid\n</top>\n".getBytes());

		// Without an argument the run tag mpi04web07 names both output files and ends each run
		// line.
		WebTrack.main(new String[0]);

		// the phrase from the ontology doubles the score of 11
		assertEquals("75 Q0 G00-11 0 9 mpi04web07 \n75 Q0 G00-13 1 1.5 mpi04web07 \n75 Q0 G00-15 2 1.2 mpi04web07 \n",
				new String(Files.readAllBytes(Paths.get("C:\\tracks\\web\\runs\\mpi04web07"))));
		String html = new String(Files.readAllBytes(Paths.get("C:\\tracks\\web\\html\\mpi04web07.html")));
		// The phrase stands first, in bold and quotes, with its terms joined by '&', followed by
		// the single title terms.
		assertTrue(html, html.contains("<B>Query=</B>'{<B>\"feder[1.00|1.00] & student[1.00|1.00] & aid[1.00|1.00]\"</B>, "
				+ "feder[1.00|1.00], student[1.00|1.00], aid[1.00|1.00]}'"));
	}
}
