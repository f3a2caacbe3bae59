package tellevia.geometry;

import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.GeometryFactory;

/**
 * JTSのGeometryFactoryに座標列を扱う補助メソッドを加えたもの。
 */
public class OgcGeometryFactory extends GeometryFactory {
	private static final long serialVersionUID = 0L;

	public OgcGeometryFactory() {
		// Uses the JTS defaults, a floating precision model and SRID 0.
		super();
	}

	/**
	 * A new sequence of size coordinates, each 2D or 3D.
	 */
	public CoordinateSequence newCoords(int size, int dimension) {
		// Both genCoords and DrmPoint build their sequences here, so all geometries share this
		// factory's sequence type.
		return getCoordinateSequenceFactory().create(size, dimension);
	}

	/**
	 * Writes only x and y; in a 3D sequence the z at idx keeps whatever it held.
	 */
	public static void setCoordinate2D(CoordinateSequence coords, int idx, double x, double y) {
		coords.setOrdinate(idx, CoordinateSequence.X, x);
		coords.setOrdinate(idx, CoordinateSequence.Y, y);
	}

	/**
	 * The z is dropped when the sequence was created 2D.
	 */
	public static void setCoordinate3D(CoordinateSequence coords, int idx, double x, double y, double z) {
		setCoordinate2D(coords, idx, x, y);
		if(coords.getDimension() >= 3) {
			coords.setOrdinate(idx, CoordinateSequence.Z, z);
		}
	}
}
