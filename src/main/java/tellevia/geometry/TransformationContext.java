package tellevia.geometry;

import tellevia.util.EqualChecker;
import tellevia.util.LogWriter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 座標系変換のコンテキストを表す。変換の型と最終的な変換先の座標系を保持する。
 *
 */
public class TransformationContext {
	/**
	 * 座標系変換における型を表す
	 *
	 */
	public enum TransformationType {
		/**
		 * 座標系変換を行わない
		 */
		NoConv,
		/**
		 * 座標系変換を必ず行う
		 */
		Conv,
		/**
		 * 変換を行う可能性がある。
		 */
		Selective,
	}
	private TransformationType transformationType;
	private CoordinateSystem targetCoord;

	/**
	 * 座標系変換のパスを求めるとき用の辞書
	 */
	private CoordinateSystemTransformationDictionary coordTransDictionary = null;

	public TransformationContext() {
		this.transformationType = TransformationType.Conv;
		this.targetCoord = null;
	}

	/**
	 * コンストラクタ
	 * @param transformationType 座標系変換における型
	 * @param targetCoord 最終的な変換先の座標系
	 */
	public TransformationContext(TransformationType transformationType, CoordinateSystem targetCoord) {
		this.transformationType = transformationType;
		this.targetCoord = targetCoord;
	}

	/**
	 * 座標系変換における型(Conv, NoConv, Selective)を取得する。
	 */
	public TransformationType getTransformationType() {
		return transformationType;
	}

	/**
	 * 座標系変換における型を設定する。
	 */
	public void setTransformationType(TransformationType type) {
		this.transformationType = type;
	}

	/**
	 * final targetに当たる座標系を取得する。 座標系変換しない場合はnullになる。
	 */
	public CoordinateSystem getTargetCoordinateSystem() {
		return targetCoord;
	}

	/**
	 * 座標系変換のパスを求めるとき用の辞書を設定する。
	 */
	public void setCoordTransDictionary(CoordinateSystemTransformationDictionary dictionary) {
		this.coordTransDictionary  = dictionary;
	}

	/**
	 * 与えられたコンテキストに基づく座標系変換を geom に適用する。
	 * @param geom DrmGeometory
	 * @return 座標系変換された DrmGeometory
	 * @throws TransformationException
	 */
	public DrmGeometry transform(DrmGeometry geom) throws TransformationException {
		// Returns geom unchanged when there is no target, or when both SRS names match. The
		// transformation type is not consulted here.
		if(targetCoord == null){
			return geom;
		} else {
			if(EqualChecker.equals(targetCoord.getSrsName(), geom.getSrsName())){
				return geom;
			}
		}

		// 変換するパスの探索
		List<CoordinateSystemTransformation> transPath;
		// The source system is built from the geometry's SRS name alone. The dictionary must have
		// been set with setCoordTransDictionary before this call.
		transPath  = search(coordTransDictionary, new CoordinateSystem(geom.getSrsName()), targetCoord);

		// search returns null when no route exists. It never returns an empty list, because every
		// success adds at least one step.
		if(transPath==null){ throw new TransformationException("no route to transform"); }
		// 変換処理
		for(CoordinateSystemTransformation trans:transPath){
			// Steps are applied in path order, and each result becomes the input of the next step.
			// Most transform methods return a geometry without srsName, so the step's target
			// name is set here.
			geom = geom.transform(trans);
			geom.setSrsName(trans.getTargetCS().getSrsName());
		}

		return geom;
	}

	/**
	 * 再帰的にsourceから変換できる座標系を探索する。
	 *
	 * @param dictionary 座標系の変換情報を保持する辞書
	 * @param sourceCS [in] 変換元の座標系
	 * @param targetCS [in] 最終的な変換先
	 * @return List<CoordinateSystemTransformation> 成功時 変換の経路 失敗時 null
	 */
	public static List<CoordinateSystemTransformation> search(
			CoordinateSystemTransformationDictionary dictionary,
			CoordinateSystem sourceCS,
			CoordinateSystem targetCS
			){

		// Callers must not pass equal systems. The assert is only checked when assertions are
		// enabled.
		assert(!sourceCS.equals(targetCS));
		LogWriter.qwrite("DEBUG", "Entering search, [", sourceCS.getSrsName(), "] to [", targetCS.getSrsName(), "]");

		List<CoordinateSystemTransformation> ret = new LinkedList<CoordinateSystemTransformation>();

		// 直結している変換を探す
		CoordinateSystemTransformation trans = dictionary.get(sourceCS, targetCS);
		if(trans!=null){
			LogWriter.qwrite("DEBUG", "route found!!");
			ret.add(trans);
			return ret;
		}

		// 現在参照している座標系の候補を取得する
		Map<CoordinateSystem, CoordinateSystemTransformation> nextCandicates = dictionary.getTransFrom(sourceCS);

		// sourceCSからの候補が無い
		if(nextCandicates==null){
			LogWriter.qwrite("DEBUG", "no candidates!!");
			return null;
		}

		// 見つかった経路に対して再帰的に探索
		for(Map.Entry<CoordinateSystem, CoordinateSystemTransformation> c : nextCandicates.entrySet()){
			// 次の座標系の候補
			CoordinateSystem nextTarget = c.getKey();
			// 候補にたどり着くための変換
			CoordinateSystemTransformation tr = c.getValue();

			// 循環を防ぐため、再帰に使われた情報を削る
			CoordinateSystemTransformationDictionary dic = dictionary.clone();
			// Each branch searches its own clone minus the edge just taken, so sibling branches
			// still see the full dictionary. The first path found is returned, not the shortest.
			// Example: A->B then B->C yields [A->B, B->C].
			dic.remove(tr);

			List<CoordinateSystemTransformation> path = search(dic, nextTarget, targetCS);
			if(path!=null){
				// 見つかった経路に追加して帰る
				LogWriter.qwrite("DEBUG", "path found!!");
				ret.add(tr);
				ret.addAll(path);
				return ret;
			}
		}
		// 該当する経路が見つからなかった。
		LogWriter.qwrite("DEBUG", "path not found!!");
		return null;
	}

}
