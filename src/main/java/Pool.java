/**
 * Keeps spare nodes in a circular list behind sentinel head, starting with ten; take unlinks
 * head's successor, first adding count more when empty.
 */
public final class Pool {
	Node head;
	int count;

	public Pool(Node node, int size) {
		head = node;
		node.prev = head;
		node.next = head;
		for (int i = 0; i < 10; i++) {
			node.newNode().link(head);
		}
		count = 10;
	}

	public final Node take() {
		if (head.equals(head.next)) {
			for (int i = 0; i < count; i++) {
				head.newNode().link(head);
			}
		}
		Node first = head.next;
		first.prev.next = first.next;
		first.next.prev = first.prev;
		return first;
	}
}
