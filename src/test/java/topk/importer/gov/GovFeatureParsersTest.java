package topk.importer.gov;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;

import topk.TestDatabase;

/**
 * GovTitleURLParser and GovAnchorParser on rows of the gov database: per-document (or per-link)
 * stem counts tf and their share rtf.
 */
public class GovFeatureParsersTest {

	static Object rows(Connection c, String table) throws Exception {
		// The query relies on || concatenating strings in this database.
		return TestDatabase.value(c, "select group_concat(id||' '||term||' '||tf||' '||round(rtf,3)"
				+ " order by id, term separator ', ') from " + table);
	}

	@Test
	public void titleURLParserWritesTitleAndUrlFeatures() throws Exception {
		Connection c = TestDatabase.connect("gov");
		TestDatabase.clear(c, "documents", "title_features", "url_features");
		String sql = "insert into documents (id, title, url) values (?,?,?)";
		TestDatabase.update(c, sql, 1, "Tax Forms and Tax Help", "http://www.irs.gov/taxes/index.html");
		// Document 2 has no title and document 4 no URL. Document 3's "null" strings yield no
		// features at all.
		TestDatabase.update(c, sql, 2, null, "http://www.epa.gov/water/water.htm");
		TestDatabase.update(c, sql, 3, "null", "null");
		StringBuffer longWord = new StringBuffer();
		for (int i = 0; i <= 100; i++)
			longWord.append('x');
		// The word is 101 characters long.
		TestDatabase.update(c, sql, 4, "water water " + longWord, null);

		GovTitleURLParser.main(new String[0]);

		// English stopwords (and) are dropped from titles; a term over 100 characters is not
		// stored but counts in the total
		assertEquals("1 form 1 0.250, 1 help 1 0.250, 1 tax 2 0.500, 4 water 2 0.667", rows(c, "title_features"));
		// URL stopwords (http, www, index, html, htm) are dropped from URLs
		assertEquals("1 gov 1 0.333, 1 ir 1 0.333, 1 tax 1 0.333, 2 epa 1 0.250, 2 gov 1 0.250, 2 water 2 0.500",
				rows(c, "url_features"));
		c.close();
	}

	@Test
	public void anchorParserWritesAnchorFeaturesOfLinksWithId() throws Exception {
		Connection c = TestDatabase.connect("gov");
		TestDatabase.clear(c, "links", "anchor_features");
		String sql = "insert into links (docid, link, annotation, linkid) values (1, 'http://www.irs.gov/', ?, ?)";
		TestDatabase.update(c, sql, "Tax forms for taxes", 7);
		// The link without a linkid and the "null" annotation yield no features.
		TestDatabase.update(c, sql, "no link id", null);
		TestDatabase.update(c, sql, "null", 8);
		TestDatabase.update(c, sql, "www Home", 9);

		GovAnchorParser.main(new String[0]);

		// anchors drop only the URL stopwords (www), not English ones (for)
		assertEquals("7 for 1 0.250, 7 form 1 0.250, 7 tax 2 0.500, 9 home 1 1.000", rows(c, "anchor_features"));
		c.close();
	}
}
