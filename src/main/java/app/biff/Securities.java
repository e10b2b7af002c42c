/*
 * Evaluates security prices, yields, interest and depreciation in closed form, taking coupon
 * schedules and day counts from DayCount. The code reads c[0] and c[1] from coupons as the bounds
 * of the coupon period holding the settlement and c[2] as the count of coupons left, and treats a
 * negative c[0] as no schedule. Yields without a closed form are found by inverting the matching
 * price function through solve, which tries Newton's method first and falls back to bisection.
 * Nothing is kept between calls.
 */
package app.biff;

import java.util.function.DoubleUnaryOperator;

/**
 * The prices, yields and accrued interest of securities for the add-in functions: bonds with
 * periodic coupons (PRICE, YIELD, DURATION, ACCRINT), with an odd first or last period (ODDF*,
 * ODDL*), securities paying at maturity and discounted ones, Treasury bills, and the French
 * depreciation of AMORLINC and AMORDEGRC. Dates are serial dates, rates fractions of one, prices
 * per 100 of face value; the coupon dates and day counts come from DayCount. NaN stands for a
 * result that does not exist.
 */
final class Securities
{
    private Securities()
    {
    }

    /**
     * PRICE: the price of a bond from its yield, the coupons discounted from the next coupon
     * date, less the interest accrued since the previous one.
     */
    static double price(double settlement, double maturity, double rate, double yld,
                        double redemption, int nFrequency, int nBasis)
    {
        double[] c = DayCount.coupons(settlement, maturity, nFrequency);
        if (c[0] < 0) {
            return Double.NaN;
        }
        // e is the length of the current period in days, a the days since its start, and dsc the
        // days to the next coupon, all by the basis.
        double e = DayCount.periodDays(c[0], c[1], nFrequency, nBasis);
        double a = DayCount.days(c[0], settlement, nBasis);
        double dsc = DayCount.daysToNext(c[0], settlement, c[1], nFrequency, nBasis);
        int n = (int)c[2];
        // The coupon per period, per 100 of face value.
        double coupon = 100 * rate / nFrequency;
        double y = yld / nFrequency;

        // With one coupon left, the redemption and that coupon are discounted at simple interest
        // over the fraction dsc/e of a period.
        if (n == 1) {
            return (redemption + coupon) / (1 + dsc / e * y) - coupon * a / e;
        }
        // x is the fraction of a period to the next coupon, so the k-th coupon is discounted k - 1
        // + x periods and the redemption goes with the last. For example, n = 2 and x = 0.5 put
        // the coupons at 0.5 and 1.5 periods.
        double x = dsc / e;
        double p = redemption / Math.pow(1 + y, n - 1 + x);
        for (int k = 1; k <= n; k++) {
            p += coupon / Math.pow(1 + y, k - 1 + x);
        }
        // Subtracting the accrued coupon turns the discounted sum into the quoted price.
        return p - coupon * a / e;
    }

    /**
     * YIELD: the yield at which the bond has the price, in closed form when one coupon is left,
     * else the yield where PRICE meets it.
     */
    static double yield(double settlement, double maturity, double rate, double pr,
                        double redemption, int nFrequency, int nBasis)
    {
        double[] c = DayCount.coupons(settlement, maturity, nFrequency);
        if (c[0] < 0) {
            return Double.NaN;
        }
        if (c[2] == 1) {
            double e = DayCount.periodDays(c[0], c[1], nFrequency, nBasis);
            double a = DayCount.days(c[0], settlement, nBasis);
            double dsr = DayCount.daysToNext(c[0], settlement, c[1], nFrequency, nBasis);
            // paid is the price plus accrued interest, per 1 of face value; the yield is the gain
            // over paid per period, scaled to a year by frequency·e/dsr.
            double paid = pr / 100 + a / e * rate / nFrequency;
            return (redemption / 100 + rate / nFrequency - paid) / paid * nFrequency * e / dsr;
        }
        // The solver starts from the coupon rate, or from 0.05 when the rate is 0 or less.
        return solve(y -> price(settlement, maturity, rate, y, redemption, nFrequency, nBasis) - pr,
                (rate > 0) ? rate : 0.05);
    }

