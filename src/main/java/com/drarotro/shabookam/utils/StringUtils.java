/*
 * Static string helpers for display text, storage keys and topic names, plus a content filter for
 * book lists. generateFirebasePath is the last step of calculateTopic, so any change to its
 * character rules or length cap also changes topic names. formatCount shortens large counts using
 * the suffixes table, and clean keeps only the books that pass isClean(Book). No method holds
 * state apart from the suffix table, which the static block fills once.
 */
package com.drarotro.shabookam.utils;

import android.content.Context;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.model.Book;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class StringUtils {
    /**
     * Ordered by threshold so floorEntry returns the largest threshold not above a value; each key
     * is the divisor used for its suffix letter.
     */
    private static final NavigableMap<Long, String> suffixes = new TreeMap<>();

    static {
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "m");
        suffixes.put(1_000_000_000L, "M");
    }

    public static String capitalLetter(String passed) {
        if (passed == null || passed.isEmpty())
            return passed;
        // Only the first character is upper-cased, using the default locale, and the rest is kept
        // as it is; null or empty input comes back unchanged.
        return passed.substring(0, 1).toUpperCase(Locale.getDefault()) + passed.substring(1);
    }

    public static String encloseInQuotes(String string) {
        return "\"" + string + "\"";
    }


    public static String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String generateFirebasePath(String tag) {
        // Null gives an empty string instead of a key.
        if (tag == null) return "";
        // replaceAll takes a regex, so the dot, dollar and opening bracket are escaped; dots and
        // double quotes are removed outright while #, $, [ and ] become spaces, which the trim
        // below strips only at the ends.
        tag = tag.toLowerCase(Locale.getDefault()).replaceAll("\\.", "");
        tag = tag.replaceAll("#", " ");
        tag = tag.replaceAll("\\$", " ");
        tag = tag.replaceAll("\\[", " ");
        tag = tag.replaceAll("]", " ");
        tag = tag.replaceAll("\"", "");
        tag = tag.trim();
        int length = tag.length();
        // Cuts the result to at most Constants.MAX_FIREBASE_PATH_LENGTH characters; shorter
        // strings are returned whole after trimming.
        return tag.substring(0, length > Constants.MAX_FIREBASE_PATH_LENGTH ? Constants.MAX_FIREBASE_PATH_LENGTH : length);
    }

    public static String getPrintableQuery(String query, Context context) {
        if (query != null && !query.isEmpty()) {
            // Swaps the literal inauthor: marker for the localized author label plus a space, then
            // upper-cases the first character; null or empty queries are returned untouched.
            query = query.replaceAll("inauthor:", context.getString(R.string.author_full_stop) + " ");
            query = query.substring(0, 1).toUpperCase(Locale.getDefault()) + query.substring(1);
        }
        return query;
    }

    public static String calculateTopic(String topic) {
        if (topic == null) return "";
        // Spaces are dropped, not replaced, and then everything outside letters, digits and - _ .
        // ~ % is removed; for example "Science Fiction!" becomes "sciencefiction" before the path
        // rules also strip dots and cap the length.
        topic = topic.toLowerCase(Locale.getDefault()).replaceAll(" ", "");
        topic = topic.replaceAll("[^a-zA-Z0-9-_.~%]", "");
        topic = generateFirebasePath(topic);
        return topic;
    }

    public static String formatCount(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + formatCount(-value);
        // Values below 10000 print in full, so 9999 stays "9999" and the k suffix only appears
        // from 10000 up.
        if (value < 10000) return Long.toString(value); //deal with easy case

        // Values reaching this point are at least 10000, so floorEntry always finds at least the
        // 1000 entry.
        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e != null ? e.getKey() : 0;
        String suffix = e != null ? e.getValue() : "";

        // Dividing by a tenth of the threshold keeps one decimal digit: 15300 / 100 = 153, and
        // 1500000 / 100000 = 15.
        long remainder = value / (divideBy / 10); //the number part of the output times 10
        // A decimal is shown only when the scaled number is below 100 and its last digit is not
        // zero: 15 gives "1.5m", 20 gives "2m", and 153 gives "15k" because integer division drops
        // the decimal.
        boolean isRoundNumber = remainder < 100 && ((1.0 * remainder) / 10 != remainder / 10);
        return isRoundNumber ? (1.0 * remainder) / 10 + suffix : remainder / 10 + suffix;
    }

    public static List<Book> clean(List<Book> books) {
        // Always returns a new list, empty for null or empty input, keeping the input order of the
        // books that pass isClean.
        List<Book> cleaned = new ArrayList<>();

        if (books != null && books.size() > 0) {
            for (Book book : books) {
                if (isClean(book)) {
                    cleaned.add(book);
                }
            }
        }

        return cleaned;
    }

    /**
     * A book fails when it is null, has a null title, or its title or description contains any
     * substring from the fixed lists below; case is ignored by upper- or lower-casing the text
     * with the default locale before comparing. A null description is skipped and does not make
     * the book fail.
     */
    public static boolean isClean(Book book) {
        boolean isClean = true;
        if (book == null) isClean = false;
        else if (book.getTitle() == null) isClean = false;
        else if (book.getTitle() != null && book.getTitle().toUpperCase().contains("FUCK"))
            isClean = false;
        else if (book.getTitle() != null && book.getTitle().toUpperCase().contains("****"))
            isClean = false;
        else if (book.getTitle() != null && book.getTitle().toUpperCase().contains("PUSSY"))
            isClean = false;
        else if (book.getTitle() != null && book.getTitle().toUpperCase().contains("P**SY"))
            isClean = false;
        else if (book.getTitle() != null && book.getTitle().toUpperCase().contains("F*CK"))
            isClean = false;
        else if (book.getTitle() != null && book.getTitle().toLowerCase().contains("f**ked"))
            isClean = false;
        else if (book.getTitle() != null && book.getTitle().toLowerCase().contains("f*cked"))
            isClean = false;
        else if (book.getTitle() != null && book.getTitle().toUpperCase().contains("CAZZO"))
            isClean = false;
        else if (book.getTitle() != null && book.getTitle().toUpperCase().contains("F**K"))
            isClean = false;
        else if (book.getTitle() != null && book.getTitle().toUpperCase().contains("C***O"))
            isClean = false;
        else if (book.getTitle() != null && book.getTitle().toUpperCase().contains("DICK"))
            isClean = false;
        else if (book.getTitle() != null && book.getTitle().toLowerCase().contains("fucked"))
            isClean = false;
        else if (book.getTitle() != null && book.getTitle().toLowerCase().contains("scopano"))
            isClean = false;
        else if (book.getTitle() != null && book.getTitle().toLowerCase().contains("fottuti"))
            isClean = false;

        else if (book.getDescription() != null && book.getDescription().toLowerCase().contains("fottuti"))
            isClean = false;
        else if (book.getDescription() != null && book.getDescription().toUpperCase().contains("FUCK"))
            isClean = false;
        else if (book.getDescription() != null && book.getDescription().toUpperCase().contains("F*CK"))
            isClean = false;
        else if (book.getDescription() != null && book.getDescription().toUpperCase().contains("VAFFA"))
            isClean = false;
        else if (book.getDescription() != null && book.getDescription().toLowerCase().contains("scopano"))
            isClean = false;
        else if (book.getDescription() != null && book.getDescription().toUpperCase().contains("CAZZO"))
            isClean = false;
        else if (book.getDescription() != null && book.getDescription().toLowerCase().contains("f**ked"))
            isClean = false;
        else if (book.getDescription() != null && book.getDescription().toLowerCase().contains("fucked"))
            isClean = false;
        else if (book.getDescription() != null && book.getDescription().toUpperCase().contains("DICK"))
            isClean = false;
        else if (book.getDescription() != null && book.getDescription().toUpperCase().contains("F**K"))
            isClean = false;

        return isClean;
    }

    /**
     * Checks a similar but not identical list to the description checks above; null text counts as
     * clean and gives true.
     */
    public static boolean isClean(String text) {
        boolean isClean = true;
        if (text != null && text.toLowerCase().contains("fottuti"))
            isClean = false;
        else if (text != null && text.toUpperCase().contains("FUCK"))
            isClean = false;
        else if (text != null && text.toUpperCase().contains("F*CK"))
            isClean = false;
        else if (text != null && text.toUpperCase().contains("VAFFA"))
            isClean = false;
        else if (text != null && text.toUpperCase().contains("CAZZO"))
            isClean = false;
        else if (text != null && text.toLowerCase().contains("f**ked"))
            isClean = false;
        else if (text != null && text.toLowerCase().contains("scopano"))
            isClean = false;
        else if (text != null && text.toLowerCase().contains("f*cked"))
            isClean = false;
        else if (text != null && text.toLowerCase().contains("fucked"))
            isClean = false;
        else if (text != null && text.toUpperCase().contains("DICK"))
            isClean = false;
        else if (text != null && text.toUpperCase().contains("F**K"))
            isClean = false;
        else if (text != null && text.toUpperCase().contains("PUSSY"))
            isClean = false;

        return isClean;
    }
}
