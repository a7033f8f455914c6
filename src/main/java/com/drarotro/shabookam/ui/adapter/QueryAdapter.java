/*
 * Lists recent search queries and runs a query again when one is tapped. A tap shows the FAB
 * progress circle, registers as an observer of BookStore, starts a BookFinderTask and records a
 * query hit. When BookStore notifies, update stops observing, stores the finished query in the
 * recent-query cache or flags an error, and starts the circle's final animation. When that
 * animation ends, onFABProgressAnimationEnd opens the search results unless an error was flagged.
 * Swiping an item removes it from the list and the cache, with an undo action.
 */
package com.drarotro.shabookam.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SearchResultActivity;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.firebase.TopQuotesManager;
import com.drarotro.shabookam.model.QueryResult;
import com.drarotro.shabookam.net.BookFinderTask;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.ui.touch.ItemTouchHelperAdapter;
import com.drarotro.shabookam.ui.viewholder.QueryViewHolder;
import com.drarotro.shabookam.utils.Constants;
import com.drarotro.shabookam.utils.StringUtils;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.github.jorgecastilloprz.listeners.FABProgressListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * queryResults is the same list the superclass holds as its unfiltered list, and this class reads
 * it directly for binding and counting.
 */
public class QueryAdapter extends StaticListRecyclerAdapter<QueryResult, QueryViewHolder> implements Observer,
        FABProgressListener, ItemTouchHelperAdapter {

    private Activity activity;
    private BookStore bookStore;
    private int itemLayout;
    private boolean error;
    private FABProgressCircle fabProgressCircle;
    private String language;
    private CacheManager cacheManager;
    private QueryResult currentQueryResult;
    private ArrayList<QueryResult> queryResults;


    /**
     * Delay in milliseconds before the progress button is hidden after the results screen is
     * launched.
     */
    private static final int DEFAULT_DELAY_TO_DISMISS_BUTTON = 1000;

    public QueryAdapter(ArrayList<QueryResult> list, int itemLayout, Activity context, String language, FABProgressCircle fabProgressCircle) {
        super(context, QueryViewHolder.class, itemLayout, list);
        this.queryResults = list;
        this.itemLayout = itemLayout;
        this.activity = context;
        bookStore = BookStore.getInstance();
        error = false;
        this.fabProgressCircle = fabProgressCircle;
        // The adapter listens for the end of the circle's final animation, which drives
        // onFABProgressAnimationEnd.
        this.fabProgressCircle.attachListener(this);
        this.fabProgressCircle.setVisibility(View.INVISIBLE);
        this.language = language;
        cacheManager = CacheManager.getInstance(context);
    }

    @NonNull
    @Override
    public QueryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new QueryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull QueryViewHolder holder, int position) {

        QueryResult queryResult = queryResults.get(position);
        if (queryResult != null) {
            holder.bindToModel(queryResult, activity);

            // The tapped result is remembered so update can stamp its date once the search
            // completes.
            holder.setOnItemClickListener(view -> {
                currentQueryResult = queryResult;
                fabProgressCircle.setVisibility(View.VISIBLE);
                fabProgressCircle.show();
                // Observation starts before the task runs, so the BookStore notification for this
                // search is not missed.
                bookStore.addObserver(this);
                new BookFinderTask(queryResult.getBaseQuery(), queryResult.getBaseAuthor()).execute(activity);
                TopQuotesManager.writeNewQueryHit(queryResult.getBaseQuery(), queryResult.getBaseAuthor(), language);
            });
        }

    }

    @Override
    public int getItemCount() {
        return queryResults.size();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o.equals(bookStore)) {

            // The observer removes itself before checking the code, so any code other than 3 or
            // 1001 ends observation with no effect. The error flag is cleared for each outcome.
            bookStore.deleteObserver(this);
            error = false;
            if (arg instanceof Integer) {
                int code = (Integer) arg;
                if (code == 3) {
                    fabProgressCircle.beginFinalAnimation();

                    QueryResult result = new QueryResult();
                    QueryResult bookStoreQueryResult = bookStore.getQueryResult();
                    // The cached copy stores the query, author and complex query converted by
                    // generateFirebasePath, not the raw BookStore values.
                    result.setComplexQuery(StringUtils.generateFirebasePath(bookStoreQueryResult.getComplexQuery()));
                    result.setBaseAuthor(StringUtils.generateFirebasePath(bookStoreQueryResult.getBaseAuthor()));
                    result.setBaseQuery(StringUtils.generateFirebasePath(bookStoreQueryResult.getBaseQuery()));
                    // The date is cloned so the cache and the tapped item do not share BookStore's
                    // Date instance; both of them hold the same copy.
                    Date copy = (Date) bookStoreQueryResult.getDate().clone();
                    result.setDate(copy);
                    currentQueryResult.setDate(copy);
                    cacheManager.addRecentQuery(result);
                    Log.d("INFOCAT_INSTABOOK", "update in Query Adapter");

                } else if (code == Constants.ERROR) {
                    // service not available
                    error = true;
                    Snackbar.make(fabProgressCircle, R.string.service_not_available, Snackbar.LENGTH_LONG).show();
                    fabProgressCircle.beginFinalAnimation();
                }
            }
        }
    }

    @Override
    public void onFABProgressAnimationEnd() {
        // Reached only after beginFinalAnimation, which update calls on success and on
        // Constants.ERROR; the flag set there decides whether results open.
        if (!error) {
            Intent i = new Intent(activity, SearchResultActivity.class);
            activity.startActivity(i);
            // The button stays visible for one second after the activity starts and is then
            // hidden.
            new Handler().postDelayed(() -> fabProgressCircle.setVisibility(View.INVISIBLE), DEFAULT_DELAY_TO_DISMISS_BUTTON);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Removal applies to both the visible list and the cache, and undo reverses both at the
        // same position.
        QueryResult item = queryResults.remove(position);
        cacheManager.removeRecentQuery(item);
        notifyItemRemoved(position);

        Snackbar snack = Snackbar.make(fabProgressCircle, R.string.research_removed, Snackbar.LENGTH_LONG);
        snack.setAction(activity.getString(R.string.annulla).toUpperCase(Locale.getDefault()), view -> {
            queryResults.add(position, item);
            cacheManager.addRecentQuery(item);
            notifyItemInserted(position);
        }).setActionTextColor(Color.YELLOW);

        snack.show();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }
}
