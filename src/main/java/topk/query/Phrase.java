package topk.query;

/**
 * A phrase: the query of its keywords in order. Every item it takes carries the phrase as its
 * property, which is how a query tells phrase items from plain ones.
 */
public class Phrase extends Query {
	
	/**
	 * Appends the item and marks it as belonging to this phrase.
	 */
	public void expand(QueryItem item) {
		// The property is set before appending, so the item already carries the phrase when the
		// query takes it.
		item.setProperty(this);
		super.expand(item);
	}
	
	/**
	 * The phrase's terms joined by single spaces.
	 */
	public String getString() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				s.append(" ");
			}
			// Joins the raw item values, in the order they were expanded.
			s.append(get(i).getValue());
		}
		return s.toString();
	}
}
