package tellevia.geometry;

/**
 * 座標系変換に関する例外。
 *
 */
public class TransformationException extends Exception {

	/**
	 * シリアルID
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * コンストラクタ
	 * @param errmsg エラーメッセージ
	 */
	public TransformationException(String errmsg) {
		// Checked base exception for transformation failures, such as transform finding no route.
		super(errmsg);
	}


}
