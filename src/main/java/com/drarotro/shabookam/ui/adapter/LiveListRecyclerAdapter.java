/*
 * Shows a list of model objects that follows a Firebase Realtime Database query. Each value event
 * rebuilds the full list from the snapshot's children and drops entries that fail conversion or
 * lack required fields. It then rebuilds the displayed subset through the text filter and redraws.
 * The listener is attached by startListening and detached by stopListening, which callers pair
 * with their lifecycle. View holders are built reflectively, and one position can use an alternate
 * layout: the last item, or the item passed to setHighlighted.
 */
package com.drarotro.shabookam.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.model.BookClick;
import com.drarotro.shabookam.model.Filterable;
import com.drarotro.shabookam.model.QueryHit;
import com.drarotro.shabookam.model.TrendingBook;
import com.drarotro.shabookam.ui.touch.ItemTouchHelperAdapter;
import com.drarotro.shabookam.ui.viewholder.BaseViewHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * M must be Filterable because applyFilter calls isCompliant on each item, and VH must have a
 * public constructor taking a single View because onCreateViewHolder instantiates it reflectively.
 */
public class LiveListRecyclerAdapter<M extends Filterable, VH extends BaseViewHolder<M>> extends RecyclerView.Adapter<VH> implements  ItemTouchHelperAdapter {

    /**
     * View type values returned by getItemViewType; ALTERNATE_LAYOUT selects alternativeLayout in
     * onCreateViewHolder.
     */
    private static final int SMALL_LAYOUT = 1;
    private static final int ALTERNATE_LAYOUT = 0;
    private Class<M> mClass;
    private Class<VH> vhClass;
    private Activity context;
    private int itemLayout;
    private int alternativeLayout;
    private Query query;
    private ValueEventListener listener;
    private ArrayList<M> filteredList;
    private LayoutInflater inflater;
    private ArrayList<M> unfilteredList;
    private String filter;
    private View.OnClickListener itemClickListener;
    private M lastRemoved;
    private M highlighted;
    private boolean highlightedRequest;

    /**
     * Passing -1 as the alternative layout turns the alternate view type off, so every row uses
     * itemLayout.
     */
    public LiveListRecyclerAdapter(Activity activity, Class<M> mClass,
                                   Class<VH> vhClass, int itemLayout, Query query){
        this(activity, mClass, vhClass, itemLayout, -1, query, null);
        highlightedRequest = false;
    }

    public LiveListRecyclerAdapter(Activity activity, Class<M> mClass,
                                   Class<VH> vhClass, int itemLayout, int alternativeLayout, Query query){
        this(activity, mClass, vhClass, itemLayout, alternativeLayout, query, null);
        highlightedRequest = false;
    }

    public LiveListRecyclerAdapter(Activity activity, Class<M> mClass,
                                   Class<VH> vhClass, int itemLayout, int alternativeLayout,
                                   Query query, View.OnClickListener itemClickListener) {
        this.context = activity;
        inflater = LayoutInflater.from(activity);

        this.mClass = mClass;
        this.vhClass = vhClass;
        this.itemLayout = itemLayout;
        this.alternativeLayout = alternativeLayout;
        this.filteredList = new ArrayList<>();
        unfilteredList = new ArrayList<>();

        this.query = query;
        this.itemClickListener = itemClickListener;

    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = (viewType == ALTERNATE_LAYOUT)? alternativeLayout : itemLayout;
        View v = inflater.inflate(layout, parent, false);

        try {
            // Any reflection failure is printed and the method falls through to return null.
            return vhClass.getConstructor(View.class).newInstance(v);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {

        // With 4 items and no highlight request, position 3 gets the alternate layout. After
        // setHighlighted, the item comparing equal to highlighted gets it instead, wherever it is.
        if(alternativeLayout != -1) {
            if(!highlightedRequest){
                if(position == filteredList.size() - 1)
                    return ALTERNATE_LAYOUT;
            }
            else{
                if(filteredList.get(position).equals(highlighted))
                    return ALTERNATE_LAYOUT;
            }
        }

        return SMALL_LAYOUT;
    }

    /**
     * From here on getItemViewType matches by equality with this item instead of choosing the last
     * position.
     */
    public void setHighlighted(M item){
        this.highlighted = item;
        highlightedRequest = true;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.bindToModel(filteredList.get(position), context);

        if(itemClickListener != null)
            holder.setOnItemClickListener(itemClickListener);

        // The item is looked up again by equality because earlier removals shift positions after
        // this holder was bound.
        holder.onItemRemoved(item -> remove(filteredList.indexOf(item)));
    }

    /**
     * Only the displayed list changes; unfilteredList still holds the item, so the next snapshot
     * or setFilter call brings it back.
     */
    private void remove(int position) {
        lastRemoved = filteredList.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    /**
     * The listener is created once and reused, so stopListening can remove the same instance that
     * was added.
     */
    public void startListening(){
        if(listener == null)
            initListener();

        query.addValueEventListener(listener);
    }

    private void initListener() {

        listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each snapshot replaces the whole list rather than merging into it.
                unfilteredList.clear();
                Iterator<DataSnapshot> it = dataSnapshot.getChildren().iterator();
                DataSnapshot ds;

                while(it.hasNext()) {
                    ds = it.next();
                    try {
                        M item = ds.getValue(mClass);
                        // BookClick and TrendingBook entries are kept only when their book is
                        // present. A QueryHit is dropped only when both author and query are null.
                        if(item instanceof BookClick){
                            if(((BookClick) item).getBook() != null)
                                unfilteredList.add(item);
                        }else if(item instanceof TrendingBook){
                            if(((TrendingBook) item).getBook() != null)
                                unfilteredList.add(item);
                        }else if(item instanceof QueryHit){
                            if(((QueryHit) item).getAuthor() == null && ((QueryHit) item).getQuery() == null)
                                continue;

                            unfilteredList.add(item);
                        }
                        else {
                            unfilteredList.add(item);
                        }
                    } catch (DatabaseException ignored) { }
                }

                // The filter is re-applied on every snapshot so the displayed list stays
                // consistent with the current filter text.
                applyFilter();
                notifyDataSetChanged();
            }

            // On cancellation the list keeps its last contents.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) { /* ignore */ }
        };
    }

    public void stopListening(){
        if(listener != null)
            query.removeEventListener(listener);

    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    @Override
    public void onItemDismiss(int position) {
        remove(position);
    }

    public M getLastRemoved() {
        return lastRemoved;
    }

    /**
     * The filter is stored as given, without case folding; null shows every item.
     */
    public void setFilter(String filter){
        this.filter = filter;
        applyFilter();
        notifyDataSetChanged();
    }

    public String getFilter(){
        return filter;
    }

    private void applyFilter(){
        filteredList.clear();
        if (filter == null){
            filteredList.addAll(unfilteredList);
        } else {
            for (M item: unfilteredList) {
                if (item.isCompliant(filter)){
                    filteredList.add(item);
                }
            }
        }
    }

    public void setItemClickListener(View.OnClickListener listener){
        itemClickListener = listener;
    }

    /**
     * Returns the adapter's own list, so changes made to it alter what is displayed without any
     * notification.
     */
    public ArrayList<M> getCurrentList(){
        return filteredList;
    }
}
