/*
 * Fills a top-quote card from a TopQuote: search count, author, quote text, last search date, and
 * a random handle color and background. It also wires the copy and search buttons. When the host
 * is MainActivity, a missing author or text is made INVISIBLE so the card keeps its space;
 * elsewhere it is GONE. The search button reopens MainActivity with the quote's author and text
 * and a flag to start searching. Row clicks are set separately through setOnItemClickListener, and
 * removal needs no cleanup.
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
import com.drarotro.shabookam.model.TopQuote;
import com.drarotro.shabookam.utils.ClipboardUtility;
import com.drarotro.shabookam.utils.ColorCommon;
import com.drarotro.shabookam.utils.Constants;

import java.text.ParseException;
import java.util.Date;

/**
 * ViewHolder to handle the Top Quotes
 */
public class TopQuoteViewHolder extends BaseViewHolder<TopQuote> {

    private View quoteHandle;
    private TextView quoteHit;
    /**
     * The same view passed to the constructor, shadowing ViewHolder.itemView.
     */
    public View itemView;
    private Button copyClipboard;
    private Button search;
    private TextView quoteDate;
    private TextView quoteAuthors;
    private TextView quoteText;
    private ImageView background;





    public TopQuoteViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
        this.quoteText = itemView.findViewById(R.id.quoteText);
        this.quoteAuthors = itemView.findViewById(R.id.quoteAuthors);
        this.quoteHit = itemView.findViewById(R.id.quoteHit);
        // copyClipboard, search and quoteHandle may be absent from a given card layout, so each is
        // null-checked before use.
        this.copyClipboard = itemView.findViewById(R.id.copyClipboard);
        this.search = itemView.findViewById(R.id.action_search);
        this.quoteDate = itemView.findViewById(R.id.quoteDate);
        this.quoteHandle = itemView.findViewById(R.id.quote_handle);
        this.background = itemView.findViewById(R.id.background_quote);

    }

    @Override
    public void bindToModel(final TopQuote model, final Activity activity) {

        boolean isMainActivity = activity instanceof MainActivity;

        // Stores the bound quote as the row view's tag, replacing an earlier quote's tag when the
        // holder is reused.
        this.itemView.setTag(model);


        // For a counter of 12 this gives the number_of_searches text, a space, then 12.
        String hitString = activity.getString(R.string.number_of_searches) + " " + model.getCounter();
        this.quoteHit.setText(hitString);

        if (model.getAuthor() != null && !model.getAuthor().isEmpty()) {
            String author = activity.getString(R.string.author_full_stop) + " " + model.getAuthor();
            this.quoteAuthors.setText(author);
            this.quoteAuthors.setVisibility(View.VISIBLE);


            // When both author and query are present, the query listener set further down replaces
            // this one. So the button copies the author only when the query is empty.
            if (this.copyClipboard != null) {
                this.copyClipboard.setOnClickListener(view -> {
                    ClipboardUtility.copyToClipboard(activity, model.getAuthor());
                });
            }
        } else {
            this.quoteAuthors.setVisibility(isMainActivity ? View.INVISIBLE : View.GONE);
        }


        if (model.getQuery() != null && !model.getQuery().isEmpty()) {

            this.quoteText.setText(model.getQuery());
            this.quoteText.setVisibility(View.VISIBLE);


            if (this.copyClipboard != null) {

                this.copyClipboard.setOnClickListener(view -> ClipboardUtility.copyToClipboard(activity, model.getQuery()));
            }
        } else {
            this.quoteText.setVisibility(isMainActivity ? View.INVISIBLE : View.GONE);
        }

        if (this.search != null) {
            this.search.setOnClickListener(view -> {
                Intent intent = new Intent(activity, MainActivity.class);
                // Author or query may be null here; the extras are then put as null.
                intent.putExtra(MainActivity.AUTHOR_EXTRA, model.getAuthor());
                intent.putExtra(MainActivity.QUOTE_EXTRA, model.getQuery());
                intent.putExtra(MainActivity.START_SEARCH_EXTRA, true);
                activity.startActivity(intent);
            });
        }

        // The stored date must match FIREBASE_DATE_FORMATTER. A null or unparsable value hides the
        // label but keeps its space.
        if (model.getLastDate() != null) {
            try {
                Date quoteDate = Constants.FIREBASE_DATE_FORMATTER.parse(model.getLastDate());
                if (quoteDate != null) {
                    String printableQuoteDate = activity.getString(R.string.last_searched) + " "
                            + Constants.PRINTABLE_DATE_FORMATTER.format(quoteDate);

                    this.quoteDate.setText(printableQuoteDate);
                    this.quoteDate.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                this.quoteDate.setVisibility(View.INVISIBLE);
            }
        } else {
            this.quoteDate.setVisibility(View.INVISIBLE);
        }

        // A new random color and background are drawn on every bind, so a reused or rebound card
        // can change look.
        if (this.quoteHandle != null)
            this.quoteHandle.setBackgroundColor(ColorCommon.nextRandomColor(activity));

        this.background.setImageDrawable(ColorCommon.nextRandomQuoteBackground(activity));

    }

    @Override
    public void setOnItemClickListener(View.OnClickListener onClickListener) {
        // Replaces any earlier row click listener, including none set by bindToModel.
        this.itemView.setOnClickListener(onClickListener);
    }

    @Override
    public void onItemRemoved(FirebaseAsync<TopQuote> async) {
        // Do nothing
    }
}
