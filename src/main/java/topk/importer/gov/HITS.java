/*
 * Ranks the pages of a cross-host link graph with HITS and PageRank and stores the scores. The
 * constructor runs every step in a fixed order. First, read loads edges from the database into the
 * nodes map and links each Node to its successors and predecessors. Next, filter keeps only nodes
 * with outgoing links and sets start scores. Then 12 rounds of mtAuth followed by mtHub and 36
 * rounds of mtPageRank update the scores in place. Finally, store writes one ranks_hitspr row per
 * kept node. The nodes map and the Node lists are the state all steps share, and dump and readFile
 * handle a file copy of the same edge list.
 */
package topk.importer.gov;

import cern.colt.map.OpenLongObjectHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import topk.db.ConnectionManager;

public class HITS {

	/**
	 * One page of the graph; successors and predecessors hold direct Node references, so a node
	 * dropped from the map by filter still sits in those lists with its last scores.
	 */
	class Node {
		public long id;
		public double hubRank;
		public double authRank;
		public double pageRank;
		public double tempPageRank;
		
		public ArrayList predecessors;
		public ArrayList successors;
		
		public Node(long id) {
			this.id = id;
			hubRank = 0.0;
			authRank = 0.0;
			pageRank = 0.0;
			predecessors = new ArrayList();
			successors = new ArrayList();
		}
	}
	
	private Connection connection;
	private OpenLongObjectHashMap nodes; 
	private double d = 0.85; // damping factor for pagerank
	
	public HITS() throws Exception {
		
		nodes = new OpenLongObjectHashMap(100000000);
		
		
		/* Read graph from db: */
		
		// get connection to db
		
		connection = new ConnectionManager("tb2","PASSWORD","db.example","oracle10").getConnection();
		// The graph is read while this first connection is open; it is closed before the in-memory
		// rounds, and a new one is opened only for store.
		read();
		connection.close();

		/* Filter graph: */
		
		filter();
		
		
		/* compute HITS-rankings: */

		for (int i=0; i<12; i++) {
			System.out.print("HITS["+i+"] .. ");
			
			/* Run HITS algorithm: */
			
			mtAuth();
			// Hubs are computed after authorities in each round, so they sum the authority scores
			// of that same round.
			mtHub();
		}
		System.out.println("!");
		
			
		/* compute PageRank: */
			
		for (int i=0; i<36; i++) {
			System.out.print("PAGERANK["+i+"] .. ");
			
			mtPageRank();
		}
		System.out.println("!");
		
		/* store values */
		
		connection = new ConnectionManager("tb2","PASSWORD","db.example","oracle10").getConnection();
		store();
		connection.close();							
	}
	
	/* Filter graph for all nodes which have successors */
	
	private void filter() {

		// Keeps only nodes with at least one successor. Any predecessor of a kept node has a
		// successor by definition, so it is kept too; successors may be dropped nodes, whose
		// authRank stays at its constructor value 0.
		OpenLongObjectHashMap temp = new OpenLongObjectHashMap(nodes.size());
		
		Object[] aNodes = nodes.values().elements();
		
		System.out.print("FILTER GRAPH .. ");
		
		for (int i=0; i<aNodes.length; i++) {
			
			Node node = (Node) aNodes[i];
			
			if (node.successors.size() > 0) 
			    temp.put(node.id, node);
		}
		
		System.out.println(temp.size()+" NODES WITH SUCCESSORS!");
		
		nodes = temp;
		temp = null;
		
		System.out.print("INIT GRAPH ..");
		
		aNodes = nodes.values().elements();
		
		for (int i=0; i<aNodes.length; i++) {
			
			Node node = (Node) aNodes[i];
		
			// Start values are authority 0, hub 1 and PageRank (1-d)+d/n; with n = 4 that is 0.15
			// + 0.2125 = 0.3625.
			node.authRank = 0;
			node.hubRank = 1;
			node.pageRank = (1 - d) + d / (double)nodes.size();
			
		}
		
		System.out.println("!");
		
	}
	
	/* Authority computation. */
	
