package topk.benchmark;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Test;

public class TREC_QueryImporterTest {

	@Test
	public void readsSectionsAndDropsTopicWithoutEnd() throws Exception {
		// The last topic has no closing </top>, so it is dropped and only topics 258 and 260 come
		// back, in file order.
		Files.write(Paths.get("topics.trec"), ("<top>\n<num> Number: 258\n<title> rhodesian\nridgebacks\n"
				+ "<desc> Description:\nDogs.\n<narr>\nNarrative:\nIts native land.\n</top>\n"
				+ "<top>\n<num>\nNumber: 260\n<title> pugs\n</top>\n<top>\n<num> Number: 259\n<title>cats</title>\n").getBytes());

		Vector queries = new TREC_QueryImporter().importTRECQueries("topics.trec");

		assertEquals(2, queries.size());
		// the number may stand on the line after the tag
		assertEquals("260", ((TREC_Query) queries.get(1)).id);
		TREC_Query tq = (TREC_Query) queries.get(0);
		assertEquals("258", tq.id);
		// a title goes on to the next tag; a label on its own line stays in the section
		assertEquals(" rhodesian\nridgebacks\n", tq.title);
		assertEquals("Dogs.\n", tq.description);
		assertEquals("Narrative:\nIts native land.\n", tq.narrative);
		// The title words become the keywords, with weights 1.00|1.00; "ridgebacks" is stemmed to
		// "ridgeback".
		assertEquals("{rhodesian[1.00|1.00], ridgeback[1.00|1.00]}", tq.query.toString());
	}
}
