/*
 * A line kept as an ordered, growable list of points and turned into a JTS LineString when a
 * predicate needs it. transform sends each point through the transformation into a fresh instance.
 * genCoords sizes the JTS sequence to the highest point dimension, and DrmLinearRing reuses it for
 * rings.
 */
package tellevia.geometry;

import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;
import java.util.List;

/**
 * 点列からなる線。
 */
public class DrmLineString extends DrmGeometry {
	private List<DrmPoint> points = new ArrayList<DrmPoint>();

	public DrmLineString() {
	}

	public void add(DrmPoint p) {
		points.add(p);
	}

	/**
	 * Returns the list itself, so changes made through it alter this line.
	 */
	public List<DrmPoint> getPoints() {
		return points;
	}

	public DrmLineString transform(CoordinateSystemTransformation trans) throws TransformationException {
		DrmLineString ret = new DrmLineString();
		ret.points = transformPoints(trans);
		return ret;
	}

	public LineString genGeometry(OgcGeometryFactory geoFactory) {
		// JTS rejects a sequence of exactly one point with IllegalArgumentException, which
		// DrmGeometry turns into GeometryException.
		return geoFactory.createLineString(genCoords(geoFactory));
	}

	/**
	 * Transforms every point into a new list, in order.
	 */
	protected List<DrmPoint> transformPoints(CoordinateSystemTransformation trans)
		throws TransformationException {
		List<DrmPoint> ret = new ArrayList<DrmPoint>();
		for(DrmPoint p : points) {
			ret.add(trans.transform(p));
		}
		return ret;
	}

	/**
	 * The sequence is 3D when any point is 3D; 2D points in it keep a NaN z.
	 */
	protected CoordinateSequence genCoords(OgcGeometryFactory geoFactory) {
		int dim = 2;
		for(DrmPoint p : points) {
			// E.g. points (1 2) and (3 4 5) give dim 3, so the whole sequence is created 3D.
			dim = Math.max(dim, p.getDimension());
		}
		CoordinateSequence coords = geoFactory.newCoords(points.size(), dim);
		int i = 0;
		for(DrmPoint p : points) {
			if(p.getDimension() >= 3) {
				OgcGeometryFactory.setCoordinate3D(coords, i, p.getX(), p.getY(), p.getZ());
			} else {
				OgcGeometryFactory.setCoordinate2D(coords, i, p.getX(), p.getY());
			}
			++i;
		}
		return coords;
	}
}
