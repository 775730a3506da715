package unnamed;

/**
 * Orders entries by their string form in reverse order
 */
final class ReverseStringOrder implements Ordering {

	public final int compare(Object o1, Object o2) {
		String a, b;
		a = o1.toString();
		b = o2.toString();
		// Swapping the operands reverses the order, so "b" comes before "a".
		return b.compareTo(a);
	}
}
