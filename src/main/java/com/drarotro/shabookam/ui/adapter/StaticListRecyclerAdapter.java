/*
 * Shows a fixed list of Filterable items in a RecyclerView, narrowed by a lower-cased text filter.
 * The caller's list is kept as the unfiltered source, and a separate copy holds what is displayed.
 * View holders are built reflectively, and either the first or the last row can use an alternate
 * layout. Dismissing a row removes it from both lists and remembers it.
 */
package com.drarotro.shabookam.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.model.Filterable;
import com.drarotro.shabookam.ui.touch.ItemTouchHelperAdapter;
import com.drarotro.shabookam.ui.viewholder.BaseViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * VH needs a public constructor taking a single View for the reflective creation in
 * onCreateViewHolder.
 */
public class StaticListRecyclerAdapter<M extends Filterable, VH extends BaseViewHolder<M>> extends RecyclerView.Adapter<VH>
                                        implements ItemTouchHelperAdapter, Serializable {

    private static final int SMALL_LAYOUT = 1;
    private static final int ALTERNATE_LAYOUT = 0;

    private Class<VH> vhClass;
    private Activity context;
    private int itemLayout;
    private ArrayList<M> filteredList;
    private LayoutInflater inflater;
    private ArrayList<M> unfilteredList;
    private String filter;
    private View.OnClickListener itemClickListener;
    private M lastRemoved;
    private int alternativeLayout;
    private boolean first;

    public StaticListRecyclerAdapter(Activity activity, Class<VH> vhClass,
                                     int itemLayout, ArrayList<M> items){
        // -1 disables the alternate layout.
        this(activity, vhClass, itemLayout, -1, false, items);
    }

    public StaticListRecyclerAdapter(Activity activity, Class<VH> vhClass, int itemLayout,
                                     int alternativeLayout, boolean first, ArrayList<M> items) {
        this.context = activity;
        inflater = LayoutInflater.from(activity);
        this.vhClass = vhClass;
        this.itemLayout = itemLayout;
        this.alternativeLayout = alternativeLayout;
        // The caller's list is kept by reference, so dismissals also remove items from the
        // caller's list; the displayed list is a separate copy.
        this.unfilteredList = items;
        this.filteredList = new ArrayList<>(items);
        this.first = first;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            int layout = (viewType == ALTERNATE_LAYOUT)? alternativeLayout : itemLayout;
            View v = inflater.inflate(layout, parent, false);

            try {
                return vhClass.getConstructor(View.class).newInstance(v);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        return null;
    }


    @Override
    public int getItemViewType(int position) {

        // With 5 items and an alternative layout, first false styles position 4 and first true
        // styles position 0.
        if(position == filteredList.size() - 1 && alternativeLayout != -1 && !first)
            return ALTERNATE_LAYOUT;
        else if(position == 0 && alternativeLayout != -1 && first)
            return ALTERNATE_LAYOUT;



        return SMALL_LAYOUT;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.bindToModel(filteredList.get(position), context);

        if(itemClickListener != null)
            holder.setOnItemClickListener(itemClickListener);

        // A delete button in the row, when present, gets the same click listener as the row
        // itself.
        View v = holder.itemView.findViewById(R.id.action_delete);
        if(v != null)
            v.setOnClickListener(itemClickListener);
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    @Override
    public void onItemDismiss(int position) {
        lastRemoved = filteredList.remove(position);
        // Removes the first element equal to the dismissed item from the source list, so the item
        // does not return on the next filter.
        unfilteredList.remove(lastRemoved);
        notifyItemRemoved(position);
    }

    public M getLastRemoved() {
        return lastRemoved;
    }

    public void setItemClickListener (View.OnClickListener listener) {
        itemClickListener = listener;
    }

    public void setFilter(String filter) {
        // The argument must be non-null because it is lower-cased; the null, unfiltered state
        // exists only before the first call.
        this.filter = filter.toLowerCase(Locale.getDefault());
        applyFilter();
        notifyDataSetChanged();
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Matching is left to each item's isCompliant, which receives the already lower-cased filter.
     */
    private void applyFilter() {
        filteredList.clear();
        if (filter == null) {
            filteredList.addAll(unfilteredList);
        } else {
            for (M item : unfilteredList) {
                if (item.isCompliant(filter)) {
                    filteredList.add(item);
                }
            }
        }
    }

    public ArrayList<M> getCurrentList () {
        return filteredList;
    }

    public ArrayList<M> getInitialList(){
        return unfilteredList;
    }
}
