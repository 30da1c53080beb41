/*
 * Solves a square linear system by forward elimination into upper triangular form and then back
 * substitution, working on copies so the caller's arrays stay unchanged; Wire uses it to fit a
 * parabola through three points.
 */
package app.geometry;

/**
 * Square systems of linear equations.
 */
public final class LinearSystem {

    /**
     * Solves m · x = v by Gaussian elimination with partial pivoting and returns x. Neither
     * argument is changed.
     */
    public static float[] solve(float[][] m, float[] v) {
        // n comes from v, so m must have at least n rows, each with at least n entries.
        int n = v.length;
        float[][] rows = new float[n][];
        float[] rhs = v.clone();
        for (int i = 0; i < n; i++) {
            rows[i] = m[i].clone();
        }
        // Moving the row with the largest entry in this column into place keeps divisors large; a
        // zero pivot yields Infinity or NaN rather than an exception.
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int i = col + 1; i < n; i++) {
                if (Math.abs(rows[i][col]) > Math.abs(rows[pivot][col])) {
                    pivot = i;
                }
            }
            float[] row = rows[col];
            rows[col] = rows[pivot];
            rows[pivot] = row;
            float value = rhs[col];
            rhs[col] = rhs[pivot];
            rhs[pivot] = value;
            for (int i = col + 1; i < n; i++) {
                float factor = rows[i][col] / rows[col][col];
                // Columns left of col are already zero in these rows, so the update starts at col.
                for (int j = col; j < n; j++) {
                    rows[i][j] -= factor * rows[col][j];
                }
                rhs[i] -= factor * rhs[col];
            }
        }
        float[] x = new float[n];
        for (int i = n - 1; i >= 0; i--) {
            float sum = rhs[i];
            for (int j = i + 1; j < n; j++) {
                sum -= rows[i][j] * x[j];
            }
            x[i] = sum / rows[i][i];
        }
        return x;
    }
}
