/*
 * Computes and names a series' trend line. Setters that change the kind or its parameters call
 * invalidate, which drops the cached coefficients; fit recomputes them lazily from the series'
 * trend line data points when evaluate, getRSquared or getPlotValues next needs them. Moving
 * averages skip fitting and average Y values found through yOf. sharedCopy maps the series through
 * the copy context and clones the legend item.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ObjectList;
import app.collation.Visitor;
import app.collation.XmlParseException;

/**
 * A trend line of a series: a regression (linear -1, polynomial 0, exponential 1, logarithmic 2,
 * power 3) or a moving average (4) over the series' points, with forecasts, a fixed intercept,
 * and the equation and R squared shown or not.
 */
public class TrendLine extends ChartLine {
    ChartSeries series;
    public short m_sType = -1;
    public int m_iOrder = 2;
    public int m_iPeriod = 2;
    public double m_dForecastForward;
    public double m_dForecastBackward;
    public double m_dIntercept;
    boolean m_bAutoIntercept = true;
    public boolean m_bDisplayEquation;
    public boolean m_bDisplayRSquared;
    String m_name;
    public LegendItem m_legendItem;
    // regression result: coefficients of the fitted function, and R squared
    private double[] m_coefficients;
    private double m_dRSquared;

    TrendLine(ChartSeries series) {
        super(series.getChart());
        this.series = series;
        m_legendItem = new LegendItem(this);
    }

