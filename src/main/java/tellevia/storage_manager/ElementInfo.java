package tellevia.storage_manager;

/**
 * What a schema says about a registered element beyond its type.
 */
public class ElementInfo {
	/**
	 * Set only by the constructor and never changed, since there is no setter.
	 */
	private boolean indexed;

	/**
	 * @param indexed whether the element carries misp:indexed="true"
	 */
	public ElementInfo(boolean indexed) {
		this.indexed = indexed;
	}

	public boolean isIndexed() {
		return indexed;
	}
}
