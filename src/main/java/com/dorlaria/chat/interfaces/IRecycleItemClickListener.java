package com.dorlaria.chat.interfaces;

import android.view.View;

/**
 * A tap or long press on a RecyclerView row: the row's view, its position and the row's data.
 */
public interface IRecycleItemClickListener {
    void onItemClick(View v, int position, Object data);

    void onItemLongClick(View v, int position, Object data);
}
