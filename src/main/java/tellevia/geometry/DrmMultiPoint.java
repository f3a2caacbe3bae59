/*
 * Holds an ordered list of points. transform maps each point through a transformation into a new
 * multipoint. genGeometry copies the points into a coordinate sequence for a JTS multipoint.
 */
package tellevia.geometry;

import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

public class DrmMultiPoint extends DrmGeometry {
	private List<DrmPoint> points = new ArrayList<DrmPoint>();

	public void add(DrmPoint p) {
		points.add(p);
	}

	/**
	 * Returns the live list, so callers that add to it change this multipoint.
	 */
	public List<DrmPoint> getPoints() {
		return points;
	}

	public DrmPoint get(int indx) {
		return points.get(indx);
	}

	public DrmMultiPoint transform(CoordinateSystemTransformation trans) throws TransformationException {
		DrmMultiPoint ret = new DrmMultiPoint();
		for(DrmPoint p : points) {
			ret.add(trans.transform(p));
		}
		return ret;
	}

	public Geometry genGeometry(OgcGeometryFactory geometryFactory) {
		CoordinateSequence coords = geometryFactory.newCoords(points.size(),2);
		int i = 0;
		for(DrmPoint p : points) {
			// Points with three or more dimensions write z; lower ones write only x and y.
			if(p.getDimension() >= 3) {
				OgcGeometryFactory.setCoordinate3D(coords, i, p.getX(), p.getY(), p.getZ());
			} else {
				OgcGeometryFactory.setCoordinate2D(coords, i, p.getX(), p.getY());
			}
			++i;
		}
		return geometryFactory.createMultiPoint(coords);
	}
}