    protected TrendLine(TrendLine src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new TrendLine(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        super.sharedCopy(target, context);
        TrendLine src = (TrendLine) target;
        // The series is taken from the copy context, not shared with the source, and the cached
        // fit is left unset, so the copy refits on first use.
        series = (ChartSeries) ChartUtils.getDstCopy(src.series, context);
        m_sType = src.m_sType;
        m_iOrder = src.m_iOrder;
        m_iPeriod = src.m_iPeriod;
        m_dForecastForward = src.m_dForecastForward;
        m_dForecastBackward = src.m_dForecastBackward;
        m_dIntercept = src.m_dIntercept;
        m_bAutoIntercept = src.m_bAutoIntercept;
        m_bDisplayEquation = src.m_bDisplayEquation;
        m_bDisplayRSquared = src.m_bDisplayRSquared;
        m_name = src.m_name;
        m_legendItem = (LegendItem) ChartUtils.clone(src.m_legendItem, context);
    }

    /** Back to a visible linear trend line with automatic line and name. */
    void reset() {
        m_bVisible = true;
        m_sType = -1;
        m_iOrder = 2;
        m_iPeriod = 2;
        m_dForecastForward = 0;
        m_dForecastBackward = 0;
        m_dIntercept = 0;
        m_bAutoIntercept = true;
        m_bDisplayEquation = false;
        m_bDisplayRSquared = false;
        m_name = null;
        // a reader adds trend lines before the series joins its plot group
        m_line.setAutoFormat(series.hasPlotGroup() ? series.getAutoPaletteIndex()
            : ChartUtils.getSeriesAutoPaletteIndex(series.getIndex(), false), series.getAutoLineWidth());
        m_line.init();
        m_coefficients = null;
    }

    public short getType() {
        return m_sType;
    }

    public void setType(short type) {
        m_sType = type;
        invalidate();
    }

    public int getOrder() {
        return m_iOrder;
    }

    public void setOrder(int order) {
        m_iOrder = order;
        invalidate();
    }

    public int getPeriod() {
        return m_iPeriod;
    }

    public void setPeriod(int period) {
        m_iPeriod = period;
        invalidate();
    }

    public double getForecastForward() {
        return m_dForecastForward;
    }

    public void setForecastForward(double value) {
        m_dForecastForward = value;
        invalidate();
    }

    public double getForecastBackward() {
        return m_dForecastBackward;
    }

    public void setForecastBackward(double value) {
        m_dForecastBackward = value;
        invalidate();
    }

    public double getIntercept() {
        return m_dIntercept;
    }

    public boolean isAutoIntercept() {
        return m_bAutoIntercept;
    }

    /**
     * Sets the intercept; with set false the intercept goes back to automatic. With refresh the
     * chart is laid out again.
     */
    public void setIntercept(double value, boolean set, boolean refresh) {
        // With set false, the stored intercept is zeroed as well as marked automatic; either way
        // the fit is dropped because the intercept can fix the constant term.
        m_dIntercept = set ? value : 0;
        m_bAutoIntercept = !set;
        invalidate();
        if (refresh)
            series.refreshLayout(true);
    }

    public boolean isDisplayEquation() {
        return m_bDisplayEquation;
    }

    public void setDisplayEquation(boolean value) {
        m_bDisplayEquation = value;
    }

    public boolean isDisplayRSquared() {
        return m_bDisplayRSquared;
    }

    public void setDisplayRSquared(boolean value) {
        m_bDisplayRSquared = value;
    }

    /** Whether the name is made from the type and series. */
    public boolean isAutoText() {
        return m_name == null;
    }

    /**
     * The name shown in the legend: the one set, or one made from the type and the series name.
     */
    public String getName() {
        if (m_name != null)
            return m_name;
        String kind;
        switch (m_sType) {
        case 0: kind = "Poly."; break;
        case 1: kind = "Expon."; break;
        case 2: kind = "Log."; break;
        case 3: kind = "Power"; break;
        // Period 3 gives "3 per. Mov. Avg."; any type outside 0 to 4, including the default -1,
        // falls back to Linear.
        case 4: kind = m_iPeriod + " per. Mov. Avg."; break;
        default: kind = "Linear"; break;
        }
        String seriesName = series.getName();
        // Series name Sales with type 2 gives "Log. (Sales)"; a null or empty series name leaves
        // only the kind.
        return seriesName != null && seriesName.length() > 0 ? kind + " (" + seriesName + ")" : kind;
    }

    /** Sets the name; with set false the name goes back to the automatic one. */
    public void setName(String name, boolean set, boolean refresh) {
        // The given name is stored even when set is false, unless refresh is also true:
        // setName("A", false, false) keeps "A", while setName("A", false, true) restores the
        // automatic name and refreshes the legend.
        m_name = set || name != null ? name : null;
        if (!set && refresh)
            m_name = null;
        if (refresh)
            series.getChart().refreshChartLegend();
    }

    @Override
    public boolean isDefaultFormat() {
        // A set name counts as a format change, so a renamed trend line is not default even with a
        // default line.
        return m_line.isDefault() && m_name == null;
    }

    //----------------------------------------------------------------------
    // regression

    void loadFromDataSource() {
        invalidate();
    }

    void invalidate() {
        m_coefficients = null;
    }

    double getRSquared() {
        fit();
        return m_dRSquared;
    }

    /**
     * Points along the trend line: count samples of the fitted function over the X range of the
     * series widened by the forecasts, or the moving average at each point. Null when there are
     * too few points.
     */
    PlotValues getPlotValues(int count) {
        // A moving-average window holds m_iPeriod points ending at point i, so n points give n -
        // period + 1 values; 5 points with period 2 give 4, and periods below 2 or above n give
        // null.
        ObjectList points = series.getTrendLineDataPoints();
        int n = points.getSize();
        if (m_sType == 4) {
            if (n < m_iPeriod || m_iPeriod < 2)
                return null;
            PlotValues result = new PlotValues();
            for (int i = m_iPeriod - 1; i < n; ++i) {
                double sum = 0;
                for (int j = i - m_iPeriod + 1; j <= i; ++j)
                    sum += yOf((DataPoint) points.getObject(j));
                DataPoint p = (DataPoint) points.getObject(i);
                // Each average sits at the last point of its window and keeps that point's index
                // and X value.
                result.add(new PlotValue(p.getIndex(), p.getXValue(), sum / m_iPeriod, 0));
            }
            return result;
        }
        if (!fit())
            return null;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        for (int i = 0; i < n; ++i) {
            double x = ((DataPoint) points.getObject(i)).getXValue();
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
        }
        minX -= m_dForecastBackward;
        maxX += m_dForecastForward;
        // Logarithmic and power fits are undefined at X <= 0, so the start moves up to 1e-9, or to
        // maxX if that is smaller; X from -2 to 5 starts at 1e-9.
        if ((m_sType == 2 || m_sType == 3) && minX <= 0)
            minX = Math.min(maxX, 1e-9);
        PlotValues result = new PlotValues();
        // At least two samples keep the divisor samples - 1 above zero; count 3 over 0 to 10 gives
        // X 0, 5 and 10. These sample indexes are not data point indexes.
        int samples = Math.max(2, count);
        for (int i = 0; i < samples; ++i) {
            double x = minX + (maxX - minX) * i / (samples - 1);
            result.add(new PlotValue(i, x, evaluate(x), 0));
        }
        return result;
    }

    /**
     * Fetches and scans the series' plot values on every call, matching on point index; a point
     * with no matching value counts as Y 0.
     */
    private double yOf(DataPoint p) {
        PlotValues values = series.getPlotValues(true);
        for (int i = 0; i < values.getValueCount(); ++i)
            if (values.getValue(i).getIndex() == p.getIndex())
                return values.getValue(i).getYValue();
        return 0;
    }

    /** The fitted function at x. */
    double evaluate(double x) {
        if (!fit())
            return Double.NaN;
        // Exponential is c0·e^(c1·x), logarithmic is c0 + c1·ln x, and power is c0·x^c1; every
        // other type uses the polynomial with c0 as the constant term.
        switch (m_sType) {
        case 1:
            return m_coefficients[0] * Math.exp(m_coefficients[1] * x);
        case 2:
            return m_coefficients[0] + m_coefficients[1] * Math.log(x);
        case 3:
            return m_coefficients[0] * Math.pow(x, m_coefficients[1]);
        default: {
            double y = 0;
            // Horner's rule from the highest coefficient down: coefficients 1, 2, 3 at x = 2 give
            // (3·2 + 2)·2 + 1 = 17.
            for (int k = m_coefficients.length; k-- > 0; )
                y = y * x + m_coefficients[k];
            return y;
        }
        }
    }

    /**
     * Fits the function to the points by least squares; exponential, logarithmic and power
     * fits work on the logarithms of the values. A set intercept fixes the constant term of
     * linear, polynomial and exponential fits.
     */
    private boolean fit() {
        if (m_coefficients != null)
            return true;
        ObjectList points = series.getTrendLineDataPoints();
        int n = points.getSize();
        double[] xs = new double[n];
        double[] ys = new double[n];
        int m = 0;
        for (int i = 0; i < n; ++i) {
            DataPoint p = (DataPoint) points.getObject(i);
            double x = p.getXValue();
            double y = yOf(p);
            // Points the logarithm cannot take are skipped rather than failing the fit (Y <= 0 for
            // exponential and power, X <= 0 for logarithmic and power), and m counts the points
            // kept.
            if ((m_sType == 1 || m_sType == 3) && y <= 0)
                continue;
            if ((m_sType == 2 || m_sType == 3) && x <= 0)
                continue;
            xs[m] = (m_sType == 2 || m_sType == 3) ? Math.log(x) : x;
            ys[m] = (m_sType == 1 || m_sType == 3) ? Math.log(y) : y;
            m++;
        }
        // Polynomial order is clamped to 2 through 6, so order 9 fits degree 6; every other fit is
        // a straight line in the transformed values.
        int degree = m_sType == 0 ? Math.max(2, Math.min(6, m_iOrder)) : 1;
        // At least degree + 1 usable points are needed: 2 for a line, 4 for a cubic.
        if (m <= degree)
            return false;
        // A set intercept applies only to types up to 1. For exponential it fixes ln of the
        // multiplier, so an intercept of 0 or less is raised to 1e-300 before taking the log.
        boolean fixed = !m_bAutoIntercept && (m_sType <= 1);
        double fixedValue = m_sType == 1 ? Math.log(Math.max(m_dIntercept, 1e-300)) : m_dIntercept;
        double[] c = leastSquares(xs, ys, m, degree, fixed, fixedValue);
        if (c == null)
            return false;
        // R squared on the transformed values
        double mean = 0;
        for (int i = 0; i < m; ++i)
            mean += ys[i];
        mean /= m;
        double ssTot = 0, ssRes = 0;
        for (int i = 0; i < m; ++i) {
            double f = 0;
            for (int k = degree + 1; k-- > 0; )
                f = f * xs[i] + c[k];
            ssRes += (ys[i] - f) * (ys[i] - f);
            ssTot += (ys[i] - mean) * (ys[i] - mean);
        }
        // Constant Y values give ssTot 0, which counts as a perfect fit of 1; with a fixed
        // intercept the result can go below 0.
        m_dRSquared = ssTot == 0 ? 1 : 1 - ssRes / ssTot;
        // The fit found the logarithm of the multiplier in c[0], so it is exponentiated back: c[0]
        // = ln 2 stores 2.
        if (m_sType == 1 || m_sType == 3)
            m_coefficients = new double[] { Math.exp(c[0]), c[1] };
        else
            m_coefficients = c;
        return true;
    }

    /**
     * Polynomial least squares through the normal equations; with fixed the constant term is
     * fixedValue.
     */
    private static double[] leastSquares(double[] xs, double[] ys, int n, int degree, boolean fixed, double fixedValue) {
        // A fixed constant removes one unknown: fixedValue is subtracted from each Y and the
        // powers start at 1, so a fixed linear fit solves a 1×1 system for the slope.
        int first = fixed ? 1 : 0;
        int size = degree + 1 - first;
        // Augmented matrix: entry [r][c] sums x^(r+c), both powers shifted by first, over the
        // points, and the last column sums x^r·y.
        double[][] a = new double[size][size + 1];
        for (int i = 0; i < n; ++i) {
            double y = ys[i] - (fixed ? fixedValue : 0);
            for (int r = 0; r < size; ++r) {
                double xr = Math.pow(xs[i], r + first);
                for (int c = 0; c < size; ++c)
                    a[r][c] += xr * Math.pow(xs[i], c + first);
                a[r][size] += xr * y;
            }
        }
        // Gaussian elimination with partial pivoting
        for (int col = 0; col < size; ++col) {
            int pivot = col;
            for (int r = col + 1; r < size; ++r)
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col]))
                    pivot = r;
            // A near-zero pivot means the system is singular, as when all X values are equal in a
            // linear fit, and the fit fails.
            if (Math.abs(a[pivot][col]) < 1e-300)
                return null;
            double[] t = a[col];
            a[col] = a[pivot];
            a[pivot] = t;
            // Eliminating both above and below the pivot leaves a diagonal system, so each unknown
            // is its right-hand side divided by its diagonal entry.
            for (int r = 0; r < size; ++r) {
                if (r == col)
                    continue;
                double f = a[r][col] / a[col][col];
                for (int c = col; c <= size; ++c)
                    a[r][c] -= f * a[col][c];
            }
        }
        double[] result = new double[degree + 1];
        if (fixed)
            result[0] = fixedValue;
        for (int r = 0; r < size; ++r)
            result[r + first] = a[r][size] / a[r][r];
        return result;
    }

    //----------------------------------------------------------------------
    // format API and state

    @Override
    public void setFormat(BookViewInfo format) throws XmlParseException {
        super.setFormat(format);
        // The series is laid out again after the base class applies the format.
        series.refreshLayout(true);
    }

    void accept(Visitor v) {
        v.visit(this);
        m_legendItem.accept(v);
    }

    void updateFormatting() {
        m_legendItem.updateFormatting();
    }

    void finishFormatting() {
        m_legendItem.finishFormatting();
    }
}
