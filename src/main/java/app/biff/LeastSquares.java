/*
 * Centres x and y on their means when a constant is fitted, then turns the centred variables into
 * an upper-triangular R with Householder reflections, applying each reflection to y as well, so
 * the coefficients come from back substitution on R. The constructor does all the work and leaves
 * the coefficients and statistics in package fields for callers to read afterwards; predict reads
 * the slopes and intercept, so it only makes sense after construction. The static determinant and
 * inverse are separate from the fit. Both share pivotRow and copy, and both work on a copy,
 * leaving the caller's rows untouched.
 */
package app.biff;

/**
 * A least-squares fit of y on one or more x variables, with or without a constant, as LINEST,
 * LOGEST, TREND and GROWTH make it, by Householder reflections of the (centred) variables. A
 * variable that adds nothing to the ones before it is left out: its coefficient and standard
 * error are 0. Also the determinant and the inverse of a square matrix. NaN stands for a
 * statistic that does not exist.
 */
final class LeastSquares
{
    /**
     * Indexed by the variable's column in x, not by its row of R; a variable left out keeps 0.
     */
    final double[] m_slopes;
    double m_intercept;
    /**
     * Same indexing as m_slopes, and also 0 for a variable left out.
     */
    final double[] m_slopeErrors;
    /**
     * Stays NaN unless a constant is fitted.
     */
    double m_interceptError = Double.NaN;
    double m_r2;
    double m_sey;
    double m_f;
    double m_ssreg;
    double m_ssresid;
    /**
     * n less the kept variables, less one more with a constant.
     */
    int m_df;

