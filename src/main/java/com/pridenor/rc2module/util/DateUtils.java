package com.pridenor.rc2module.util;

import android.text.TextUtils;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {

    public static final Integer MAX_DAYS = 15;

    public static DateTimeFormatter dateFormatter;

    public static DateTimeFormatter timeFormatter;

    public static DateTimeFormatter getDatabaseDateFormatter() {
        if (dateFormatter == null) {
            dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        }
        return dateFormatter;
    }

    public static DateTimeFormatter getDatabaseTimeFormatter() {
        if (timeFormatter == null) {
            timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");
        }
        return timeFormatter;
    }

    public static String getFormattedTimeFromDatabase(String dbTime) {
        return getDatabaseTimeFormatter().parseDateTime(dbTime)
                .toString("hh:mm aa");
    }

    public static String getFormattedTimeFromDatetime(String datetime, int tz) {
        return getObjectFromDateTime(datetime, tz).toString("hh:mm aa");
    }

    /**
     * Converts readable date time, in the offset tz, to database time in UTC
     * @param readableDate format is MMMM d, yyyy
     * @param readableTime format is hh:mm aa
     * @param tz offset as in getObjectFromDateTime, e.g. -500
     * @return yyyy-MM-dd HH:mm:ss in UTC
     */
    public static String getFormattedDateTimeFromReadableDateTime(String readableDate, String readableTime, int tz) {
        return DateTimeFormat.forPattern("MMMM d, yyyy hh:mm aa").withZone(DateTimeZone.forOffsetMillis(offsetMillis(tz)))
                .parseDateTime(readableDate + " " + readableTime)
                .withZone(DateTimeZone.UTC).toString("yyyy-MM-dd HH:mm:ss");
    }

    /** An offset such as -530 (hours and minutes) in milliseconds. */
    private static int offsetMillis(int tz) {
        return (tz / 100 * 60 + tz % 100) * 60 * 1000;
    }

    public static DateTime getObjectFromDateTime(String dateTime, int tz) {
        int tzOffsetMillis = offsetMillis(tz);
        DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        DateTime dateObj;
        try {
            dateObj = dateTimeFormat.withZone(DateTimeZone.UTC).parseDateTime(dateTime);
        } catch (IllegalArgumentException e) {
            dateObj = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
                    .withZone(DateTimeZone.UTC).parseDateTime(dateTime);
        }

        return dateObj.withZone(DateTimeZone.forOffsetMillis(tzOffsetMillis));
    }

    /**
     * Format date sent to the functon. yyyy-MM-dd to 'Sat, May 7, 1994' or 'Saturday, May 7, 1994'
     *
     * @param date Date, Format must start with yyyy-MM-dd
     * @param longWeekday Indicates full or short week day
     * @return string representing date
     */
    public static String getFormattedDate(String date, boolean longWeekday){
        return getFormattedDate(date, longWeekday, false);
    }

    /**
     * Format date sent to the functon. yyyy-MM-dd to May 7, 1994
     *
     * @param date Date, Format must start with yyyy-MM-dd
     * @return string representing date
     */
    public static String getFormattedDateWithoutWeekday(String date){
        return getFormattedDate(date, false, true);
    }

    public static String getFormattedDate(String date, boolean longWeekday, boolean isHeader){
        SimpleDateFormat apdateFromf = new SimpleDateFormat("yyyy-MM-dd");
        if(TextUtils.isEmpty(date)){
            date = apdateFromf.format(new Date());
        }

        SimpleDateFormat todayFormat;
        Date formateDate;
        boolean isToday = false;
        try {
            // Convert the 'prettyDate' string back to date object
            formateDate = apdateFromf.parse(date);
            // Create a date object of the current date in case we need it
            Date currentDate = new Date();

            isToday = sameDate(formateDate, currentDate);

        } catch (ParseException e1) {
            e1.printStackTrace();
            return "";
        }

        String dayHeader = "";
        if (!isHeader) {
            if (longWeekday) {
                if (isToday) {
                    dayHeader = RC2Module.getContext().getString(
                            R.string.today);
                } else {
                    todayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                    dayHeader = todayFormat.format(formateDate);
                }
            } else {
                if (isToday) {
                    dayHeader = RC2Module.getContext().getString(
                            R.string.today);
                } else {
                    todayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                    dayHeader = todayFormat.format(formateDate);
                }
            }
            dayHeader = dayHeader + ", ";
        }

        todayFormat = new SimpleDateFormat("MMMM d, yyyy");
        dayHeader = dayHeader + todayFormat.format(formateDate);

        return dayHeader;
    }

    /**
     * Converts from MM/dd/yyyy to yyyy-MM-dd
     * @param dateAst
     * @return database date format
     */
    public static String fromApiToDatabase(String dateAst) {
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat astFormat = new SimpleDateFormat("MM/dd/yyyy");
        String formattedDate = dateAst;
        try {
            formattedDate = dbFormat.format(astFormat.parse(dateAst));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     *
     * @param dateDb yyyy-MM-dd format
     */
    public static DateTime stringToDate(String dateDb) {
        return getDatabaseDateFormatter().parseDateTime(dateDb);
    }

    /**
     * Converts MM/dd/yyyy to a date object
     * @param dateAst
     */
    public static DateTime fromDatabaseToDate(String dateAst) {
        DateTime date;
        DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
        try {
            date = formatter.parseDateTime(dateAst);
        } catch (IllegalArgumentException e) {
            // Try DB Format
            date = stringToDate(dateAst);
            if (date == null) {
                e.printStackTrace();
            }
        }

        return date;
    }

    public static DateTime fromReadableTimeToDate(String readableTime) {
        return DateTimeFormat.forPattern("hh:mm aa").parseDateTime(readableTime);
    }

    public static DateTime fromReadableDateToDate(String readableDate) {
        return DateTimeFormat.forPattern("MMMM d, yyyy").parseDateTime(readableDate);
    }

    public static String fromDateToReadableDate(DateTime dateTime) {
        return dateTime.toString(DateTimeFormat.forPattern("MM/dd/yyyy"));
    }

    public static String fromDateToReadableTime(DateTime dateTime) {
        return dateTime.toString(DateTimeFormat.forPattern("hh:mm aa"));
    }

    /**
     * Compares two Date objects and returns true if they represent the same date
     *
     * @param d1
     *            First date object to compare
     * @param d2
     *            Second date object to compare
     * @return true if the dates reference the same day, else false
     */
    public static Boolean sameDate(Date d1, Date d2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(d1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(d2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2
                .get(Calendar.DAY_OF_YEAR);
    }

}
