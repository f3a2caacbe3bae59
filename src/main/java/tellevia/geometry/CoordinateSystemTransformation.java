/*
 * Abstract base for a transformation between two coordinate systems. It keeps the identifier, the
 * source and target systems, their dimensions and an error description, all fixed once by the
 * constructor. Subclasses supply the method name, the string encoding of the parameters and the
 * per-point transform, which the geometry classes call for each point.
 */
package tellevia.geometry;

/**
 * 座標系変換の基底クラス。変換元・変換先の座標系と次元を保持する。
 */
public abstract class CoordinateSystemTransformation {
	private String identifier;
	private CoordinateSystem sourceCS;
	private CoordinateSystem targetCS;
	private long sourceDimension;
	private long targetDimension;
	private String transErrorDescription;

	public CoordinateSystemTransformation(String identifier, CoordinateSystem sourceCS,
		CoordinateSystem targetCS, long sourceDimension, long targetDimension,
		String transErrorDescription) {
		this.identifier = identifier;
		this.sourceCS = sourceCS;
		this.targetCS = targetCS;
		this.sourceDimension = sourceDimension;
		this.targetDimension = targetDimension;
		this.transErrorDescription = transErrorDescription;
	}

	public String getIdentifier() {
		return identifier;
	}

	public CoordinateSystem getSourceCS() {
		return sourceCS;
	}

	public CoordinateSystem getTargetCS() {
		return targetCS;
	}

	public long getSourceDimension() {
		return sourceDimension;
	}

	public long getTargetDimension() {
		return targetDimension;
	}

	public String getTransformErrorDescription() {
		return transErrorDescription;
	}

	/**
	 * The method name stored with the transformation, e.g. "AffineTransformation".
	 */
	public abstract String getTransformName();

	/**
	 * The parameters as one string, as stored in the database.
	 */
	public abstract String encode();

	/**
	 * Maps one point into the target system; DrmPoint.transform and DrmLineString.transformPoints
	 * call it once for each point.
	 */
	public abstract DrmPoint transform(DrmPoint point) throws TransformationException;
}
