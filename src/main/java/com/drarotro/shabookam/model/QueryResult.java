/*
 * Holds the books found for one search, with the query text, its base query and base author, a
 * timestamp, and a flag for whether more results may be fetched. Setting the complex query stamps
 * the current time. Clearing empties the list and turns loading back on. Identity rests on the
 * complex query alone. toMap exports only the query fields and the date, never the books or the
 * flag.
 */
package com.drarotro.shabookam.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QueryResult implements Serializable, Filterable {

    /**
     * Assigned only in the constructor, and getBookList hands out this same list, so callers fill
     * it directly and size() follows their changes.
     */
    private ArrayList<Book> bookList;
    private String complexQuery;
    private boolean loadMore;
    private Date date;
    private String baseQuery;
    private String baseAuthor;

    public QueryResult() {
        this.bookList = new ArrayList<>();
        this.loadMore = true;
    }

    public ArrayList<Book> getBookList() {
        return bookList;
    }

    public String getComplexQuery() {
        return complexQuery;
    }

    public void setComplexQuery(String query) {
        this.complexQuery = query;
        // Each query change resets the date to now, so getDate reports when the last query was set
        // unless setDate overrides it afterwards.
        this.date = new Date();
    }

    public int size() {
        return bookList.size();
    }

    public void clear() {
        bookList.clear();
        setLoadMore(true);
    }

    public boolean isLoadMore() {
        return loadMore;
    }

    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QueryResult that = (QueryResult) o;

        // Two results with the same complex query are equal whatever books or dates they hold, and
        // two with null queries are equal too.
        return complexQuery != null ? complexQuery.equals(that.complexQuery) : that.complexQuery == null;

    }

    @Override
    public int hashCode() {
        return complexQuery != null ? complexQuery.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Query: " + complexQuery + " - risultati: " + bookList.size();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getBaseAuthor() {
        return baseAuthor;
    }

    public String getBaseQuery() {
        return baseQuery;
    }

    public void setBaseAuthor(String baseAuthor) {
        this.baseAuthor = baseAuthor;
    }

    public void setBaseQuery(String baseQuery) {
        this.baseQuery = baseQuery;
    }

    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("date", date);
        result.put("complexQuery", complexQuery);
        result.put("baseAuthor", baseAuthor);
        result.put("baseQuery", baseQuery);
        return result;
    }

    @Override
    public boolean isCompliant(String filter) {
        // The fields are lowercased but the filter is not, so the caller must pass it in
        // lowercase. Filter "moby" matches base query "Moby Dick", while "Moby" matches nothing.
        if (complexQuery != null && complexQuery.toLowerCase(Locale.getDefault()).contains(filter)) {
            return true;
        }
        if (baseAuthor != null && baseAuthor.toLowerCase(Locale.getDefault()).contains(filter)) {
            return true;
        }
        return baseQuery != null && baseQuery.toLowerCase(Locale.getDefault()).contains(filter);
    }
}
