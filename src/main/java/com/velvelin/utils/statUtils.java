/*
 * Fits a least-squares line y = beta1*x + beta0 to points given as "x,y" strings and returns the
 * coefficients and fit statistics in one map. A first pass parses and sums the points, a second
 * builds centred sums of squares and cross-products, and a third compares each fitted value with
 * the data and with the mean.
 */
package com.velvelin.utils;

import java.util.HashMap;
import java.util.Vector;

public class statUtils {

  public static HashMap<String, Object> linearRegression(Vector data) {

    HashMap<String, Object> hashMap = new HashMap<String, Object>();
    int i = 0, n = 100000;
    double sum_sqr_x = 0.0, sum_x = 0.0, sum_y = 0.0, xbar, ybar;
    // The arrays hold at most 100000 points; a larger vector runs past their end.
    double[] x = new double[n];
    double[] y = new double[n];
    double xxbar = 0.0, yybar = 0.0, xybar = 0.0;

    // first pass: read in data
    for (i = 0; i < data.size(); i++) {
      // Each element's toString is split on commas, the first field being x and the second y, so
      // an element without a comma or with a non-numeric field throws.
      Double xValue = new Double(data.get(i).toString().split(",")[0]);
      Double yValue = new Double(data.get(i).toString().split(",")[1]);

      x[i] = xValue;
      y[i] = yValue;
      sum_x += x[i];
      sum_sqr_x += x[i] * x[i];
      sum_y += y[i];
    }
    // From here n is the real point count, not the array size.
    n = i;

    // compute xbar and ybar
    xbar = sum_x / n;
    ybar = sum_y / n;

    // second pass: compute standard_deviation summary statistics
    for (i = 0; i < n; i++) {
      xxbar += (x[i] - xbar) * (x[i] - xbar);
      yybar += (y[i] - ybar) * (y[i] - ybar);
      xybar += (x[i] - xbar) * (y[i] - ybar);
    }
    // For points (1,2),(2,4),(3,6): xbar 2, ybar 4, xxbar 2, xybar 4, so beta1 is 2 and beta0 is 4
    // - 2*2 = 0.
    double beta1 = xybar / xxbar;
    double beta0 = ybar - beta1 * xbar;

    hashMap.put("FORMULA", "" + beta1 + "" + beta0);
    hashMap.put("", beta1);
    hashMap.put("", beta0);

    // fit statistics
    int degrees_of_freedom = n - 2;
    double ssr = 0.0;
    double sse = 0.0;
    for (i = 0; i < n; i++) {
      double fit = beta1 * x[i] + beta0;
      sse += (fit - y[i]) * (fit - y[i]);
      ssr += (fit - ybar) * (fit - ybar);
    }

    // r2 is the explained sum of squares over the total one, yybar, which is also stored as SSTO.
    double r2 = ssr / yybar;
    // The residual variance divides by n - 2, so two points give a zero divisor.
    double svar = sse / degrees_of_freedom;
    double svar1 = svar / xxbar;
    double svar0 = svar / n + xbar * xbar * svar1;

    // Metrics to return
    hashMap.put("", r2);
    hashMap.put("std_error_beta_1", Math.sqrt(svar1));
    hashMap.put("std_error_beta_0", Math.sqrt(svar0));

    svar0 = svar * sum_sqr_x / (n * xxbar);

    // Metrics to return
    hashMap.put("SSTO", yybar);
    hashMap.put("", sse);
    hashMap.put("", ssr);

    return hashMap;
  }

}
