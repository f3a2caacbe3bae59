/*
 * Checks that TransformationContext finds a chain of registered affine transformations from a
 * geometry's srsName to the target system and applies it to every ring, leaving aside a branch
 * that does not reach the target. A context with no target returns the very same object.
 */
package tellevia.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TransformationContextTest {
	/**
	 * Each matrix is two rows of three, giving x' = m00*x + m01*y + m02 and y' = m10*x + m11*y +
	 * m12; the id is just the two system names joined.
	 */
	private static CoordinateSystemTransformation affine(String from, String to, double[][] m) {
		return new AffineCoordinateSystemTransformation(from + to, new CoordinateSystem(from),
			new CoordinateSystem(to), 2, 2, m, "");
	}

	@Test
	public void transformsAlongTwoStepRoute() throws Exception {
		CoordinateSystemTransformationDictionary dict = new CoordinateSystemTransformationDictionary();
		dict.put(affine("A", "B", new double[][] {{1, 0, 5}, {0, 1, 7}}));	// translate by (5,7)
		dict.put(affine("B", "C", new double[][] {{2, 0, 0}, {0, 3, 0}}));	// scale by (2,3)
		dict.put(affine("A", "D", new double[][] {{1, 0, 0}, {0, 1, 0}}));	// dead end

		DrmGeometry polygon = GeometryFormatConverter.parseFromWKTString(
			"POLYGON((0 0,4 0,4 4,0 0),(1 0,2 0,2 1,1 0))");
		polygon.setSrsName("A");

		TransformationContext ctx = new TransformationContext(
			TransformationContext.TransformationType.Conv, new CoordinateSystem("C"));
		ctx.setCoordTransDictionary(dict);
		DrmGeometry result = ctx.transform(polygon);

		// Worked case: (4,4) becomes (9,11) by A to B, then (18,33) by B to C, and (0,0) ends at
		// (10,21).
		assertEquals("POLYGON((10.0 21.0,18.0 21.0,18.0 33.0,10.0 21.0),(12.0 21.0,14.0 21.0,14.0 24.0,12.0 21.0))",
			GeometryFormatConverter.convertGeometryToWKTString(result, false, false));
		assertEquals("C", result.getSrsName());

		// with no target system the geometry stays as it is
		assertSame(polygon, new TransformationContext().transform(polygon));
	}
}
