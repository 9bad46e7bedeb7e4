/*
 * Validates and reads issue dates from content uris, and formats issue dates for display with
 * English ordinal day suffixes. The uri helpers find the segments that follow the issue segment.
 * Dates in yyyyMMdd form become Date objects either by parsing or by splitting the digits, and are
 * then formatted in the UK locale with a suffix such as "st" or "th". The formatting methods catch
 * failures and return an empty or partial string, while the uri extractors throw when no match is
 * found.
 */
package uk.co.priraro.util;

import android.content.Context;
import android.net.Uri;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.priraro.Economist;

/**
 * Utility for handling issues
 */
public class IssueUtils {

  /**
   * Date format for display
   */
  private static final String DATE_FORMAT = "MMMM dd yyyy";

  private static final String SHORT_MONTH_DATE_FORMAT = "MMM dd yyyy";

  /**
   * Format as we receive from the Database
   */
  private static final String DATE_PARSER_FROM_DATABASE = "yyyyMMdd";

  /**
   * Verifies that the uri format is correct
   * 
   * @param uri Uri that should contain a valid date
   * @return true if the format is correct, false otherwise
   */
  public static boolean ensureCorrectDate(final Uri uri) {
    // Only the second path segment is checked, and it must be exactly eight digits, such as
    // "20120331". A uri with fewer than two segments gives false instead of an exception.
    try {
      return uri.getPathSegments().get(1).matches("\\d{8}");
    } catch (IndexOutOfBoundsException ioobe) {
      return false;
    }
  }

  /**
   * Verifies that the integer representing the date is correctly formated
   * 
   * @param integerDate Date containing 8 characters
   * @return true if the format is correct, false otherwise
   */
  public static boolean ensureCorrectDate(final int integerDate) {
    // Any eight-digit value passes: 20120331 is accepted, but a negative number or one that lost
    // leading zeros is not. The month and day are not range-checked.
    return Integer.toString(integerDate).matches("\\d{8}");
  }

  /**
   * @param uri
   * @return date contain in the uri
   */
  public static String extractDate(final Uri uri) {
    final List<String> pathSegments = uri.getPathSegments();
    for (int i = 0; i < pathSegments.size(); i++) {
      final String segment = pathSegments.get(i);
      // The date must be the segment right after the matched name. If that segment is missing, get
      // throws; if it is not numeric, parseInt throws. Either exception escapes this method.
      if (segment.equalsIgnoreCase(Economist.Issue.NAME)) {
        final String date = pathSegments.get(i + 1);
        // A number that is not eight digits does not end the search; later matches are still tried
        // before the final exception.
        if (ensureCorrectDate(Integer.parseInt(date))) {
          return date;
        }
      }
    }
    throw new RuntimeException("Uri is not properly formed to get section " + uri);
  }

  /**
   * @param uri
   * @return region contain in the uri
   */
  public static String extractRegion(final Uri uri) {
    final List<String> pathSegments = uri.getPathSegments();
    for (int i = 0; i < pathSegments.size(); i++) {
      final String segment = pathSegments.get(i);
      if (segment.equalsIgnoreCase(Economist.Issue.NAME)) {
        // The region is the second segment after the issue segment, with no check that it exists.
        return pathSegments.get(i + 2);
      }
    }
    throw new RuntimeException("Uri is not properly formed to get section " + uri);
  }

  /**
   * @param dateInMilliSeconds
   * @return the date formatted like March 31st 2012
   */
  public static String formatToEconomistDateFormat(final long dateInMilliSeconds) {
    return formatToEconomistDateFormat(new Date(dateInMilliSeconds), DATE_FORMAT);
  }

  public static String formatToEconomistShortDateFormat(final long dateInMillis) {
    final Date date = new Date(dateInMillis);
    // No locale is given, so month names follow the device default, and the day has no leading
    // zero.
    final DateFormat df = new SimpleDateFormat("MMM d");
    String formatedDate = df.format(date);
    // Days 11 to 13 always take "th"
    final boolean teenDay = formatedDate.matches(".* 1\\d");
    if (!teenDay && formatedDate.endsWith("1")) {
      formatedDate = formatedDate + "st";
    } else if (!teenDay && formatedDate.endsWith("2")) {
      formatedDate = formatedDate + "nd";
    } else if (!teenDay && formatedDate.endsWith("3")) {
      formatedDate = formatedDate + "rd";
    } else {
      formatedDate = formatedDate + "th";
    }
    return formatedDate;
  }

