/*
 * Wraps a yyyy-MM-dd date string, or no date to stand for all days, for display and sorting.
 * Equality, hashing and ordering all use the raw string, which sorts chronologically because the
 * format is zero-padded from year down, while toString formats it for display and caches the
 * result.
 */
package com.pridenor.hello.models;

import com.pridenor.rc2module.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DisplayDate implements Comparable<DisplayDate> {

    /**
     * Null for instances made with the boolean constructor.
     */
    private String date;

    /**
     * Cached display text, filled on the first toString of a dated instance, including the error
     * text when parsing fails.
     */
    private String displayDate;

    private static final SimpleDateFormat inputDateFormater = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Output is the full weekday name, abbreviated month, two-digit day and year.
     */
    private static final SimpleDateFormat outputDateFormater = new SimpleDateFormat("EEEE, MMM dd, yyyy");

    private boolean isAllDates;

    /**
     * Leaves date null, so every instance made this way equals every other and sorts before dated
     * ones, whatever isAll is.
     */
    public DisplayDate(boolean isAll) {
        isAllDates = isAll;
    }

    public DisplayDate(String date) {
        this.date = date;
        this.isAllDates = false;
    }

    public String getDate() {
        return date;
    }

    public boolean isAllDates() {
        return isAllDates;
    }

    /**
     * Returns null when there is no date, as for all days, or the date string cannot be parsed.
     */
    public Date getDateObject() {
        try {
            return getDate() == null ? null : inputDateFormater.parse(getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String toString() {
        if (displayDate == null) {
            if (isAllDates) {
                return "All Days";
            }
            try {
                Date dateObject = inputDateFormater.parse(date);
                displayDate = outputDateFormater.format(dateObject);
            } catch (Exception e) {
                displayDate = "Date error";
            }
        }

        return displayDate;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DisplayDate) {
            DisplayDate objDate = (DisplayDate) obj;

            // Instances match when their date strings match; a plain String also matches when it
            // equals this date, so a raw yyyy-MM-dd string can be compared directly.
            return this.date == null ? objDate.date == null : this.date.equals(objDate.date);
        }

        if (obj instanceof String) {
            return obj.equals(this.date);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return date == null ? 0 : date.hashCode();
    }

    @Override
    public int compareTo(DisplayDate another) {
        // A null argument sorts this first. A null date sorts before any date, and two null dates
        // are equal.
        if (another == null) {
            return -1;
        } else if (this.date == null || another.date == null) {
            return (this.date == null ? 0 : 1) - (another.date == null ? 0 : 1);
        } else {
            // Plain string order matches calendar order for zero-padded yyyy-MM-dd values.
            return this.date.compareTo(another.date);
        }
    }

    /**
     * Reports whether this date lies at least as near to referenceDate as the given yyyy-MM-dd
     * string, ties counting as nearer: for a reference on day D, this date at D+1 against D-2
     * gives one day versus two and returns true. It also returns true when both fall on the same
     * day and the string comparison returns exactly 1, and returns false if anything throws, such
     * as a parse failure or a null reference.
     */
    public boolean isCloserToReferenceDate(String date, Date referenceDate) {
        try {
            Date thisDate = inputDateFormater.parse(this.date);
            Date compareDate = inputDateFormater.parse(date);

            long thisTime = Math.abs(referenceDate.getTime() - thisDate.getTime());
            long compareTime = Math.abs(referenceDate.getTime() - compareDate.getTime());

            boolean sameDates = DateUtils.sameDate(thisDate, compareDate);
            boolean lexicographicShift = this.date.compareTo(date) == 1;

            return (sameDates && lexicographicShift) || thisTime <= compareTime;
        } catch (Exception e) {}

        return false;
    }
}
