package tellevia.geometry;

import com.vividsolutions.jts.geom.LinearRing;

import java.util.List;

/**
 * 閉じた線。Closure is not enforced on construction; callers test it with closed().
 */
public class DrmLinearRing extends DrmLineString {

	public DrmLinearRing() {
	}

	/**
	 * The points are copied into the ring's own list.
	 */
	public DrmLinearRing(List<DrmPoint> points) {
		// Copied one by one through add, so later changes to the given list do not reach the ring.
		for(DrmPoint p : points) {
			add(p);
		}
	}

	/**
	 * True when the first point equals the last in x and y, and in z when both are 3D. An empty
	 * ring is not closed.
	 */
	public boolean closed() {
		List<DrmPoint> points = getPoints();
		if(points.isEmpty()) {
			return false;
		}
		DrmPoint first = points.get(0);
		DrmPoint last = points.get(points.size() - 1);
		// Exact double comparison: ends that differ only by rounding count as not closed.
		if(first.getX() != last.getX() || first.getY() != last.getY()) {
			return false;
		}
		// A 2D end against a 3D one is compared in x and y only.
		return first.getDimension() < 3 || last.getDimension() < 3 || first.getZ() == last.getZ();
	}

	public DrmLinearRing transform(CoordinateSystemTransformation trans) throws TransformationException {
		return new DrmLinearRing(transformPoints(trans));
	}

	/**
	 * JTS throws IllegalArgumentException for an unclosed ring or one of 1 to 3 points.
	 */
	public LinearRing genGeometry(OgcGeometryFactory geoFactory) {
		return geoFactory.createLinearRing(genCoords(geoFactory));
	}
}
