/*
 * Fills a card for a stored search: its query text, author, search count and last search date,
 * with a random stripe color and background. The copy button copies the query when there is one
 * and the author otherwise. The search button opens the main screen with the same author and query
 * and a flag asking it to start the search. Clicks on the card and removal are not handled.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.model.QueryHit;
import com.drarotro.shabookam.utils.ClipboardUtility;
import com.drarotro.shabookam.utils.ColorCommon;
import com.drarotro.shabookam.utils.Constants;

public class QueryHitViewHolder extends BaseViewHolder<QueryHit> {

    /**
     * Holds the same view passed to the superclass constructor.
     */
    public View itemView;
    private TextView quoteText;
    private TextView quoteAuthors;
    private TextView quoteHit;
    private Button copyClipboard;
    private TextView lastSearched;
    private Button search;
    private View quoteHandle;
    private ImageView background;

    public QueryHitViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
        quoteText = itemView.findViewById(R.id.quoteText);
        quoteAuthors = itemView.findViewById(R.id.quoteAuthors);
        quoteHit = itemView.findViewById(R.id.quoteHit);
        copyClipboard = itemView.findViewById(R.id.copyClipboard);
        search = itemView.findViewById(R.id.action_search);
        lastSearched = itemView.findViewById(R.id.quoteDate);
        quoteHandle = itemView.findViewById(R.id.quote_handle);
        background = itemView.findViewById(R.id.background_quote);
    }

    @Override
    public void bindToModel(QueryHit queryHit, Activity activity) {
        // The label and the counter joined by a space, e.g. a counter of 3 gives the label
        // followed by " 3".
        String hitText = activity.getString(R.string.number_of_searches) + " " + queryHit.getCounter();
        quoteHit.setText(hitText);

        // A null and an empty author are treated alike: the line is hidden. With neither author
        // nor query the copy button does nothing.
        copyClipboard.setOnClickListener(null);
        // The reset above keeps a recycled card from copying the previous hit; the query listener
        // below is set after this one, so when both author and query are present the button copies
        // the query.
        if (queryHit.getAuthor() != null && !queryHit.getAuthor().isEmpty()) {
            String authorName = activity.getString(R.string.author_full_stop) + " " + queryHit.getAuthor();
            quoteAuthors.setText(authorName);
            quoteAuthors.setVisibility(View.VISIBLE);

            copyClipboard.setOnClickListener(view -> ClipboardUtility.copyToClipboard(activity, queryHit.getAuthor()));
        } else {
            quoteAuthors.setVisibility(View.GONE);
        }
        if (queryHit.getQuery() != null && !queryHit.getQuery().isEmpty()) {
            quoteText.setText(queryHit.getQuery());
            quoteText.setVisibility(View.VISIBLE);

            copyClipboard.setOnClickListener(view -> ClipboardUtility.copyToClipboard(activity, queryHit.getQuery()));
        } else {
            quoteText.setVisibility(View.GONE);
        }
        if (search != null) {
            // The intent carries author and query as they are, null included, plus the start flag.
            search.setOnClickListener(view -> {
                Intent searchIntent = new Intent(activity, MainActivity.class);
                searchIntent.putExtra(MainActivity.AUTHOR_EXTRA, queryHit.getAuthor());
                searchIntent.putExtra(MainActivity.QUOTE_EXTRA, queryHit.getQuery());
                searchIntent.putExtra(MainActivity.START_SEARCH_EXTRA, true);
                activity.startActivity(searchIntent);
            });
        }

        // Without a date the line is hidden rather than showing the bare label.
        if (queryHit.getDate() != null) {
            String date = activity.getString(R.string.last_searched) + " " + Constants.PRINTABLE_DATE_FORMATTER.format(queryHit.getDate());
            lastSearched.setText(date);
            lastSearched.setVisibility(View.VISIBLE);
        } else {
            lastSearched.setVisibility(View.GONE);
        }

        // pick a random color and apply to the stripe at the left of the quote card
        quoteHandle.setBackgroundColor(ColorCommon.nextRandomColor(activity));
        // Stripe and background are picked again on every bind, so a rebound card can change
        // colors.
        background.setImageDrawable(ColorCommon.nextRandomQuoteBackground(activity));
    }

    @Override
    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {

    }

    @Override
    public void onItemRemoved(FirebaseAsync<QueryHit> callback) {

    }
}
