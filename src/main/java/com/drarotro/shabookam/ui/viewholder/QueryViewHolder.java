/*
 * Shows one saved query as a single readable line with its date, and tags the row with the query
 * result so the click listener set through setOnItemClickListener can read it back.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.model.QueryResult;
import com.drarotro.shabookam.utils.Constants;
import com.drarotro.shabookam.utils.StringUtils;

public class QueryViewHolder extends BaseViewHolder<QueryResult> {

    private View itemView;
    private TextView queryText;
    private TextView queryDate;

    public QueryViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
        queryText = itemView.findViewById(R.id.queryText);
        queryDate = itemView.findViewById(R.id.queryDate);
    }

    @Override
    public void bindToModel(QueryResult queryResult, Activity activity) {
        itemView.setTag(queryResult);

        // obtains the query as a single string to show to the user
        String printableQuery = StringUtils.getPrintableQuery(queryResult.getComplexQuery(), activity);
        queryText.setText(printableQuery);

        // transform the date into a printable string
        String date = Constants.PRINTABLE_DATE_FORMATTER.format(queryResult.getDate());
        queryDate.setText(date);
    }

    @Override
    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        // The whole row is the only clickable part.
        itemView.setOnClickListener(onItemClickListener);
    }

    @Override
    public void onItemRemoved(FirebaseAsync<QueryResult> callback) {

    }
}
