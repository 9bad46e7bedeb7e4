package com.altero.pugpig.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.altero.pugpig.products.lib.R;

import g.a.a.b_2;
import g.a.a.n;

public class PPPeriodUtils {
    /**
     * Uses the first of q(), r() and s() that is above zero, so only one unit is shown. If none is
     * above zero, it returns fixed text that is not localised.
     */
    public static String cycleStringFromPeriod(@NonNull final n period) {
        if (period.q() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.cycle_day, period.q(), period.q());
        } else if (period.r() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.cycle_month, period.r(), period.r());
        } else if (period.s() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.cycle_year, period.s(), period.s());
        } else {
            return "non-positive cycle";
        }
    }

    /**
     * Same selection rule as cycleStringFromPeriod, using the duration plurals.
     */
    public static String durationStringFromPeriod(@NonNull final n period) {
        if (period.q() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.duration_day, period.q(), period.q());
        } else if (period.r() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.duration_month, period.r(), period.r());
        } else if (period.s() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.duration_year, period.s(), period.s());
        } else {
            return "non-positive duration";
        }
    }

    public static boolean isPositive(final n period) {
        return !period.g() && !period.h();
    }

    /**
     * Parses the period string, returning the default period if the string is empty or invalid.
     */
    @NonNull
    public static n periodFromString(final String periodString, final n defaultPeriod) {
        // Null and empty strings never reach the parser. Only b_2 falls back to the default, and
        // other exceptions propagate.
        if (!TextUtils.isEmpty(periodString)) {
            try {
                return n.H(periodString);
            } catch (final b_2 e) {
                return defaultPeriod;
            }
        }
        return defaultPeriod;
    }
}
