package topk.filter;

import cern.colt.map.OpenIntObjectHashMap;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Iterator;

import topk.qe.IndexItem;
import topk.qe.IndexList;
import topk.qe.TopkIndexList;

/**
 * Collapses a ranked list to one representative per host key and drops documents that share a
 * duplicate block with an equal or better one.
 */
public class SiteFilter{

	public static String DOCUMENT_INDEX = "gov.documents";
	public static String DUPLICATE_INDEX = "gov.duplicates";

	Connection connection;
	
	public SiteFilter(Connection c){
		this.connection = c;
	}
	
	/**
	 * Keeps just the min-rank document for each host
	 */
	public IndexList filter(IndexList list)  throws Exception{
		// Host keys are compressed by default.
		return filter(list,true);
	}
	
	/**
	 * Keeps just the min-rank document for each host
	 */
	public IndexList filter(IndexList list, boolean compress)  throws Exception{

		//cache of hostnames
		Hashtable hosts = new Hashtable(list.size()*2);
		//cache of block ids
		OpenIntObjectHashMap blocks = new OpenIntObjectHashMap(list.size()*2);
				
		// ps fetches a document's metadata by id, and ps2 maps its url to a duplicate block.
		PreparedStatement ps = connection.prepareStatement(
				new StringBuffer("select govid, url, title, preview from ").
				append(DOCUMENT_INDEX).
				append(" where id = ?").toString());
		
		PreparedStatement ps2 = connection.prepareStatement(
				new StringBuffer("select block from ").
				append(DUPLICATE_INDEX).
				append(" where url = ?").toString());
		
		// The list is rewound, and exactly size() items are then read with getNext.
		list.reset();
		
		System.out.println(new StringBuffer("FILTER: ").append(list.size()));
		
		try {
		for (int i = 0; i < list.size(); i++){
			IndexItem item = list.getNext();
			ps.setLong(1,item.getId());
			ResultSet rs = ps.executeQuery();
			// Items with no row in DOCUMENT_INDEX are dropped without notice.
			if (rs.next()){
				String govId = rs.getString(1);
				// A malformed stored url throws and aborts the whole filter.
				URL url = new URL(rs.getString(2));
				String title = rs.getString(3);
				String preview = rs.getString(4);
				
				rs.close();
								
				// A value of -1 means the url belongs to no duplicate block.
				int block = -1;
				ps2.setString(1,url.toString());				
				rs = ps2.executeQuery();
		
				if (rs.next()){
					block = rs.getInt(1);
				}
				rs.close();

				
				String key = getKey(url, compress);
				
				URLScore urlScore = new URLScore(item.getId(), item.getWorstScore(), govId, url, title, preview);
				URLScore temp = (URLScore)hosts.get(key);
				
				// A shorter or equal path replaces the entry and keeps the larger worst score. A
				// longer path with a higher score keeps the old url with the new score. Otherwise
				// the item is skipped, including the duplicate check. Example: kept "/a/b" at 0.4
				// and new "/a" at 0.3 store "/a" at 0.4.
				if (temp == null){
					//first time
					hosts.put(key,urlScore);
				}else if (temp!= null && 
								urlScore.url.getPath().length() <= temp.url.getPath().length() &&
								urlScore.getWorstScore() >= temp.getWorstScore()
				){
					//new url is better than current representative
					hosts.put(key,urlScore);
				}else if (temp!= null && 
								urlScore.url.getPath().length() <= temp.url.getPath().length() &&
								urlScore.getWorstScore() < temp.getWorstScore()
				){
					//use the bigger worst score to avoid fake cas-ta
					urlScore = new URLScore(urlScore.getId(),temp.getWorstScore(), urlScore.govId, urlScore.url, urlScore.title, urlScore.preview);
					
					//replace current representative
					hosts.put(key,urlScore);
				}else if (temp!= null && 
							urlScore.url.getPath().length() > temp.url.getPath().length() &&
							urlScore.getWorstScore() > temp.getWorstScore()
				){
					//current is better than new url
					//keep current as representative but replace score
					//use the bigger worst score to avoid fake cas-ta	
					urlScore = new URLScore(temp.getId(), urlScore.getWorstScore(), temp.govId, temp.url, temp.title, temp.preview);
					
					//replace current representative
					hosts.put(key,urlScore);
				}else if (temp!= null){
					//fake ca-st with an already scored document
					continue;
				}
				
				//filter out duplicates
				if (block >= 0){
					// blocks holds the first entry seen per block, replaced only by a strictly
					// higher worst score.
					URLScore duplicate = (URLScore)blocks.get(block);
					//there is a duplicate and current is worse
					if (duplicate != null && 
							duplicate.getWorstScore() >= urlScore.getWorstScore()){
						//keep duplicate, and for this key what it held before
						if (temp == null) hosts.remove(key); else hosts.put(key,temp);
						System.out.println(new StringBuffer().
								append(i).
								append(" DUPLICATE:").
								append(urlScore.url).append("[").append(urlScore.govId).append("]").
								append(" & ").
								append(duplicate.url).append("[").append(duplicate.govId).append("]"));
					}else{
						blocks.put(block,urlScore);
					}
				}
			}
		}
		} finally {
			ps.close();
			ps2.close();
		}
		
		//rebuild the Index List without duplicates
		TopkIndexList result = new TopkIndexList ("TOPK", hosts.size());
		
		// Hashtable iteration order is arbitrary, so any ordering of the result comes from
		// replaceMink.
		Iterator it = hosts.values().iterator();		
		while (it.hasNext()){
			URLScore urlScore = (URLScore)it.next();
			result.replaceMink(urlScore);
		}

		return result;
	}
	
	/**
	 * Compress level 2 sites
	 */
	private String getKey(URL url, boolean compress) {
		if (compress){
			return new StringBuffer().append(url.getHost()).
						   append((url.getPath().length()>2 && url.getPath().substring(1).indexOf("/")>0) ?
								   url.getPath().substring(0,url.getPath().substring(1).indexOf("/")+1) : "/" ).toString();
		}else
			return url.toString();
	}

}
