/*
 * Binds the default load-more footer to the adapter's load state, showing a spinner with loading
 * text, a no-more message, or an error message that retries on tap. The constructor looks up the
 * views once by the footer layout's ids, and bindDateView sets them again on each bind.
 */
package com.dorlaria.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlaria.R;

public class DefaultBottomViewHolder<T> extends RecyclerView.ViewHolder {

    private final LinearLayout container;
    private final ProgressBar pb;
    private final TextView content;

    public DefaultBottomViewHolder(View itemView) {
        super(itemView);
        container = (LinearLayout) itemView.findViewById(R.id.footer_container);
        pb = (ProgressBar) itemView.findViewById(R.id.progressbar);
        content = (TextView) itemView.findViewById(R.id.content);
    }

    /**
     * Any state other than the three listed, such as 0, leaves the views as the last bind set
     * them. Returns itself so the adapter can keep the holder.
     */
    public RecyclerView.ViewHolder bindDateView(final ILoadMoreEven adapter) {
        final ILoadMoreEven.OnLoadMoreListener loadMoreListener = adapter.getLoadMoreListener();
        int loadState = adapter.getLoadState();
        switch (loadState) {
            case ILoadMoreEven.STATE_LOADING: // 正在加载更多
                content.setVisibility(View.VISIBLE);
                content.setText(R.string.text_load_more);
                // Clearing the listener stops a holder last bound in the error state from still
                // retrying on tap.
                container.setOnClickListener(null);
                pb.setVisibility(View.VISIBLE);
                break;
            case ILoadMoreEven.STATE_LASTED: // 加载到最后
                pb.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
                container.setOnClickListener(null);
                content.setText(R.string.text_no_more);
                break;
            case ILoadMoreEven.STATE_ERROR: // 加载错误
                container.setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);
                content.setText(R.string.text_load_error);
                // In the error state, a tap on the footer switches the text and spinner back to
                // loading and calls the load-more listener again.
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap changes only this holder's views; the adapter's loadState stays
                        // STATE_ERROR until other code sets it.
                        content.setText(R.string.text_load_more);
                        pb.setVisibility(View.VISIBLE);
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                    }
                });
                break;
        }
        return this;
    }
}
