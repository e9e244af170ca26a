/*
 * Keeps query items in insertion order, with duplicates allowed, and answers membership by value
 * or by phrase, looking inside the expansions of meta keywords.
 */
package topk.query;

import java.util.ArrayList;

public class Query {
	
	private ArrayList items;
	
	public Query() {
		items = new ArrayList();
	}
	
	public void drop(QueryItem item) {
		// Removes the first element equal to item; drop(int) instead removes by position.
		items.remove(item);
	}
	
	public void drop(int i) {
		items.remove(i);
	}
	
	public void expand(QueryItem item) {
		items.add(item);
	}
	
	public void expandAll(Query query) {
		for (int i = 0; i < query.size(); i++) {
			expand(query.get(i));
		}
	}
	
	public QueryItem get(int i) {
		return (QueryItem) items.get(i);
	}
	
	public int size() {
		return items.size();
	}
	
	public boolean contains(QueryItem item) {
		for (int i = 0; i < size(); i++) {
			// Phrase members are skipped, so only standalone keywords match, compared by their
			// value strings.
			if (!(get(i).getProperty() instanceof Phrase)) {
				if (get(i) instanceof MetaKeyword) {
					if (((MetaKeyword) get(i)).contains(item)) {
						return true;
					}
				}
				if (item.getValue().equals(get(i).getValue())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean containsPhrase(Phrase phrase) {
		for (int i = 0; i < size(); i++) {
			if (get(i) instanceof MetaKeyword) {
				if (((MetaKeyword) get(i)).containsPhrase(phrase)) {
					return true;
				}
			}
			if (get(i).getProperty() instanceof Phrase) {
				// Phrases count as equal when their getString results match.
				if (phrase.getString().equals(((Phrase) get(i).getProperty()).getString())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public String toString() {
		StringBuffer s = new StringBuffer();
		
		s.append("{");
		
		Phrase p = null;
		
		for (int i = 0; i < size(); i++) {
			// Example: items a, phrase member b, phrase member c and d render as {a, <B>"b &
			// c"</B>, d}, with each item shown in its own toString form.
			if (get(i).getProperty() instanceof Phrase && p == null) {
				s.append("<B>\"");
				p = (Phrase) get(i).getProperty();
			}
			
			if (get(i).isNegative()) {
				s.append("<B> - ");
			}
			
			s.append(get(i).toString());
			
			if (get(i).isNegative()) {
				s.append("</B>");
			}
			
			if (p != null) {
				// Members of one phrase share the identical property object, so a change of that
				// object closes the group.
				if (i + 1 == size() || !(get(i + 1).getProperty() instanceof Phrase) || get(i + 1).getProperty() != p) {
					s.append("\"</B>");
					p = null;
				}
			}
				
			if (i < size() - 1 && p == null) {
				s.append(", ");
			}
			else if (i < size() - 1 && p != null) {
				s.append(" & ");
			}
			else if (p != null) {
				s.append("</B>");
				p = null;
			}
		}
		
		s.append("}");
		
		return s.toString();
	}
}