    /**
     * Fits y (n values) on the rows of x (n rows of k variables).
     */
    LeastSquares(double[][] x, double[] y, boolean bConst)
    {
        int n = y.length;
        // With no data k is 0, so every array is empty and no variable is kept.
        int k = (n > 0) ? x[0].length : 0;
        m_slopes = new double[k];
        m_slopeErrors = new double[k];

        double[] xMean = new double[k];
        double yMean = 0;
        // Without a constant the means stay 0, so a and b below are the raw data and the fit
        // passes through the origin.
        if (bConst) {
            for (int i = 0; i < n; i++) {
                yMean += y[i] / n;
                for (int j = 0; j < k; j++) {
                    xMean[j] += x[i][j] / n;
                }
            }
        }

        double[][] a = new double[n][k];
        double[] b = new double[n];
        // Each centred column's full squared length, the reference the rank test compares the
        // remaining length with.
        double[] norms = new double[k];
        for (int i = 0; i < n; i++) {
            b[i] = y[i] - yMean;
            for (int j = 0; j < k; j++) {
                a[i][j] = x[i][j] - xMean[j];
                norms[j] += a[i][j] * a[i][j];
            }
        }

        // reflect the columns in turn; pivots[r] is the variable of row r of R
        int[] pivots = new int[k];
        int nRank = 0;
        for (int j = 0; j < k; j++) {
            // Once the rank reaches n no row is left to reflect into, so every later variable is
            // left out.
            if (nRank >= n) {
                break;
            }
            double norm = 0;
            // Only rows from nRank down count: what is left of the column after the kept variables
            // before it.
            for (int i = nRank; i < n; i++) {
                norm += a[i][j] * a[i][j];
            }
            norm = Math.sqrt(norm);
            // A column that is zero after centring, or whose remaining length is at most 1e-10 of
            // its full length, adds nothing and is skipped. For example, with x2 = 2 * x1, the
            // reflection for x1 leaves x2 with about 0 below row 0, so x2 is left out.
            if ((norms[j] == 0) || (norm <= 1e-10 * Math.sqrt(norms[j]))) {
                continue;
            }
            // alpha takes the sign opposite the leading entry, so v[0] = a - alpha adds two
            // magnitudes rather than cancelling them. The reflection then leaves alpha in the
            // pivot row and zeros below it.
            double alpha = (a[nRank][j] > 0) ? -norm : norm;
            double[] v = new double[n - nRank];
            for (int i = nRank; i < n; i++) {
                v[i - nRank] = a[i][j];
            }
            v[0] -= alpha;
            double vv = 0;
            for (int i = 0; i < v.length; i++) {
                vv += v[i] * v[i];
            }
            if (vv > 0) {
                // Kept columns before j are already zero below their pivot rows. Columns skipped
                // earlier are never read again, so only columns from j on need the reflection.
                for (int c = j; c < k; c++) {
                    reflect(a, c, b, false, v, vv, nRank);
                }
                // The same reflection applied to b builds Q'b alongside R, so Q itself is never
                // formed.
                reflect(a, 0, b, true, v, vv, nRank);
            }
            // Row nRank of R is now this variable's pivot row.
            pivots[nRank++] = j;
        }

        // R beta = Q'b by back substitution
        double[] beta = new double[nRank];
        // Solves only over the kept variables; a[r][pivots[m]] is the entry of R in row r for the
        // m-th kept variable.
        for (int r = nRank - 1; r >= 0; r--) {
            double s = b[r];
            for (int m = r + 1; m < nRank; m++) {
                s -= a[r][pivots[m]] * beta[m];
            }
            beta[r] = s / a[r][pivots[r]];
        }
        for (int r = 0; r < nRank; r++) {
            m_slopes[pivots[r]] = beta[r];
        }
        // intercept = yMean - Σ slope·xMean. Without a constant both means are 0, so the intercept
        // is 0.
        m_intercept = yMean;
        for (int j = 0; j < k; j++) {
            m_intercept -= m_slopes[j] * xMean[j];
        }

        for (int i = 0; i < n; i++) {
            // predict takes the raw x, since the intercept already carries the means.
            double fitted = predict(x[i]);
            m_ssresid += (y[i] - fitted) * (y[i] - fitted);
            // With a constant, the regression sum of squares is taken about the mean of y; without
            // one, about zero.
            m_ssreg += bConst ? (fitted - yMean) * (fitted - yMean) : fitted * fitted;
        }
        // For example, n = 10 with two kept variables and a constant gives 10 - 2 - 1 = 7.
        m_df = n - nRank - (bConst ? 1 : 0);
        // When both sums are 0 this is 0/0, which gives NaN.
        m_r2 = m_ssreg / (m_ssreg + m_ssresid);
        // With no degrees of freedom left the variance is NaN, and that NaN carries into m_sey,
        // m_f and every standard error.
        double variance = (m_df > 0) ? m_ssresid / m_df : Double.NaN;
        m_sey = Math.sqrt(variance);
        // F = (ssreg / rank) / (ssresid / df). It is NaN when no variable is kept.
        m_f = (nRank > 0) ? (m_ssreg / nRank) / variance : Double.NaN;

        // the inverse of R gives the variances: diag((R'R)^-1) = the squared rows of R^-1
        double[][] rInv = new double[nRank][nRank];
        // R^-1 is upper triangular too. It is built column by column, from the diagonal upwards,
        // by back substitution on R·R^-1 = I.
        for (int c = 0; c < nRank; c++) {
            rInv[c][c] = 1 / a[c][pivots[c]];
            for (int r = c - 1; r >= 0; r--) {
                double s = 0;
                for (int m = r + 1; m <= c; m++) {
                    s += a[r][pivots[m]] * rInv[m][c];
                }
                rInv[r][c] = -s / a[r][pivots[r]];
            }
        }
        // (R'R)^-1 = R^-1·R^-T, so its r-th diagonal entry is the sum of squares of row r of R^-1,
        // taken from column r on.
        for (int r = 0; r < nRank; r++) {
            double s = 0;
            for (int c = r; c < nRank; c++) {
                s += rInv[r][c] * rInv[r][c];
            }
            m_slopeErrors[pivots[r]] = Math.sqrt(variance * s);
        }
        // The intercept variance is variance·(1/n + x̄'(R'R)^-1 x̄). Here w is component c of R^-T
        // x̄, and w2 is its squared length.
        if (bConst) {
            double w2 = 0;
            for (int c = 0; c < nRank; c++) {
                double w = 0;
                for (int r = 0; r <= c; r++) {
                    w += rInv[r][c] * xMean[pivots[r]];
                }
                w2 += w * w;
            }
            m_interceptError = Math.sqrt(variance * (1.0 / n + w2));
        }
    }