    /**
     * DURATION: the Macaulay duration in years, the mean time to the cash flows weighted by
     * their present values; MDURATION divides it by 1 + yield / frequency.
     */
    static double duration(double settlement, double maturity, double rate, double yld,
                           int nFrequency, int nBasis)
    {
        double[] c = DayCount.coupons(settlement, maturity, nFrequency);
        if (c[0] < 0) {
            return Double.NaN;
        }
        double e = DayCount.periodDays(c[0], c[1], nFrequency, nBasis);
        double dsc = DayCount.daysToNext(c[0], settlement, c[1], nFrequency, nBasis);
        int n = (int)c[2];
        double coupon = 100 * rate / nFrequency;
        double y = yld / nFrequency;

        double weighted = 0;
        double total = 0;
        for (int k = 1; k <= n; k++) {
            // t is the time in periods to the k-th cash flow.
            double t = k - 1 + dsc / e;
            // The final flow adds a face value of 100, not the redemption.
            double pv = (coupon + ((k == n) ? 100 : 0)) / Math.pow(1 + y, t);
            weighted += t * pv;
            total += pv;
        }
        // Dividing by the frequency turns periods into years. For example, one coupon left half a
        // period away at frequency 2 gives 0.5 / 2 = 0.25.
        return weighted / total / nFrequency;
    }

    /**
     * ACCRINT: the interest accrued from the issue to the settlement, over the quasi-coupon
     * periods of the schedule through the first interest date; with bFromIssue false and a
     * settlement after the first interest date, from that date.
     */
    static double accruedInterest(double issue, double firstInterest, double settlement,
                                  double rate, double par, int nFrequency, int nBasis,
                                  boolean bFromIssue)
    {
        double from = (bFromIssue || (settlement <= firstInterest)) ? issue : firstInterest;
        // For example, par 1000, rate 0.06, frequency 2 and half a period counted give 1000 · 0.03
        // · 0.5 = 15.
        return par * rate / nFrequency
                * DayCount.periods(from, settlement, firstInterest, nFrequency, nBasis);
    }

    /**
     * ODDFPRICE: the price of a bond whose first period is short or long. The first coupon pays
     * for the quasi-coupon periods of the odd period, the accrued interest counts the days of
     * those periods before the settlement, and the cash flows are discounted from the end of
     * the quasi-coupon period holding the settlement.
     */
    static double oddFirstPrice(double settlement, double maturity, double issue,
                                double firstCoupon, double rate, double yld, double redemption,
                                int nFrequency, int nBasis)
    {
        // dc is the length of the odd first period in quasi-coupon periods, such as 1.5 for a long
        // one; a is the part of it before the settlement.
        double dc = DayCount.periods(issue, firstCoupon, firstCoupon, nFrequency, nBasis);
        double a = DayCount.periods(issue, settlement, firstCoupon, nFrequency, nBasis);

        int k = DayCount.period(settlement, firstCoupon, nFrequency);
        double q1 = DayCount.couponDate(firstCoupon, k, nFrequency);
        double q2 = DayCount.couponDate(firstCoupon, k + 1, nFrequency);
        if (q1 < 0) {
            return Double.NaN;
        }
        double e = DayCount.periodDays(q1, q2, nFrequency, nBasis);
        double dsc = DayCount.daysToNext(q1, settlement, q2, nFrequency, nBasis);
        // the whole quasi-coupon periods from there to the first coupon
        int nq = -(k + 1);
        // n is the count of coupons after the first coupon date up to maturity.
        int n = (int)DayCount.coupons(firstCoupon, maturity, nFrequency)[2];

        double coupon = 100 * rate / nFrequency;
        double y = yld / nFrequency;
        double x = nq + dsc / e;
        // The first coupon pays coupon·dc and is discounted x periods, the j-th later coupon j + x
        // periods, and the redemption n + x periods.
        double p = redemption / Math.pow(1 + y, n + x) + coupon * dc / Math.pow(1 + y, x);
        for (int j = 1; j <= n; j++) {
            p += coupon / Math.pow(1 + y, j + x);
        }
        // a is counted in periods, so coupon·a is the accrued interest.
        return p - coupon * a;
    }

    /**
     * ODDFYIELD: the yield at which ODDFPRICE meets the price.
     */
    static double oddFirstYield(double settlement, double maturity, double issue,
                                double firstCoupon, double rate, double pr, double redemption,
                                int nFrequency, int nBasis)
    {
        return solve(y -> oddFirstPrice(settlement, maturity, issue, firstCoupon, rate, y,
                redemption, nFrequency, nBasis) - pr, (rate > 0) ? rate : 0.05);
    }

