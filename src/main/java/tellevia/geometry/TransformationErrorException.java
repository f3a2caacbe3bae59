package tellevia.geometry;

/**
 * 入力のミスによる例外。
 *
 */
public class TransformationErrorException extends TransformationException {

	/**
	 * シリアルID
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * コンストラクタ
	 * @param errmsg エラーメッセージ
	 */
	public TransformationErrorException(String errmsg) {
		// Signals an input mistake; handlers catching TransformationException also catch this.
		super(errmsg);
	}


}