	private void mtAuth() {
		// Each kept node's authority is the sum of its predecessors' hub scores from the previous
		// round (the initial 1s in round 0), and authall collects their squares for the
		// normalisation below.
		double authall = 0;			

		Object[] aNodes = nodes.values().elements();
		
		for (int i=0; i<aNodes.length; i++) {
			Node node = (Node) aNodes[i];
			
			node.authRank = 0;
			
			for (int j=0; j<node.predecessors.size(); j++)
				node.authRank += ((Node)node.predecessors.get(j)).hubRank;
			
			authall += Math.pow(node.authRank, 2);
		}
		
		System.out.println(authall);
		
		for (int i=0; i<aNodes.length; i++) {
			Node node = (Node) aNodes[i];
			// Each score is divided by the L2 norm, the square root of the sum of squares, so the
			// squares of the new authorities sum to 1; raw scores 3 and 4 become 0.6 and 0.8.
			node.authRank = node.authRank / Math.sqrt(authall);
		}
	}

	/* Hub computation. */
	
	private void mtHub() {
		// A node's hub score sums the current authority of each successor; successors removed by
		// filter add 0 because mtAuth never visits them.
		double huball = 0;
		
		Object[] aNodes = nodes.values().elements();
		
		for (int i=0; i<aNodes.length; i++) {
			Node node = (Node) aNodes[i];
			
			node.hubRank = 0;

			for (int j=0; j<node.successors.size(); j++)
				node.hubRank += ((Node)node.successors.get(j)).authRank;
			huball += Math.pow(node.hubRank, 2);
		}
		
		for (int i=0; i<aNodes.length; i++) {
			Node node = (Node) aNodes[i];
			// The same L2 normalisation as for authorities, so the squared hub scores sum to 1.
			node.hubRank = node.hubRank / Math.sqrt(huball);
		}						
	}
	
	/* PageRank computation. */
	
	private void mtPageRank() {
		
		// All outgoing shares are computed first from the previous round's ranks, so updating
		// nodes one by one cannot mix old and new values within a round.
		Object[] aNodes = nodes.values().elements();
		
		double pageall = 0;
		
		for (int i=0; i<aNodes.length; i++) {
			
			Node node = (Node) aNodes[i];
			
			// Division is by the outdegree, which filter guarantees is at least 1.
			node.tempPageRank = (node.pageRank / (double)node.successors.size());
		}		

		for (int i=0; i<aNodes.length; i++) {
			
			Node node = (Node) aNodes[i];
			
			// The new rank is (1-d) plus d times the incoming shares; a node whose two
			// predecessors each hold 0.5 and have two successors gets 0.15 + 0.85 * (0.25 + 0.25)
			// = 0.575. Ranks are not rescaled afterwards; pageall only reports their total.
			node.pageRank = (1-d);
	
			for (int j=0; j<node.predecessors.size(); j++) {
				Node nodeP = (Node) node.predecessors.get(j);
				node.pageRank += (d*nodeP.tempPageRank);
				
			}			
			pageall += node.pageRank;
		}
		
		System.out.println(pageall);
	}

    /* Write the link graph to a file. */
    
	private void dump() throws Exception {
		
		// Writes the cross-host edges from the same query that read uses into links.db, one "docID
		// linkID" line per edge, printing progress every million rows.
		Statement stmt = connection.createStatement();
		ResultSet rset = stmt.executeQuery("select distinct l.docID, l.linkID from links l, documents d where l.docID = d.id and l.host != d.host and l.linkID is not null");
		
		FileWriter writer = new FileWriter("links.db");

		
		int c = 0;
		
		while (rset.next()) {
			long docID = rset.getLong(1);
			long linkID = rset.getLong(2);
			
			writer.write(String.valueOf(docID) +" "+ String.valueOf(linkID) +"\n");
			
			c++;
			
			if ((c%1000000) == 0)
				System.out.print(c +" .. ");
		}
		
		writer.flush();
		writer.close();
		
		stmt.close();
		rset.close();
			
		System.out.println(c+" LINKS!");
		
	}

    /* Read a stored subgraph. */
    
