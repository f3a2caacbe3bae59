/*
 * Models a polygon as one outer ring plus a list of inner rings. transform maps the outer ring and
 * then each inner ring in order into a new polygon. genGeometry builds the JTS exterior and holes
 * from those rings.
 */
package tellevia.geometry;

import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;

public class DrmPolygon   extends DrmGeometry {
	private DrmLinearRing outerBoundary;
	private List<DrmLinearRing> innerBoundaries;

	public DrmPolygon() {
		// The no-argument form starts with an empty outer ring rather than null.
		outerBoundary = new DrmLinearRing();
		innerBoundaries = new ArrayList<DrmLinearRing>();
	}

	public DrmPolygon(DrmLinearRing outerBoundary) {
		this.outerBoundary = outerBoundary;
		this.innerBoundaries = new ArrayList<DrmLinearRing>();
	}

	public void setOuterBoundary(DrmLinearRing linearRing) {
		this.outerBoundary = linearRing;
	}

	public DrmLinearRing getOuterBoundary() {
		return outerBoundary;
	}

	public void addInnerBoundary(DrmLinearRing linearRing) {
		innerBoundaries.add(linearRing);
	}

	/**
	 * Returns the live list; adding to it adds holes to this polygon.
	 */
	public List<DrmLinearRing> getInnerBoundaries() {
		return innerBoundaries;
	}

	public DrmPolygon transform(
		CoordinateSystemTransformation trans
		) throws TransformationException {

		DrmPolygon ret = new DrmPolygon(outerBoundary.transform(trans));

		// Inner rings are transformed in list order, so the holes keep their positions in the
		// result.
		for(DrmLinearRing ring : innerBoundaries) {
			ret.addInnerBoundary(ring.transform(trans));
		}

		return ret;
	}

	/**
	 * The inner boundaries become the holes of the result, in list order.
	 */
	public Polygon genGeometry(OgcGeometryFactory geoFactory) {
		LinearRing exterior = this.outerBoundary.genGeometry(geoFactory);
		LinearRing[] holes = new LinearRing[innerBoundaries.size()];
		for(int i = 0; i < holes.length; i++) {
			holes[i] = innerBoundaries.get(i).genGeometry(geoFactory);
		}
		return geoFactory.createPolygon(exterior,holes);
	}
}