    /**
     * ODDLPRICE with bYield false, else ODDLYIELD: a bond whose last period is odd, in the
     * quasi-coupon periods counted on from the last interest date. The redemption and the last
     * coupon are discounted at simple interest over the periods left.
     */
    static double oddLast(double settlement, double maturity, double lastInterest, double rate,
                          double value, double redemption, int nFrequency, int nBasis,
                          boolean bYield)
    {
        // dc, a and dsc are counted in quasi-coupon periods from the last interest date: the whole
        // odd period, the part before the settlement, and the part after it.
        double dc = DayCount.periods(lastInterest, maturity, lastInterest, nFrequency, nBasis);
        double a = DayCount.periods(lastInterest, settlement, lastInterest, nFrequency, nBasis);
        double dsc = DayCount.periods(settlement, maturity, lastInterest, nFrequency, nBasis);
        double coupon = 100 * rate / nFrequency;
        if (bYield) {
            // The yield is the gain over the price paid, spread at simple interest over dsc
            // periods and scaled to a year by the frequency.
            double paid = value + a * coupon;
            return (redemption + dc * coupon - paid) / paid * nFrequency / dsc;
        }
        // The price discounts the redemption and the odd coupon at simple interest over dsc
        // periods, less the accrued coupon.
        return (redemption + dc * coupon) / (1 + dsc * value / nFrequency) - a * coupon;
    }

    /**
     * PRICEMAT: the price of a security paying its interest at maturity, from its yield.
     */
    static double priceAtMaturity(double settlement, double maturity, double issue, double rate,
                                  double yld, int nBasis)
    {
        double dim = DayCount.yearFrac(issue, maturity, nBasis);
        double a = DayCount.yearFrac(issue, settlement, nBasis);
        double dsm = DayCount.yearFrac(settlement, maturity, nBasis);
        // For example, rate 0.05, dim 1, dsm 0.5, yield 0.04 and a 0.5 give 105 / 1.02 - 2.5 ≈
        // 100.44.
        return (100 + dim * rate * 100) / (1 + dsm * yld) - a * rate * 100;
    }

    /**
     * YIELDMAT: the yield of a security paying its interest at maturity, from its price.
     */
    static double yieldAtMaturity(double settlement, double maturity, double issue, double rate,
                                  double pr, int nBasis)
    {
        double dim = DayCount.yearFrac(issue, maturity, nBasis);
        double a = DayCount.yearFrac(issue, settlement, nBasis);
        double dsm = DayCount.yearFrac(settlement, maturity, nBasis);
        double paid = pr / 100 + a * rate;
        // This inverts the PRICEMAT formula, with paid the price plus accrued interest per 1 of
        // face value.
        return (1 + dim * rate - paid) / paid / dsm;
    }

    /**
     * TBILLEQ: the bond-equivalent yield of a Treasury bill: simple interest on a 365-day year
     * up to half a year, beyond it the yield of a bond with one coupon in between.
     */
    static double billEquivalent(double nDays, double discount)
    {
        if (nDays <= 182) {
            // For example, discount 0.05 over 90 days gives 365 · 0.05 / (360 - 4.5) ≈ 0.05134.
            return 365 * discount / (360 - discount * nDays);
        }
        double price = 100 * (1 - discount * nDays / 360);
        double t = nDays / 365;
        // The positive root of the quadratic that a bond with one half-year coupon gives for this
        // price, with t the term in years.
        return 2 * (-t + Math.sqrt(t * t - (2 * t - 1) * (1 - 100 / price))) / (2 * t - 1);
    }

    /**
     * AMORLINC: the linear depreciation of a period, the first period (0) taking the part of a
     * year from the purchase to its end and the last what is left above the salvage.
     */
    static double linearDepreciation(double cost, double purchased, double firstPeriod,
                                     double salvage, int nPeriod, double rate, int nBasis)
    {
        double full = cost * rate;
        double first = DayCount.yearFrac(purchased, firstPeriod, nBasis) * rate * cost;
        double total = cost - salvage;
        // If the first period already reaches cost less salvage, it takes all of it and the later
        // periods take nothing.
        if (first >= total) {
            return (nPeriod == 0) ? total : 0;
        }
        if (nPeriod == 0) {
            return first;
        }
        // The count of full periods after the first that still fit. For example, cost 1000,
        // salvage 100, rate 0.2 and a quarter year first give 50, nFull = floor(850 / 200) = 4,
        // and period 5 takes 900 - 50 - 800 = 50.
        int nFull = (int)Math.floor((total - first) / full);
        if (nPeriod <= nFull) {
            return full;
        }
        return (nPeriod == nFull + 1) ? total - first - full * nFull : 0;
    }

