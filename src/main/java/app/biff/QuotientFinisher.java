/*
 * Finishes a result as (sumXY − sumX·sumY/count)/count, setting error 2 when count is zero or less
 * and leaving existing errors untouched.
 */
package app.biff;

class QuotientFinisher extends FunctionAccumulator {
   @Override
   void finish(FormulaResult r) {
      if (!r.isError()) {
         if (count <= 0)
            r.setError((short) 2);

         else {
            double result = sumXY;
            result -= sumX * sumY / count;
            result /= count;
            r.setValue(result);
         }

      }
   }
}
