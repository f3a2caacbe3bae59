package tellevia.util;

/**
 * An immutable pair compared by value, so it can serve as a map key.
 */
public class Pair<A, B> {
	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		// Null components are equal only to null.
		return EqualChecker.equals(first, p.first) && EqualChecker.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		// Equal pairs hash alike, because null hashes to 0. A component that changes after
		// insertion changes the key.
		return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
	}
}