    /**
     * Applies the reflection I - 2vv'/v'v to rows nRow on of column c of a, or of b.
     */
    private static void reflect(double[][] a, int c, double[] b, boolean bRight, double[] v,
                                double vv, int nRow)
    {
        // With bRight the column index c is ignored and b is reflected. s = v·column, and
        // subtracting 2s/v'v times v applies I - 2vv'/v'v without forming the matrix.
        double s = 0;
        for (int i = 0; i < v.length; i++) {
            s += v[i] * (bRight ? b[nRow + i] : a[nRow + i][c]);
        }
        double f = 2 * s / vv;
        for (int i = 0; i < v.length; i++) {
            if (bRight) {
                b[nRow + i] -= f * v[i];
            } else {
                a[nRow + i][c] -= f * v[i];
            }
        }
    }

    /**
     * The fitted y at the values of the variables.
     */
    double predict(double[] x)
    {
        double d = m_intercept;
        for (int j = 0; j < m_slopes.length; j++) {
            d += m_slopes[j] * x[j];
        }
        return d;
    }

    /**
     * The determinant, by elimination with the largest pivot of each column.
     */
    static double determinant(double[][] m)
    {
        int n = m.length;
        double[][] a = copy(m);
        double det = 1;
        for (int c = 0; c < n; c++) {
            // Partial pivoting: the largest entry of column c at or below row c.
            int p = pivotRow(a, c);
            // Only an exact zero pivot returns 0, since every entry from row c down in that column
            // is then 0.
            if (a[p][c] == 0) {
                return 0;
            }
            // Each row swap flips the sign of the determinant.
            if (p != c) {
                double[] t = a[p];
                a[p] = a[c];
                a[c] = t;
                det = -det;
            }
            // The determinant is the product of the pivots. For example, [[0,2],[3,4]]: swap rows
            // (det -1), pivot 3 (det -3), the other row becomes [0,2], pivot 2, det -6 = 0·4 -
            // 2·3.
            det *= a[c][c];
            for (int r = c + 1; r < n; r++) {
                double f = a[r][c] / a[c][c];
                for (int j = c; j < n; j++) {
                    a[r][j] -= f * a[c][j];
                }
            }
        }
        return det;
    }

    /**
     * The inverse by Gauss-Jordan elimination, or null for a singular matrix.
     */
    static double[][] inverse(double[][] m)
    {
        int n = m.length;
        double[][] a = copy(m);
        double[][] inv = new double[n][n];
        // scale is the largest absolute entry of the matrix. It makes the singularity test
        // relative, at 1e-15 of it.
        double scale = 0;
        for (int r = 0; r < n; r++) {
            inv[r][r] = 1;
            for (int c = 0; c < n; c++) {
                scale = Math.max(scale, Math.abs(a[r][c]));
            }
        }
        for (int c = 0; c < n; c++) {
            int p = pivotRow(a, c);
            if (Math.abs(a[p][c]) <= 1e-15 * scale) {
                return null;
            }
            // Rows of a and inv are swapped together, so inv always holds the same row operations
            // applied to I.
            double[] t = a[p];
            a[p] = a[c];
            a[c] = t;
            t = inv[p];
            inv[p] = inv[c];
            inv[c] = t;
            double d = a[c][c];
            // Normalises the pivot row so the pivot becomes 1.
            for (int j = 0; j < n; j++) {
                a[c][j] /= d;
                inv[c][j] /= d;
            }
            for (int r = 0; r < n; r++) {
                if ((r != c) && (a[r][c] != 0)) {
                    double f = a[r][c];
                    for (int j = 0; j < n; j++) {
                        a[r][j] -= f * a[c][j];
                        inv[r][j] -= f * inv[c][j];
                    }
                }
            }
        }
        return inv;
    }

    /**
     * The row, from c down, whose value in column c is largest in size: the partial pivot.
     */
    private static int pivotRow(double[][] a, int c)
    {
        int p = c;
        for (int r = c + 1; r < a.length; r++) {
            // Uses a strict comparison, so a tie keeps the earlier row.
            if (Math.abs(a[r][c]) > Math.abs(a[p][c])) {
                p = r;
            }
        }
        return p;
    }

    /**
     * Clones each row, so elimination never changes the caller's arrays.
     */
    private static double[][] copy(double[][] m)
    {
        double[][] a = new double[m.length][];
        for (int i = 0; i < m.length; i++) {
            a[i] = m[i].clone();
        }
        return a;
    }
}
