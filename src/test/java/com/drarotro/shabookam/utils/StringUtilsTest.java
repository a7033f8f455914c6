/*
 * Pins the string helpers by example: count shortening, database-path and topic cleaning, dropping
 * unwanted books from a list, and today's date label.
 */
package com.drarotro.shabookam.utils;

import static org.junit.Assert.assertEquals;

import com.drarotro.shabookam.model.Book;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StringUtilsTest {

    @Test
    public void formatCountShortensLargeCounts() {
        assertEquals("9999", StringUtils.formatCount(9999));
        // Counts of five digits shorten: 12,345 gives 12k, 1,500,000 gives 1.5m while 2,000,000
        // drops the .0, and a negative count keeps its sign.
        assertEquals("12k", StringUtils.formatCount(12_345));
        assertEquals("1.5m", StringUtils.formatCount(1_500_000));
        assertEquals("2m", StringUtils.formatCount(2_000_000));
        assertEquals("-12k", StringUtils.formatCount(-12_345));
    }

    @Test
    public void topicsAndPathsAreFirebaseSafe() {
        // Path cleaning lowercases and trims, turns # and $ into a space, and drops quotes, dots
        // and brackets. Topics also drop spaces and punctuation, and null gives an empty string.
        assertEquals("il nome rosa", StringUtils.generateFirebasePath(" Il \"Nome#Rosa.\" "));
        assertEquals("libro del", StringUtils.generateFirebasePath("Libro$del[]"));
        assertEquals("ilnomedellarosa", StringUtils.calculateTopic("Il Nome della Rosa!"));
        assertEquals("", StringUtils.calculateTopic(null));
    }

    @Test
    public void cleanDropsOffensiveAndUntitledBooks() {
        Book good = new Book();
        good.setTitle("Il barone rampante");
        Book rude = new Book();
        rude.setTitle("Dick and Jane");
        Book untitled = new Book();
        untitled.setTitle(null);
        // clean keeps only the titled, inoffensive book, dropping the rude title, the null title
        // and the null entry.
        List<Book> cleaned = StringUtils.clean(Arrays.asList(good, rude, untitled, null));
        assertEquals(Arrays.asList(good), cleaned);
    }

    @Test
    public void printableDateNamesToday() {
        String now = Constants.FIREBASE_DATE_FORMATTER.format(new Date());
        assertEquals("Oggi, ", DateUtility.getPrintableDate(now).substring(0, 6));
        // A date string that doesn't parse comes back unchanged.
        assertEquals("not a date", DateUtility.getPrintableDate("not a date"));
    }
}