  /**
   * Formats a yyyyMMdd date as, for example, March 31st 2012
   *
   * @param stringDate
   * @return the formatted date, or an empty string if it cannot be parsed
   */
  public static String formatToEconomistDateFormat(final String stringDate) {

    final Date date = parseDate(stringDate);
    // A failed parse yields null, which is turned into an empty string here.
    return date == null ? "" : formatToEconomistDateFormat(date, DATE_FORMAT);
  }

  public static String getIssueDateFormattedString(final Uri issueUri, final int formatId, final Context context) {
    final String formatString = context.getString(formatId);
    return getIssueDateFormattedString(issueUri, formatString, DATE_FORMAT);
  }

  public static String getIssueDateFormattedStringWithShortMonth(final Uri issueUri, final int formatId,
      final Context context) {
    final String formatString = context.getString(formatId);
    return getIssueDateFormattedString(issueUri, formatString, SHORT_MONTH_DATE_FORMAT);
  }

  private static String getIssueDateFormattedString(final Uri issueUri, final String formatString, final String dateFormat) {
    String dateString = "";
    try {
      final String date = extractDate(issueUri);
      final String fullDate = formatToEconomistDateFormat(date, dateFormat);
      // Drops the last five characters, which are the space and the four-digit year, so "March
      // 31st 2012" becomes "March 31st" before it is inserted into the resource format string.
      final String dateWithoutYear = fullDate.substring(0, fullDate.length() - 5);
      dateString = String.format(formatString, dateWithoutYear);
    } catch (Throwable t) {
      if (Log.errorLoggingEnabled()) {
        Log.e("problem parsing date, " + t.getMessage());
      }
    }
    return dateString;
  }

  private static String formatToEconomistDateFormat(final String stringDate, final String pattern) {

    // The Date constructor counts years from 1900 and months from zero, so "20120331" becomes year
    // 112, month 2, day 31 in the local zone. Malformed input throws here for the caller to
    // handle.
    final int year = Integer.parseInt(stringDate.substring(0, 4)) - 1900;
    final int month = Integer.parseInt(stringDate.substring(4, 6)) - 1;
    final int day = Integer.parseInt(stringDate.substring(6, 8));
    final Date date = new Date(year, month, day);
    return formatToEconomistDateFormat(date, pattern);
  }

  private static Date parseDate(final String stringDate) {
    Date date;
    try {
      // A fresh UK-locale formatter is built on each call. Any failure is logged when error
      // logging is enabled, and null is returned.
      date = new SimpleDateFormat(DATE_PARSER_FROM_DATABASE, Locale.UK).parse(stringDate);
    } catch (Throwable t) {
      if (Log.errorLoggingEnabled()) {
        Log.e("problem parsing date, " + t.getMessage());
      }
      date = null;
    }
    return date;
  }

  private static String formatToEconomistDateFormat(final Date date, final String pattern) {
    String formattedDate = "";
    try {
      final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.UK);
      formattedDate = simpleDateFormat.format(date).toString();

      final String[] dateBits = formattedDate.split(" ");
      // The suffix is added only when the formatted text has exactly three space-separated parts;
      // otherwise the plain formatted date is returned.
      if (dateBits.length == 3) {
        // Any day starting with "1", that is 10 to 19, takes "th". The check runs on the
        // zero-padded day, so "01" becomes "01st" and then loses the zero to give "1st", while
        // "21" gives "21st".
        if (!dateBits[1].startsWith("1") && dateBits[1].endsWith("1")) {
          dateBits[1] = dateBits[1] + "st";
        } else if (!dateBits[1].startsWith("1") && dateBits[1].endsWith("2")) {
          dateBits[1] = dateBits[1] + "nd";
        } else if (!dateBits[1].startsWith("1") && dateBits[1].endsWith("3")) {
          dateBits[1] = dateBits[1] + "rd";
        } else {
          dateBits[1] = dateBits[1] + "th";
        }

        if (dateBits[1].startsWith("0")) {
          dateBits[1] = dateBits[1].substring(1);
        }

        // Rebuild the date string with the suffixed day
        final StringBuilder economistDate = new StringBuilder();
        economistDate.append(dateBits[0]).append(' ').append(dateBits[1]).append(' ').append(dateBits[2]);
        formattedDate = economistDate.toString();
      }
    } catch (Throwable t) {
      if (Log.errorLoggingEnabled()) {
        Log.e("Error parsing the date : " + t.getMessage());
      }
    }
    return formattedDate;
  }
}
