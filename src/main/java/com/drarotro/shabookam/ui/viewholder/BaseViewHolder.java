/*
 * Base for RecyclerView holders bound to a model type M. Each subclass fills its views from a
 * model and the host activity, reacts to removal through a FirebaseAsync, and accepts a click
 * listener.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.firebase.FirebaseAsync;

import java.io.Serializable;

public abstract class BaseViewHolder<M> extends RecyclerView.ViewHolder implements Serializable {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
    abstract public void bindToModel(M model, Activity activity);
    abstract public void onItemRemoved(FirebaseAsync<M> async);
    abstract public void setOnItemClickListener(View.OnClickListener listener);
}
