package com.mivatec.global_utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MivatecMathUtils {

    /** value rounded half up to the given number of decimal places */
    public static double round(double value, int places) {
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
