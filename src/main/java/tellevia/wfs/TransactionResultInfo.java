package tellevia.wfs;

/**
 * The counts of one Transaction. A count below zero means no action of that kind occurred.
 */
public class TransactionResultInfo {
	/**
	 * Each handler raises its count from -1 to 0 on its first action.
	 */
	public int countInsert = -1;
	public int countUpdate = -1;
	public int countDelete = -1;
}
