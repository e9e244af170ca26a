/*
 * Holds one TREC topic: its id, its title, description and narrative text, and the Query built
 * from them.
 */
package topk.benchmark;

import topk.query.Query;

public class TREC_Query {
	public String id;
	
	public String title;
	public String description;
	public String narrative;
	public Query query;
	
	public TREC_Query(String id, String title, String description, String narrative, Query query){
		this.id = id;
		this.title = title;
		this.description = description;
		this.narrative = narrative;
		this.query = query;
	}
}
