package topk.scoring;

import cern.colt.map.OpenLongObjectHashMap;

/**
 * General static document score.
 * 
 * Look-up scores for documents based on that main-memory hash-map.
 * 
 */

public class DocumentScore implements ScoreFunction {
	
	private OpenLongObjectHashMap scores;
	
	public DocumentScore() {
		scores = new OpenLongObjectHashMap();
	}
	
	public synchronized double evaluate(long id) {
		return 1;
	}
	
	public double get(long id) {
		Double d;
		// -1 marks an id with no stored score, so stored scores are taken to be above -1.
		return (d = (Double)scores.get(id)) != null ? d.doubleValue() : -1;
	}
	
	public void put(long id, double d) {
		scores.put(id, new Double(d));
	}
	
	public void close() throws Exception {
		
	}

}
