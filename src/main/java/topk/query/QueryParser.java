package topk.query;

public class QueryParser {
	
	protected QueryParser() {
	}
	
	/**
	 * Always returns an empty query; the input string is ignored.
	 */
	public static Query getQuery(String queryString) {
		Query query = new Query();
		
		return query;
	}
}
