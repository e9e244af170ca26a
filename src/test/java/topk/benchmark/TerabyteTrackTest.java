/*
 * Seeds the tb2 documents, duplicates and tf-idf index-list tables and one topic file, runs
 * TerabyteTrack.main with a run tag, and checks the run file and HTML report it writes. The
 * connection is closed before main runs, so the program reads these rows and the topic file by
 * itself. The run file has one line per kept document, with topic number, Q0, govid, rank, score
 * and tag. The report shows the query built from the topic.
 */
package topk.benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.Test;

import topk.TestDatabase;

public class TerabyteTrackTest {

	@Test
	public void writesRunFileWithoutDuplicatesUnderTheGivenTag() throws Exception {
		Connection c = TestDatabase.connect("topk");
		// Emptying all three tables first keeps rows from earlier runs out of the ranking, so the
		// run file can be compared whole.
		TestDatabase.clear(c, "topk.indexlists_tb2_rtfidfpr", "tb2.documents", "tb2.duplicates");
		// 22 is a duplicate of the better 21; 23 shares the host of 21 but not its URL
		TestDatabase.update(c, "insert into tb2.documents (id, govid, url) values (21, 'GX-21', 'http://a.gov/x.html'),"
				+ " (22, 'GX-22', 'http://b.gov/y.html'), (23, 'GX-23', 'http://a.gov/z.html')");
		TestDatabase.update(c, "insert into tb2.duplicates values ('http://a.gov/x.html', 7), ('http://b.gov/y.html', 7)");
		TestDatabase.update(c, "insert into topk.indexlists_tb2_rtfidfpr values ('pet', 21, 0.5),"
				+ " ('therapy', 21, 0.5), ('therapy', 22, 0.4), ('pet', 23, 0.3)");
		c.close();
		// TerabyteTrack reads its topics from this path; the narrative holds one sentence marked
		// as not relevant and one marked irrelevant.
		Files.write(Paths.get("C:\\tracks\\terabyte\\topics\\04.tb"), ("<top>\n<num> Number: 700\n<title> Pet Therapy\n"
				+ "<desc> Description:\nAnimals used in therapy.\n<narr> Narrative:\nHospital visits count. "
				+ "Pet shops are not relevant. Vet bills are irrelevant\n</top>\n").getBytes());

		// The only argument is the run tag: it names the run file and the HTML file and ends every
		// run line.
		TerabyteTrack.main(new String[] { "tbtest" });

		// title words unstemmed, beta 10; ranks from 0
		assertEquals("700 Q0 GX-21 0 21 tbtest \n700 Q0 GX-23 1 10.3 tbtest \n",
				new String(Files.readAllBytes(Paths.get("C:\\tracks\\terabyte\\runs\\tbtest"))));
		// The report is checked by substring, so other HTML around the query line may change
		// freely.
		String html = new String(Files.readAllBytes(Paths.get("C:\\tracks\\terabyte\\html\\tbtest.html")));
		// narrative words with beta 0.1, less the sentence that is not relevant
		assertTrue(html, html.contains("<B>Query=</B>'{pet[1.00|10.00], therapy[1.00|10.00], hospital[1.00|0.10], "
				+ "visits[1.00|0.10], count[1.00|0.10], vet[1.00|0.10], bills[1.00|0.10]}'"));
	}
}
