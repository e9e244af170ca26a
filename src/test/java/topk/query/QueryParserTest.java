/*
 * Checks that QueryParser turns a query string into a Query of items in string order, where a
 * leading minus marks a negative item and quoted words become items that share one Phrase. It then
 * checks that Query's contains and containsPhrase treat phrase items apart from plain keywords and
 * look inside MetaKeywords.
 */
package topk.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueryParserTest {

	@Test
	public void parsesKeywordsNegativesAndPhrases() {
		// Eight words go in but five items come out (web, spam, top, k, query): the second "web"
		// and the second "top k" add no items.
		Query q = QueryParser.getQuery("web -spam \"top k\" web \"top k\" query");

		assertEquals(5, q.size());
		assertEquals("web", q.get(0).getValue());
		assertFalse(q.get(0).isNegative());
		assertNull(q.get(0).getProperty());
		assertEquals("spam", q.get(1).getValue());
		assertTrue(q.get(1).isNegative());
		assertTrue(q.get(2).getProperty() instanceof Phrase);
		// Both words of the phrase point to one Phrase object, not to two equal ones.
		assertSame(q.get(2).getProperty(), q.get(3).getProperty());
		assertEquals("top k", ((Phrase) q.get(2).getProperty()).getString());
		assertEquals("query", q.get(4).getValue());
		// toString wraps negative items and phrases in <B> tags and joins a phrase's words with
		// "&"; the repeated words do not appear.
		assertEquals("{web[1.00|1.00], <B> - spam[1.00|1.00]</B>, <B>\"top[1.00|1.00] & k[1.00|1.00]\"</B>, query[1.00|1.00]}",
				q.toString());
	}

	@Test
	public void containsGoesByPhraseAndIntoMetaKeywords() {
		Query q = QueryParser.getQuery("\"top k\"");
		// The phrase is built with weights of 0.5 rather than the parsed 1.00, yet containsPhrase
		// still matches it.
		Phrase same = new Phrase();
		same.expand(new Keyword("top", 0.5, 0));
		same.expand(new Keyword("k", 0.5, 0));

		// phrase items are not plain keywords
		assertFalse(q.contains(new Keyword("top", 1, 1)));
		assertTrue(q.containsPhrase(same));

		MetaKeyword meta = new MetaKeyword("car", 1, 0);
		meta.expand(new Keyword("automobile", 1, 0));
		meta.expandAll(same);
		Query outer = new Query();
		outer.expand(meta);
		assertTrue(outer.contains(new Keyword("automobile", 1, 0)));
		// The meta keyword's own word counts as contained, as well as the words it was expanded
		// with.
		assertTrue(outer.contains(new Keyword("car", 1, 0)));
		assertTrue(outer.containsPhrase((Phrase) q.get(0).getProperty()));
		assertFalse(outer.contains(new Keyword("top", 1, 0)));
	}
}
