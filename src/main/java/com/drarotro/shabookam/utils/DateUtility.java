/*
 * Date helpers: two of them shift a Date by days or by months through Calendar, and one turns a
 * stored timestamp string into a short Italian label relative to today. The label method parses
 * with the shared Firebase formatter and returns the input text unchanged when parsing fails.
 */
package com.drarotro.shabookam.utils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DateUtility {

    /**
     * Calendar.add carries over month and year boundaries, so adding 1 to the last day of a month
     * lands on the first day of the next month. Negative counts move backwards.
     */
    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * When the target month is shorter, the day is clamped, so day 31 plus one month into a 30-day
     * month becomes day 30.
     */
    public static Date addMonth(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    public static String getPrintableDate(String creationDate) {

        Date dateInDate;
        Calendar calendarNow = Calendar.getInstance();
        Calendar calendarCreation = Calendar.getInstance();
        int dayOfYearNow = calendarNow.get(Calendar.DAY_OF_YEAR);
        int yearNow = calendarNow.get(Calendar.YEAR);
        int dayOfYearCreation;
        int yearCreation;
        String dateTime;

        try {

            dateInDate = Constants.FIREBASE_DATE_FORMATTER.parse(creationDate);

            if (dateInDate != null) {

                calendarCreation.setTime(dateInDate);
                dayOfYearCreation = calendarCreation.get(Calendar.DAY_OF_YEAR);
                yearCreation = calendarCreation.get(Calendar.YEAR);

                // Day of year and year are compared together. The "Ieri" test also requires the
                // same year, so the last day of the previous year is shown as a full date rather
                // than as "Ieri".
                if (dayOfYearNow == dayOfYearCreation && yearNow == yearCreation) {
                    //oggi
                    dateTime = "Oggi, " + Constants.AD_TIME_FORMATTER.format(dateInDate);
                } else if (dayOfYearNow - 1 == dayOfYearCreation && yearNow == yearCreation) {
                    //ieri
                    dateTime = "Ieri, " + Constants.AD_TIME_FORMATTER.format(dateInDate);
                } else {
                    //altro
                    dateTime = Constants.AD_DATE_FORMATTER.format(dateInDate);
                }

            } else
                dateTime = creationDate;

        } catch (ParseException e) {
            dateTime = creationDate;
        }

        return dateTime;

    }

}
