/*
 * Checks the spatial predicates of DrmGeometry against the results JTS gives, using one true case
 * and one false case for each around a 10 by 10 square. It also checks that an envelope operand is
 * refused with GeometryException.
 */
package tellevia.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DrmGeometryTest {
	private static DrmGeometry w(String wkt) throws GeometryException {
		return GeometryFormatConverter.parseFromWKTString(wkt);
	}

	@Test
	public void predicatesFollowJTS() throws Exception {
		// The box from corners (0,0) and (10,10) is the square; sqFromOtherVertex is the same
		// square drawn from another corner, and right shares only the edge at x=10.
		DrmGeometry sq = new DrmBox(new DrmPoint(0, 0), new DrmPoint(10, 10));
		DrmGeometry sqFromOtherVertex = w("POLYGON((10 10,0 10,0 0,10 0,10 10))");
		DrmGeometry inner = w("POLYGON((2 2,4 2,4 4,2 4,2 2))");
		DrmGeometry right = w("POLYGON((10 0,20 0,20 10,10 10,10 0))");
		DrmGeometry shifted = w("POLYGON((5 5,15 5,15 15,5 15,5 5))");
		DrmGeometry far = new DrmPoint(20, 20);
		DrmGeometry line = w("LINESTRING(-5 5,15 5)");

		// each predicate: a pair where it holds, then one where it does not
		assertEquals(true, sq.intersects(shifted));
		assertEquals(false, sq.intersects(far));
		assertEquals(true, sq.contains(inner));
		assertEquals(false, inner.contains(sq));
		assertEquals(true, line.crosses(sq));
		assertEquals(false, inner.crosses(sq));
		assertEquals(true, sq.disjoint(far));
		// A shared edge already makes two shapes not disjoint, even though their interiors never
		// meet.
		assertEquals(false, sq.disjoint(right));
		assertEquals(true, sq.equals(sqFromOtherVertex));
		assertEquals(false, sq.equals(inner));
		assertEquals(true, sq.overlaps(shifted));
		assertEquals(false, sq.overlaps(inner));
		assertEquals(true, sq.touches(right));
		// shifted enters the square's interior, so the relation is an overlap and not a touch.
		assertEquals(false, sq.touches(shifted));
		assertEquals(true, w("MULTIPOINT(1 1,3 3)").within(sq));
		assertEquals(false, sq.within(inner));

		// an envelope has no JTS form
		try {
			sq.intersects(new DrmEnvelope(10, 10, 0, 0));
			fail();
		} catch(GeometryException e) {
			// expected
		}
	}
}
