/*
 * Keyword that carries its own Query of expansion items. Its list methods all delegate to that
 * query, and toString shows the keyword marked with "~" followed by the nested query in brackets.
 */
package topk.query;

public class MetaKeyword extends Keyword {
	
	private Query query;
	
	public MetaKeyword(String value, Query query, double alpha, double beta) {
		super(value, alpha, beta);
		this.query = query;
	}
	
	public MetaKeyword(String value, double alpha, double beta) {
		super(value, alpha, beta);
		// Starts with an empty expansion, so size is 0 until items are expanded.
		this.query = new Query();
	}
	
	public void setQuery(Query query) {
		this.query = query;
	}
	
	public Query getQuery() {
		return query;
	}
	
	public void drop(QueryItem item) {
		query.drop(item);
	}
	
	public void drop(int i) {
		query.drop(i);
	}
	
	public void expand(QueryItem item) {
		query.expand(item);
	}
	
	public void expandAll(Query query) {
		this.query.expandAll(query);
	}
	
	public QueryItem get(int i) {
		return query.get(i);
	}
	
	public int size() {
		return query.size();
	}
	
	public boolean contains(QueryItem item) {
		return query.contains(item);
	}
	
	public boolean containsPhrase(Phrase phrase) {
		return query.containsPhrase(phrase);
	}
	
	public String toString() {
		return "~" + super.toString() + "[" + query.toString() + "]";
	}
}
