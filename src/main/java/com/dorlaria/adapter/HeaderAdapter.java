/*
 * Generic RecyclerView adapter whose members all do nothing, return null or report zero rows. The
 * constructor only builds a LayoutInflater from the given context, so subclasses must override
 * these members to show anything.
 */
package com.dorlaria.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class HeaderAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    private LayoutInflater inflater;

    public HeaderAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(T holder, int position) {

    }

    public HeaderWrapper getHeader() {
        return null;
    }

    @Override
    public int getItemCount() {
        return 0;
    }

}