    /**
     * AMORDEGRC: the declining depreciation of a period, at the rate times a coefficient of the
     * life (1.5 for 3 to 4 years, 2 for 5 to 6, 2.5 beyond), each period's amount rounded. The
     * period in which the value would fall below the salvage and the one after take half of
     * what is left each. NaN for a life the coefficients leave out.
     */
    static double decliningDepreciation(double cost, double purchased, double firstPeriod,
                                        double salvage, int nPeriod, double rate, int nBasis)
    {
        double life = 1 / rate;
        double coefficient;
        // Lives between these ranges, such as 2.5 or 4.5, fall through to NaN.
        if ((life >= 3) && (life <= 4)) {
            coefficient = 1.5;
        } else if ((life >= 5) && (life <= 6)) {
            coefficient = 2;
        } else if (life > 6) {
            coefficient = 2.5;
        } else if ((life == 1) || (life == 2)) {
            coefficient = 1;
        } else {
            return Double.NaN;
        }

        double r = rate * coefficient;
        // Math.rint rounds to the nearest whole number, ties to even.
        double amount = Math.rint(DayCount.yearFrac(purchased, firstPeriod, nBasis) * r * cost);
        if (nPeriod == 0) {
            return amount;
        }
        double value = cost - amount;
        double rest = value - salvage;
        // Each period takes r times the remaining value, rounded, until the rest above the salvage
        // would go negative.
        for (int n = 1; n <= nPeriod; n++) {
            amount = Math.rint(r * value);
            rest -= amount;
            if (rest < 0) {
                // The crossing period and the next both return half the value at the start of the
                // crossing period; any later period returns 0.
                return (nPeriod - n <= 1) ? Math.rint(value * 0.5) : 0;
            }
            value -= amount;
        }
        return amount;
    }

    /**
     * The x where f is 0: Newton's method from the guess with a numeric derivative, else
     * bisection once a change of sign is found. NaN when there is none.
     */
    static double solve(DoubleUnaryOperator f, double guess)
    {
        double x = guess;
        // Newton's method gets at most 100 steps.
        for (int i = 0; i < 100; i++) {
            double fx = f.applyAsDouble(x);
            if (Math.abs(fx) < 1e-12) {
                return x;
            }
            // h scales with x, and the slope is a central difference.
            double h = 1e-7 * Math.max(1, Math.abs(x));
            double d = (f.applyAsDouble(x + h) - f.applyAsDouble(x - h)) / (2 * h);
            // A flat or NaN slope, or a NaN value, ends Newton's method and passes the search to
            // bisection.
            if ((d == 0) || Double.isNaN(d) || Double.isNaN(fx)) {
                break;
            }
            double xNew = x - fx / d;
            // A step below 1e-13 relative to x counts as converged.
            if (Math.abs(xNew - x) < 1e-13 * Math.max(1, Math.abs(x))) {
                return xNew;
            }
            x = xNew;
        }

        // a change of sign on a widening range around the guess
        double lo = guess;
        double hi = guess;
        double fLo = f.applyAsDouble(lo);
        double fHi = fLo;
        // Widens the search by doubling the step from 0.01 while it stays below 1e6, until a sign
        // change is found. If f(guess) is exactly 0 the loop never runs.
        for (double step = 0.01; (step < 1e6) && !(fLo * fHi <= 0); step *= 2) {
            // The lower probe is kept above -1.
            double l = Math.max(guess - step, -0.999999);
            double fl = f.applyAsDouble(l);
            // Probes where f is NaN or infinite are passed over.
            if (!Double.isNaN(fl) && !Double.isInfinite(fl) && (fl * fHi <= 0)) {
                lo = l;
                fLo = fl;
                break;
            }
            double u = guess + step;
            double fu = f.applyAsDouble(u);
            if (!Double.isNaN(fu) && !Double.isInfinite(fu) && (fLo * fu <= 0)) {
                hi = u;
                fHi = fu;
                break;
            }
        }
        // NaN when no sign change was found.
        if (Double.isNaN(fLo) || Double.isNaN(fHi) || (fLo * fHi > 0)) {
            return Double.NaN;
        }
        for (int i = 0; i < 200; i++) {
            double mid = (lo + hi) / 2;
            double fm = f.applyAsDouble(mid);
            if ((fm == 0) || (hi - lo < 1e-15 * Math.max(1, Math.abs(mid)))) {
                return mid;
            }
            // Keeps the half whose ends differ in sign, for at most 200 halvings.
            if (fLo * fm < 0) {
                hi = mid;
                fHi = fm;
            } else {
                lo = mid;
                fLo = fm;
            }
        }
        return (lo + hi) / 2;
    }
}
