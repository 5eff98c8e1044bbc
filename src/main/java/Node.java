/**
 * Doubly linked list entry; link splices it after a given node, newNode makes siblings.
 */
public abstract class Node {
	private static int count = 0;
	public Node prev;
	public Node next;

	public final void link(Node before) {
		prev = before;
		next = before.next;
		before.next.prev = this;
		before.next = this;
	}

	public abstract Node newNode();

	public Node() {
		count++;
	}
}
