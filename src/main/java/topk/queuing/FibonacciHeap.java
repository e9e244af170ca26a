package topk.queuing;

/**
 * Fibonacci heap, a min-heap on double keys.
 * 
 * Roots are kept in a circular doubly linked list; insert only adds a root,
 * removeMin consolidates the roots so that no two have the same degree, and
 * a node deleted from the inside of a tree is cut from its parent, with a
 * cascading cut of marked ancestors.
 * 
 */

public class FibonacciHeap {
	
	/**
	 * Root with the smallest key, null when the heap is empty.
	 */
	private Node min;
	
	/**
	 * Number of nodes in the heap.
	 */
	private int size;
	
	public FibonacciHeap() {
		min = null;
		size = 0;
	}
	
	
	/**
	 * Inserts a node as a new root.
	 * @param node the node, not held by any heap
	 * @param key the key of the node
	 */
	public void insert(Node node, double key) {
		node.key = key;
		node.parent = null;
		node.child = null;
		node.degree = 0;
		node.mark = false;
		// Links are reset so that a node taken from an earlier heap brings no stale neighbours or
		// children.
		node.left = node;
		node.right = node;
		
		addRoot(node);
		size++;
	}
	
	
	/**
	 * @return the node with the smallest key, null when the heap is empty
	 */
	public Node min() {
		return min;
	}
	
	
	/**
	 * Removes the node with the smallest key.
	 * @return the removed node, null when the heap is empty
	 */
	public Node removeMin() {
		Node z = min;
		if(z == null)
			return null;
		
		// the children of the minimum become roots
		Node child = z.child;
		// Each child is unlinked from its siblings before addRoot, because addRoot links a single
		// node.
		if(child != null) {
			Node c = child;
			do {
				Node next = c.right;
				c.parent = null;
				c.mark = false;
				c.left = c;
				c.right = c;
				addRoot(c);
				c = next;
			} while(c != child);
			// The removed node leaves with no children, so it can be inserted again.
			z.child = null;
			z.degree = 0;
		}
		
		// unlink the minimum from the root list
		if(z.right == z) {
			min = null;
		} else {
			z.left.right = z.right;
			z.right.left = z.left;
			// This is only a start point for consolidate, which sets the real minimum.
			min = z.right;
			consolidate();
		}
		z.left = z;
		z.right = z;
		size--;
		
		return z;
	}
	
	
	/**
	 * Deletes a node held by this heap: its key is decreased to minus infinity
	 * and the minimum is removed.
	 * @param node the node to delete
	 */
	public void delete(Node node) {
		// With a key of minus infinity the node is below every other key, so it can be made the
		// minimum directly.
		node.key = Double.NEGATIVE_INFINITY;
		Node p = node.parent;
		// A root needs no cut; a node inside a tree must become a root before removeMin can take
		// it.
		if(p != null) {
			cut(node, p);
			cascadingCut(p);
		}
		min = node;
		removeMin();
	}
	
	
	/**
	 * @return the number of nodes in the heap
	 */
	public int size() {
		return size;
	}
	
	
	/**
	 * Adds a single node to the root list and updates the minimum.
	 */
	private void addRoot(Node node) {
		if(min == null) {
			node.left = node;
			node.right = node;
			min = node;
		} else {
			node.right = min.right;
			node.left = min;
			min.right.left = node;
			min.right = node;
			if(node.key < min.key)
				min = node;
		}
	}
	
	
	/**
	 * Links roots of equal degree until all root degrees differ, then finds
	 * the new minimum.
	 */
	private void consolidate() {
		// degrees are bounded by log_phi(size) < 1.45 log2(size) + 2
		Node[] degrees = new Node[46];
		
		// collect the roots first, since linking changes the root list
		int roots = 0;
		// After the counting loop w is back at min, so the list below starts at min.
		Node w = min;
		do {
			roots++;
			w = w.right;
		} while(w != min);
		Node[] list = new Node[roots];
		for(int i = 0; i < roots; i++) {
			list[i] = w;
			w = w.right;
		}
		
		for(int i = 0; i < roots; i++) {
			Node x = list[i];
			int d = x.degree;
			while(degrees[d] != null) {
				Node y = degrees[d];
				// The smaller key stays the parent; on equal keys x stays the parent.
				if(y.key < x.key) {
					Node t = x;
					x = y;
					y = t;
				}
				link(y, x);
				degrees[d] = null;
				d++;
			}
			degrees[d] = x;
		}
		
		// rebuild the root list from the degree table
		min = null;
		for(int d = 0; d < degrees.length; d++) {
			if(degrees[d] != null) {
				degrees[d].left = degrees[d];
				degrees[d].right = degrees[d];
				addRoot(degrees[d]);
			}
		}
	}
	
	
	/**
	 * Makes root y a child of root x.
	 */
	private void link(Node y, Node x) {
		y.left.right = y.right;
		y.right.left = y.left;
		
		y.parent = x;
		if(x.child == null) {
			x.child = y;
			y.left = y;
			y.right = y;
		} else {
			y.right = x.child.right;
			y.left = x.child;
			x.child.right.left = y;
			x.child.right = y;
		}
		x.degree++;
		// A node that becomes a child starts unmarked, since it has lost no children yet.
		y.mark = false;
	}
	
	
	/**
	 * Moves x from the children of y to the root list.
	 */
	private void cut(Node x, Node y) {
		// X was the only child.
		if(x.right == x) {
			y.child = null;
		} else {
			x.left.right = x.right;
			x.right.left = x.left;
			// The parent's child pointer must not stay on the node being cut.
			if(y.child == x)
				y.child = x.right;
		}
		y.degree--;
		
		x.parent = null;
		x.mark = false;
		x.left = x;
		x.right = x;
		addRoot(x);
	}
	
	
	/**
	 * Cuts marked ancestors up to the first unmarked one, which gets marked.
	 */
	private void cascadingCut(Node y) {
		Node z = y.parent;
		while(z != null) {
			// A node's first lost child only marks it; a second loss cuts it as well.
			if(!y.mark) {
				y.mark = true;
				return;
			}
			cut(y, z);
			y = z;
			z = y.parent;
		}
	}
	
	
	
	/**
	 * A heap node; subclasses carry the payload.
	 */
	public static class Node {
		double key;
		Node parent, child, left, right;
		int degree;
		boolean mark;
		
		public Node(double key) {
			this.key = key;
			// A new node is a one-node circular list, as addRoot and link expect.
			left = this;
			right = this;
		}
	}
	
}
