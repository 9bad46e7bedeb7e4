package com.altero.pugpig.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.altero.pugpig.products.lib.R;

import org.threeten.bp.DateTimeException;
import org.threeten.bp.Period;

public class PPPeriodUtils {
    /**
     * Uses the first of getDays(), getMonths() and getYears() that is above zero, so only one unit is shown. If none is
     * above zero, it returns fixed text that is not localised.
     */
    public static String cycleStringFromPeriod(@NonNull final Period period) {
        if (period.getDays() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.cycle_day, period.getDays(), period.getDays());
        } else if (period.getMonths() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.cycle_month, period.getMonths(), period.getMonths());
        } else if (period.getYears() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.cycle_year, period.getYears(), period.getYears());
        } else {
            return "non-positive cycle";
        }
    }

    /**
     * Same selection rule as cycleStringFromPeriod, using the duration plurals.
     */
    public static String durationStringFromPeriod(@NonNull final Period period) {
        if (period.getDays() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.duration_day, period.getDays(), period.getDays());
        } else if (period.getMonths() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.duration_month, period.getMonths(), period.getMonths());
        } else if (period.getYears() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.duration_year, period.getYears(), period.getYears());
        } else {
            return "non-positive duration";
        }
    }

    public static boolean isPositive(final Period period) {
        return !period.isNegative() && !period.isZero();
    }

    /**
     * Parses the period string, returning the default period if the string is empty or invalid.
     */
    @NonNull
    public static Period periodFromString(final String periodString, final Period defaultPeriod) {
        // Null and empty strings never reach the parser. Only DateTimeException falls back to the default, and
        // other exceptions propagate.
        if (!TextUtils.isEmpty(periodString)) {
            try {
                return Period.parse(periodString);
            } catch (final DateTimeException e) {
                return defaultPeriod;
            }
        }
        return defaultPeriod;
    }
}