	private void readFile() throws Exception {
		
		String line;
		
		// Builds the graph from links.db in the same way read builds it from the database; each
		// line must hold two whitespace-separated numbers, or tokenising or parsing throws.
		BufferedReader reader = new BufferedReader(new FileReader("links.db"));
		
		StringTokenizer tokenizer;

		Node docNode, linkNode;
		
		long docID, linkID;
		
		int c = 0;
		
		while ((line = reader.readLine())!=null) {
			
			tokenizer = new StringTokenizer(line);
		
			docID = Long.parseLong(tokenizer.nextToken());
			linkID = Long.parseLong(tokenizer.nextToken());

			docNode = (Node) nodes.get(docID);
			if (docNode == null) {
				docNode = new Node(docID);
				nodes.put(docID, docNode);
			}
			
			linkNode = (Node) nodes.get(linkID);
			if (linkNode == null) {
				linkNode = new Node(linkID);
				nodes.put(linkID, linkNode);
			}
			
			docNode.successors.add(linkNode);
			
			c++;
			
			if ((c%100000) == 0)
				System.out.print(c +" .. ");
		}
		
		System.out.println(c+" LINKS!");
		
		reader.close();
		

		/* create graph */
		
		System.out.print("CREATE GRAPH .. ");
		
		Node node;
				
		Object[] aNodes = nodes.values().elements();
		
		for (int i=0; i<aNodes.length; i++) {
			
			node = (Node) aNodes[i];
			
			Iterator it = node.successors.iterator();
			while (it.hasNext()) {
				linkNode = (Node) it.next();
				linkNode.predecessors.add(aNodes[i]);
			}
		}
		
		System.out.println("!");
		
	}		


	/* Read a subgraph of the WEBGRAPH. */
	
	private void read() throws Exception {
		
		Statement stmt = connection.createStatement();
		// Only links whose source is a known document, whose host differs from that document's
		// host and whose target id is set are used; distinct removes repeated edges.
		ResultSet rset = stmt.executeQuery("select distinct l.docID, l.linkID from links l, documents d where l.docID = d.id and l.host != d.host and l.linkID is not null");
		
		Node docNode, linkNode;
		
		long docID, linkID;
		
		int c = 0;
		
		while (rset.next()) {
			
			docID = rset.getLong(1);
			linkID = rset.getLong(2);

			// Nodes are created on first sight of either end, so link targets without outgoing
			// links get entries until filter removes them.
			docNode = (Node) nodes.get(docID);
			if (docNode == null) {
				docNode = new Node(docID);
				nodes.put(docID, docNode);
			}
			
			linkNode = (Node) nodes.get(linkID);
			if (linkNode == null) {
				linkNode = new Node(linkID);
				nodes.put(linkID, linkNode);
			}
			
			docNode.successors.add(linkNode);
			
			c++;
			
			if ((c%100000) == 0)
				System.out.print(c +" .. ");
		}
		
		System.out.println(c+" LINKS!");
		
		stmt.close();
		rset.close();	
		
		/* create graph */
		
		System.out.print("CREATE GRAPH .. ");
		
		Node node;
				
		Object[] aNodes = nodes.values().elements();
		
		// Predecessor lists are filled in a second pass, after every edge is known, by reversing
		// each successor list.
		for (int i=0; i<aNodes.length; i++) {
			
			node = (Node) aNodes[i];
			
			Iterator it = node.successors.iterator();
			while (it.hasNext()) {
				linkNode = (Node) it.next();
				linkNode.predecessors.add(aNodes[i]);
			}
		}
		
		System.out.println("!");
		
	}
	
	/* Store values in database. */
	
	private void store() throws Exception {
		
        PreparedStatement pstmt = connection.prepareStatement("insert into ranks_hitspr "+
                "(id, authority, hub, pagerank) values (?,?,?,?)");
		
		int i = 0;
		
		
		// Scores at or below 1e-24 are written as 0.
		double min = Math.pow(10,-24);
		
		Object[] elements = nodes.values().elements();
		for (i=0; i<elements.length; i++) {
			Node node = (Node) elements[i];
			
			pstmt.setLong(1,node.id);
			pstmt.setDouble(2, node.authRank > min ? node.authRank : 0);
			pstmt.setDouble(3, node.hubRank > min ? node.hubRank : 0);
			pstmt.setDouble(4, node.pageRank > min ? node.pageRank : 0);
			pstmt.addBatch();						
			
			// The batch is executed whenever i is a multiple of 10000, including i = 0, so the
			// first row goes out alone; everything is committed once at the end.
			if (i%10000 == 0) {
				pstmt.executeBatch();
				System.out.print(i+" .. ");
			}
		}
		// The loop leaves i at elements.length, so this prints the number of stored nodes.
		System.out.println(i+" LINKS!");
		
		pstmt.executeBatch();
		pstmt.close();
		
		connection.commit();
		
		
	}
	
	public static void main (String[] args) throws Exception {
		
		new HITS();		
	}
}
