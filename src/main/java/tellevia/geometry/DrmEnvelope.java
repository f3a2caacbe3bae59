/*
 * Represents a rectangle by two corner points, labelled north-east and south-west, and can parse
 * one from POLYGON WKT text. Neither the constructors nor set check that the corners are in order;
 * points are stored exactly as given. transform maps each corner separately through a
 * CoordinateSystemTransformation into a new envelope.
 */
package tellevia.geometry;

import com.vividsolutions.jts.geom.Geometry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DrmEnvelope extends DrmGeometry {
	private DrmPoint pointNE;	// North-East. X+,Y+
	private DrmPoint pointSW;	// South-West. X-,Y-

	/**
	 *
	 * @param pointNE NE(North-East). X+,Y+.
	 * @param pointSW SW(SouthWest). X-,Y-.
	 */
	public DrmEnvelope(DrmPoint pointNE,DrmPoint pointSW) {
		set(pointNE,pointSW);
	}

	public DrmEnvelope( double x0 , double y0 , double x1 , double y1 ) {
		// These placeholder points are replaced at once by set, which builds fresh ones.
		this.pointNE = new DrmPoint(0.0,0.0);
		this.pointSW = new DrmPoint(0.0,0.0);
		set(x0,y0,x1,y1);
	}

	/**
	 * DrmEnvelope initializer.
	 *
	 * @param pointNE NE(North-East). X+,Y+.
	 * @param pointSW SW(SouthWest). X-,Y-.
	 */
	public DrmEnvelope set(DrmPoint pointNE,DrmPoint pointSW) {
		this.pointNE = pointNE;
		this.pointSW = pointSW;
		return this;
	}

	public DrmEnvelope set(
		double x0 ,
		double y0 ,
		double x1 ,
		double y1 ) {

		// The first coordinate pair always becomes NE and the second SW, whatever their values.
		this.pointNE = new DrmPoint(x0,y0);
		this.pointSW = new DrmPoint(x1,y1);

		return this;
	}

	public DrmPoint getPointNE() { return pointNE; }
	public DrmPoint getPointSW() { return pointSW; }

	public static DrmEnvelope scanPolygonWKT(String wktString) throws Exception {
		// The pattern must match the whole string, with no space before the double parenthesis. It
		// accepts only digits, minus signs, dots, spaces and commas inside, so exponent notation
		// is rejected.
		Pattern polygonPattern = Pattern.compile("POLYGON\\(\\(([-\\.\\d ,]+)\\)\\)");
		Matcher polygonMatcher = polygonPattern.matcher( wktString );

		if(!polygonMatcher.matches())
			throw new Exception("Illegal Response for boundedBy query. Result String=" + wktString);
		String coordStr = polygonMatcher.group(1);
		// The first and third vertices are taken as opposite corners. For example, "POLYGON((0 0,0
		// 1,1 1,1 0,0 0))" yields NE (0,0) and SW (1,1).
		String[] xyCoords = coordStr.split(",");
		String[] xyCoord0 = xyCoords[0].split(" ");
		String[] xyCoord1 = xyCoords[2].split(" ");

		double x0,y0,x1,y1;
		x0 = Double.valueOf( xyCoord0[0] ).doubleValue();
		y0 = Double.valueOf( xyCoord0[1] ).doubleValue();
		x1 = Double.valueOf( xyCoord1[0] ).doubleValue();
		y1 = Double.valueOf( xyCoord1[1] ).doubleValue();

		return new DrmEnvelope(x0,y0,x1,y1);
	}

	public DrmEnvelope transform(CoordinateSystemTransformation trans) throws TransformationException {
		return new DrmEnvelope(
				trans.transform(pointNE)
				,trans.transform(pointSW)
				);
	}

	public Geometry genGeometry(OgcGeometryFactory geoFactory) {
		return null;
	}
}
