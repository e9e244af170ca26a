package topk.query;

import java.util.StringTokenizer;

public class QueryParser {
	
	protected QueryParser() {
	}
	
	/**
	 * Builds a query from a string: each word a keyword with alpha 1.0 and beta 1.0, a word with a
	 * leading "-" a negative keyword, the words between double quotes one phrase. A word or phrase
	 * already in the query is not added again.
	 */
	public static Query getQuery(String queryString) {
		Query query = new Query();
		Phrase phrase = null;
		
		StringTokenizer st = new StringTokenizer(queryString, " \t\r\n\"", true);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals("\"")) {
				if (phrase == null) {
					phrase = new Phrase();
				}
				else {
					addPhrase(query, phrase);
					phrase = null;
				}
			}
			else if (token.trim().length() == 0) {
				continue;
			}
			else if (phrase != null) {
				phrase.expand(new Keyword(token, 1.0, 1.0));
			}
			else {
				boolean negative = token.startsWith("-") && token.length() > 1;
				Keyword k = new Keyword(negative ? token.substring(1) : token, 1.0, 1.0, negative);
				if (!query.contains(k)) {
					query.expand(k);
				}
			}
		}
		// an unclosed quote ends the phrase at the end of the string
		if (phrase != null) {
			addPhrase(query, phrase);
		}
		
		return query;
	}
	
	private static void addPhrase(Query query, Phrase phrase) {
		if (phrase.size() > 0 && !query.containsPhrase(phrase)) {
			query.expandAll(phrase);
		}
	}
}
