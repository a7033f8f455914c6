/*
 * Holds one shared set of book lists (query results, chart and news) and broadcasts integer event
 * codes to java.util.Observable observers. The getters return the stored list objects themselves,
 * so changes made through them are seen by every holder. Callers then announce changes with
 * notify(event), and setError(true) sends Constants.ERROR.
 */
package com.drarotro.shabookam.core;

import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.QueryResult;
import com.drarotro.shabookam.utils.Constants;

import java.util.ArrayList;
import java.util.Observable;

public class BookStore extends Observable {
    private static BookStore instance = null;
    private QueryResult queryResult;
    private ArrayList<Book> chart;
    private ArrayList<Book> news;

    private BookStore(){
        queryResult = new QueryResult();
        chart = new ArrayList<>();
        news = new ArrayList<>();
    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static BookStore getInstance() {
        if (instance == null)
            instance = new BookStore();
        return instance;
    }

    /**
     * @return ArrayList<Book> -> the bookList
     */
    public ArrayList<Book> getBooks() {
        return queryResult.getBookList();
    }

    /**
     * @return ArrayList<Book> -> the chartList
     */
    public ArrayList<Book> getChart() {
        return chart;
    }

    /**
     * @return ArrayList<Book> -> the newsList
     */
    public ArrayList<Book> getNews() {
        return news;
    }

    /**
     * setChanged() must come first; otherwise Observable.notifyObservers does nothing. The int
     * reaches each observer's update as a boxed Integer.
     */
    public void notify(int event) {
        setChanged();
        notifyObservers(event);
    }

    /**
     * @return QueryResult -> the QueryResult
     */
    public QueryResult getQueryResult() {
        return queryResult;
    }

    /**
     * Passing false sends nothing; no event marks an error as cleared.
     */
    public void setError(boolean error) {
        if (error) {
            setChanged();
            // error event code
            notifyObservers(Constants.ERROR);
        }
    }
}
