package tellevia.auth;

/**
 * An account, equal to any other account of the same name; the name may be null.
 */
public class Account {
	private final String name;

	public Account(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Account && tellevia.util.EqualChecker.equals(name, ((Account) o).name);
	}

	@Override
	public int hashCode() {
		// Null names hash to 0, so two null-named accounts, which are equal, also share a hash.
		return name == null ? 0 : name.hashCode();
	}
}
