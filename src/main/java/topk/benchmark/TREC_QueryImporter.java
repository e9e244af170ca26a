package topk.benchmark;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

import topk.db.ConnectionProperties;
import org.mpisb.dbs.ontoserver.db.DatabaseBackedOntology;
import org.mpisb.dbs.util.StemmerDriver;

import topk.query.Keyword;
import topk.query.Query;

// import a query set in a simple trec topics format:
// <top>
// <num>
// Number: 258
// <title>
// rhodesian ridgeback
// <desc>
// Description:
// relevant documents contain information about rhodesian ridgebacks, a type of
// dog.
// <narr>
// Narrative:
// relevant documents contain a rhodesian ridgeback's popularity in the
// 19th-century, its native land, what its name is derived from, and what its
// role has been in society.
// </top>

public class TREC_QueryImporter {
	DatabaseBackedOntology ontology;
	StemmerDriver stemmer;
	String[] bagOfWords;

	/**
	 * Builds the ontology and stemmer once per importer; subclass handlers use both.
	 */
	public TREC_QueryImporter() {
		this.ontology = new DatabaseBackedOntology(new ConnectionProperties(
				"onto3", "<password>", "dbhost.example", "oracle10"));
		this.ontology.useStems(false);
		this.ontology.debug = 0;
		this.ontology.setEnvironmentDepth(1);
		this.stemmer = new StemmerDriver();
	}

	/**
	 * Parses line by line. A topic is built and run only when its </top> line is read, so a topic
	 * without one is dropped. The "Description:" and "Narrative:" label lines stay in the section
	 * text.
	 */
	public Vector importTRECQueries(String file) throws Exception {
		Vector queries = new Vector();
		boolean isTitle = false;
		boolean isDesc = false;
		boolean isNarr = false;
		String line = "";
		String id = "";
		String title = "";
		String description = "";
		String narrative = "";
		BufferedReader reader = new BufferedReader(new FileReader(file));

		while ((line = reader.readLine()) != null) {
			// The newline keeps line breaks when continuation lines are appended to a section.
			line += "\n";

			if (line.indexOf("<num>") >= 0) {
				// ID, on the tag's line or, when nothing follows the tag, on the next one:
				if (line.substring(line.indexOf("<num>") + 5).trim().length() == 0)
					line = reader.readLine() + "\n";
				id = line.substring(line.indexOf(":") + 1).trim();
				isDesc = false;
				isNarr = false;
			} else if (line.indexOf("<title>") >= 0) {
				// TITLE TAG:
				if (line.indexOf("</title>") >= 0)
					line = line.substring(0, line.indexOf("</title>"));
				// 7 is the length of "<title>". Text after the tag starts the title, and following
				// lines are appended until the next tag.
				title = line.substring(line.indexOf("<title>") + 7);
				isTitle = true;
				isDesc = false;
				isNarr = false;
				line = "";
			} else if (line.indexOf("<desc>") >= 0) {
				// DESCRIPTION TAG:
				isTitle = false;
				isDesc = true;
				isNarr = false;
				line = "";
			} else if (line.indexOf("<narr>") >= 0) {
				// NARRATIVE TAG:
				isTitle = false;
				isDesc = false;
				isNarr = true;
				line = "";
			} else if (line.indexOf("<top>") >= 0) {
				// TOP TAG:
				isTitle = false;
				isDesc = false;
				isNarr = false;
				line = "";
			} else if (line.indexOf("</top>") >= 0) {
				// /TOP TAG:
				System.out.println("\n<ID>    " + id);
				System.out.println("<TITLE> " + title);
				System.out.println("<DESC>  " + description);
				System.out.println("<NARR>  " + narrative);
				// bagOfWords is set before the handlers because concept disambiguation reads it.
				bagOfWords = stemmer.stem(title + " " + description + " "
						+ narrative);

				Query query = new Query();
				TREC_Query tq = new TREC_Query(id, title, description,
						narrative, query);
				queries.add(tq);

				// Handlers run title, then description, then narrative. Terms added from earlier
				// sections are already in the query when later ones check for duplicates.
				handleTitle(query, title);
				handleDescription(query, description);
				handleNarrative(query, narrative);
				executeQuery(tq);

				narrative = "";
				description = "";
				title = "";
				id = "";
				line = "";
			}
			if (isNarr)
				narrative += line;
			else if (isDesc)
				description += line;
			else if (isTitle)
				title += line;
		}
		reader.close();
		return queries;
	}

	/**
	 * Hook called once per completed topic, after its query is built; it does nothing here.
	 */
	public void executeQuery(TREC_Query tq) {

	}

	public void handleTitle(Query query, String title) {
		String[] stems = this.stemmer.stem(title);
		for (int i = 0; i < stems.length; i++) {
			Keyword k = new Keyword(stems[i], 1.0, 1.0);
			if (!query.contains(k))
				query.expand(k);
		}
	}

	public void handleDescription(Query query, String description) {
	}

	public void handleNarrative(Query query, String narrative) {
	}

	/**
	 * Joins s[a] to s[b-1] with single spaces; a == b gives "".
	 */
	String concat(String[] s, int a, int b) {
		StringBuffer sb = new StringBuffer();
		for (int i = a; i < b; i++) {
			sb.append(s[i]);
			if (i < b - 1)
				sb.append(" ");
		}
		return sb.toString();
	}
}
