/*
 * A point of two or three coordinates. The constructor chosen fixes the dimension, and genGeometry
 * writes the coordinates into a one-element JTS sequence of that same dimension.
 */
package tellevia.geometry;

import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.Point;

/**
 * 2次元または3次元の点。
 */
public class DrmPoint extends DrmGeometry {
	private double x;
	private double y;
	/**
	 * NaN for a 2D point.
	 */
	private double z;
	private int dimension;

	public DrmPoint(double x, double y) {
		this.x = x;
		this.y = y;
		this.z = Double.NaN;
		this.dimension = 2;
	}

	public DrmPoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.dimension = 3;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * Returns NaN for a 2D point.
	 */
	public double getZ() {
		return z;
	}

	/**
	 * 2 or 3.
	 */
	public int getDimension() {
		return dimension;
	}

	public DrmPoint transform(CoordinateSystemTransformation trans) throws TransformationException {
		// All the work is the transformation's, so the result's dimension is whatever it returns.
		return trans.transform(this);
	}

	public Point genGeometry(OgcGeometryFactory geoFactory) {
		// Sized to this point's dimension, so a 2D point yields a 2D JTS point with no z.
		CoordinateSequence coords = geoFactory.newCoords(1, dimension);
		if(dimension >= 3) {
			OgcGeometryFactory.setCoordinate3D(coords, 0, x, y, z);
		} else {
			OgcGeometryFactory.setCoordinate2D(coords, 0, x, y);
		}
		return geoFactory.createPoint(coords);
	}
}
