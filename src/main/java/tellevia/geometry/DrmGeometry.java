package tellevia.geometry;

import com.vividsolutions.jts.geom.Geometry;

import java.util.function.BiPredicate;

/**
 * 地理データの基底クラス。
 * The spatial predicates are computed in 2D by JTS on the geometries built by genGeometry.
 */
public abstract class DrmGeometry {
	/**
	 * One factory shared by every predicate call; JTS factories hold no per-geometry state.
	 */
	private static final OgcGeometryFactory geometryFactory = new OgcGeometryFactory();

	/**
	 * Null when the geometry carries no coordinate system name.
	 */
	private String srsName;

	public DrmGeometry() {
		this.srsName = null;
	}

	public String getSrsName() {
		return srsName;
	}

	public void setSrsName(String srsName) {
		this.srsName = srsName;
	}

	/**
	 * Returns a transformed geometry; this one is left unchanged.
	 */
	public abstract DrmGeometry transform(CoordinateSystemTransformation trans)
		throws TransformationException;

	/**
	 * Builds the JTS geometry, or returns null when the type has no JTS form.
	 */
	public abstract Geometry genGeometry(OgcGeometryFactory geoFactory);

	/**
	 * Every predicate takes this geometry as the first JTS argument, so a.contains(b) asks whether
	 * a contains b, and within is the reverse.
	 */
	public boolean intersects(DrmGeometry other) throws GeometryException {
		return check(other, Geometry::intersects);
	}

	public boolean contains(DrmGeometry other) throws GeometryException {
		return check(other, Geometry::contains);
	}

	public boolean crosses(DrmGeometry other) throws GeometryException {
		return check(other, Geometry::crosses);
	}

	public boolean disjoint(DrmGeometry other) throws GeometryException {
		// Also goes through check, so an unsupported geometry throws instead of counting as
		// disjoint.
		return check(other, Geometry::disjoint);
	}

	/**
	 * Topological equality, e.g. a ring started at another vertex is equal. This overload is
	 * chosen over Object.equals whenever the argument is typed as a DrmGeometry.
	 */
	public boolean equals(DrmGeometry other) throws GeometryException {
		return check(other, Geometry::equalsTopo);
	}

	public boolean overlaps(DrmGeometry other) throws GeometryException {
		return check(other, Geometry::overlaps);
	}

	public boolean touches(DrmGeometry other) throws GeometryException {
		return check(other, Geometry::touches);
	}

	public boolean within(DrmGeometry other) throws GeometryException {
		return check(other, Geometry::within);
	}

	/**
	 * Applies a JTS predicate with this geometry first. JTS runtime failures (an invalid ring, a
	 * topology error) are turned into GeometryException.
	 */
	private boolean check(DrmGeometry other, BiPredicate<Geometry, Geometry> predicate)
		throws GeometryException {
		// Both sides are built before the predicate runs, so an unsupported or malformed geometry
		// on either side throws GeometryException first.
		Geometry a = toJts(this);
		Geometry b = toJts(other);
		try {
			return predicate.test(a, b);
		} catch(RuntimeException e) {
			// The JTS exception is kept as the cause.
			throw new GeometryException(e.getMessage(), e);
		}
	}

	private static Geometry toJts(DrmGeometry geom) throws GeometryException {
		Geometry ret;
		try {
			// Built anew on every call with nothing cached, so a changed point list is seen at
			// once.
			ret = geom.genGeometry(geometryFactory);
		} catch(IllegalArgumentException e) {
			// e.g. a ring with fewer than 4 points or not closed
			throw new GeometryException(e.getMessage(), e);
		}
		// Null means the subclass has no JTS form; the message names it by its simple class name.
		if(ret == null) {
			throw new GeometryException(geom.getClass().getSimpleName() + " not supported");
		}
		return ret;
	}
}
