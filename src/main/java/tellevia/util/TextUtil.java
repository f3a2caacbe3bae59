package tellevia.util;

/**
 * Text helpers.
 */
public class TextUtil {

	private TextUtil() {
	}

	/**
	 * Reads a matrix written row by row as whitespace-separated numbers, the form
	 * AffineCoordinateSystemTransformation.encode writes: "1.0 0.0 5.0 0.0 1.0 7.0" with 2 rows and
	 * 3 columns gives {{1,0,5},{0,1,7}}.
	 */
	public static double[][] parseMatrixValue(String value, long rows, long cols) throws ParseException {
		String trimmed = value == null ? "" : value.trim();
		String[] tokens = trimmed.length() == 0 ? new String[0] : trimmed.split("\\s+");
		// A null or blank value gives zero tokens and fails. The product is computed as a long.
		if (rows <= 0 || cols <= 0 || tokens.length != rows * cols) {
			throw new ParseException("matrix [" + value + "] should have " + rows + "x" + cols + " values");
		}
		double[][] matrix = new double[(int) rows][(int) cols];
		for (int i = 0; i < tokens.length; i++) {
			try {
				// Row-major order: with 3 columns, token 4 goes to [1][1].
				matrix[i / (int) cols][i % (int) cols] = Double.parseDouble(tokens[i]);
			} catch (NumberFormatException e) {
				throw new ParseException("\"" + tokens[i] + "\" in matrix is not a number");
			}
		}
		return matrix;
	}
}
