/*
 * Maps points between coordinate systems with an affine matrix in homogeneous form: each row gives
 * one target axis, with one coefficient per source axis plus a trailing translation term.
 * transform first checks the point's dimension against the row count, using the switches from
 * ImplementationSwitches. It then builds a homogeneous vector, multiplies it by the matrix, and
 * returns a 2D or 3D point tagged with the target system's SRS name. encode flattens the matrix
 * row by row into one space-separated string.
 */
package tellevia.geometry;

import tellevia.global_switch.ImplementationSwitches;
import tellevia.util.LogWriter;

/**
 * AffineTransformに基づく座標変換情報を保持する
 * 
 */
public class AffineCoordinateSystemTransformation extends
    CoordinateSystemTransformation {

    private double[][] matrix;
    
    public AffineCoordinateSystemTransformation(String identifier,
                                                CoordinateSystem sourceCS,
                                                CoordinateSystem targetCS,
                                                long sourceDimension,
                                                long targetDimension,
                                                double[][] matrix,
                                                String transErrorDescription) {
        super(identifier, sourceCS, targetCS, sourceDimension, targetDimension, 
              transErrorDescription);
        // clone copies only the outer array, so the row arrays stay shared with the caller's
        // matrix.
        this.matrix = matrix.clone();
    }

    public double[][] getMatrix() {
        return matrix;
    }
    
    public String getTransformName() {
        return "AffineTransformation";
    }

    public String encode() {
        StringBuilder buf = new StringBuilder();
        for(int i = 0; i < matrix.length; ++i) {
            for(int j = 0; j < matrix[i].length; ++j) {
                // A space goes before every value except the very first, so a 2x3 matrix of 1..6
                // encodes as "1.0 2.0 3.0 4.0 5.0 6.0".
                if(i != 0 || j != 0) {
                    buf.append(" ");
                }
                buf.append(matrix[i][j]);
            }
        }
        return buf.toString();
    }
    
    public DrmPoint transform(DrmPoint point)
            throws TransformationException {
        
        int dim = point.getDimension();
        LogWriter.qwrite("DEBUG", "conv to lower = ", ImplementationSwitches.instance().getAllowConversionToLowerDimension());
        
		LogWriter.qwrite("DEBUG", "conv to upper = ", ImplementationSwitches.instance().getAllowConversionToUpperDimension());
		LogWriter.qwrite("DEBUG", "dim = ", dim);
		LogWriter.qwrite("DEBUG", "matrix.length = ", matrix.length);

        // Because && binds tighter than ||, this throws when a point has more dimensions than rows
        // and lowering is disabled, or fewer and raising is disabled. For example, a 3D point with
        // a 2-row matrix throws only if lowering is off.
        if(!ImplementationSwitches.instance().getAllowConversionToLowerDimension()
           && dim > matrix.length
		   || !ImplementationSwitches.instance().getAllowConversionToUpperDimension()
		   && dim < matrix.length) {
            throw new TransformationException("dimension mismatch");
        }

        if(dim > 3) {
            throw new TransformationException("source dimension too high");
        }
        
        if(matrix.length > 3) {
            throw new TransformationException("target dimension too high");
        }
        
        // The vector has one slot per row plus a constant 1 for the translation column. With 2
        // rows it is [x, y, 1]. With 3 rows it is [x, y, z, 1], and z is 0 for a 2D point.
        double org[] = new double[matrix.length + 1];
        org[0] = point.getX();
        org[1] = point.getY();
        if(matrix.length >= 3) {
            if(dim >= 3) {
                org[2] = point.getZ();
            } else {
                org[2] = 0.0;
            }
            org[3] = 1.0;
        } else {
            org[2] = 1.0;
        }

        double val[] = new double[matrix.length];
        for(int axis = 0; axis < matrix.length; ++axis) {
            val[axis] = 0.0;
            
            // Each row is read across rows+1 columns. For example, row [1, 0, 10] applied to [2,
            // 3, 1] gives 2 + 0 + 10 = 12.
            for(int i = 0; i < matrix.length + 1; ++i) {
                val[axis] += matrix[axis][i] * org[i];
                LogWriter.qwrite("DEBUG", "ret[", axis, "] += ", matrix[axis][i], " * ", org[i]);
            }
        }
        
        DrmPoint ret;
        if(matrix.length >= 3) {
            ret = new DrmPoint(val[0], val[1], val[2]);
        } else {
            ret = new DrmPoint(val[0], val[1]);
        }
        ret.setSrsName(getTargetCS().getSrsName());
        return ret;
    }
}
