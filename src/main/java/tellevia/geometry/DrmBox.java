package tellevia.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * 2つの角で与えられる矩形。It is a polygon whose outer boundary is the closed 5-point ring
 * through the corners, so WKT output writes it as a POLYGON.
 */
public class DrmBox extends DrmPolygon {
	private DrmPoint pMin;
	private DrmPoint pMax;

	/**
	 * The corners are taken as given, without comparing them.
	 */
	public DrmBox(DrmPoint pMin, DrmPoint pMax) {
		// genRing is static because it runs as the super argument, before this object's fields
		// exist.
		super(genRing(pMin, pMax));
		this.pMin = pMin;
		this.pMax = pMax;
	}

	/**
	 * (minX minY),(maxX minY),(maxX maxY),(minX maxY),(minX minY), always 2D.
	 */
	private static DrmLinearRing genRing(DrmPoint pMin, DrmPoint pMax) {
		List<DrmPoint> points = new ArrayList<DrmPoint>();
		points.add(new DrmPoint(pMin.getX(), pMin.getY()));
		points.add(new DrmPoint(pMax.getX(), pMin.getY()));
		points.add(new DrmPoint(pMax.getX(), pMax.getY()));
		points.add(new DrmPoint(pMin.getX(), pMax.getY()));
		points.add(new DrmPoint(pMin.getX(), pMin.getY()));
		return new DrmLinearRing(points);
	}

	/**
	 * The getters return the corners as passed, so getMinX exceeds getMaxX when the corners were
	 * given swapped.
	 */
	public double getMinX() {
		return pMin.getX();
	}

	public double getMinY() {
		return pMin.getY();
	}

	public double getMaxX() {
		return pMax.getX();
	}

	public double getMaxY() {
		return pMax.getY();
	}
}
