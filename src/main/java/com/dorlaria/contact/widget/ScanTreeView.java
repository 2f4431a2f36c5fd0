package com.dorlaria.contact.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlaria.R;

import java.util.List;

/**
 * A tree browsed level by level: a list of the current level's nodes under a panel of columns, one column per
 * level opened (the path from the top). The listener holds the columns; {@link #initTabColumn()} redraws them.
 * Clicking a column reports it, then drops the columns after it; the panel's delete button clears the path.
 * The list may be pulled to refresh and reports its end, for paging.
 */
public class ScanTreeView extends LinearLayout {
    private View panel;
    private LinearLayout columns;
    private ListView listView;
    private RefreshLayout refreshLayout;
    private ScanTreeListener listener;

    /** The owner of the columns. */
    public interface ScanTreeListener<T> {
        /** The columns shown, first level first; the view drops the ones after a clicked column. */
        List<T> columnData();

        String getColumnName(int position);

        void onColumnClick(int position, T column);

        /** The delete button of the panel. */
        void deleteBtn();
    }

    public ScanTreeView(Context context) {
        this(context, null);
    }

    public ScanTreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_scan_tree, this, true);
        panel = findViewById(R.id.scan_tree_panel);
        columns = (LinearLayout) findViewById(R.id.scan_tree_columns);
        listView = (ListView) findViewById(R.id.scan_tree_list);
        refreshLayout = (RefreshLayout) findViewById(R.id.scan_tree_refresh);
        findViewById(R.id.scan_tree_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.deleteBtn();
                }
            }
        });
    }

    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setScanTreeListener(ScanTreeListener listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        listView.setOnItemClickListener(itemClickListener);
    }

    /** Pull to refresh the list (off until a listener is set). */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener refreshListener) {
        refreshLayout.setEnabled(refreshListener != null);
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    /** Told when the list is scrolled to its last row, to load the next page. */
    public void setOnLoadListener(RefreshLayout.OnLoadListener loadListener) {
        refreshLayout.setOnLoadListener(loadListener);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && view.getCount() > 0
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    refreshLayout.load();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public RefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public void showPanel() {
        panel.setVisibility(VISIBLE);
    }

    public void hidePanel() {
        panel.setVisibility(GONE);
    }

    /** Redraws the columns from the listener's data; the panel shows when there is one at least. */
    @SuppressWarnings("unchecked")
    public void initTabColumn() {
        columns.removeAllViews();
        final List<Object> data = listener == null ? null : listener.columnData();
        if (data == null || data.isEmpty()) {
            hidePanel();
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            final int position = i;
            TextView column = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_scan_tree_column,
                    columns, false);
            column.setText(i == 0 ? listener.getColumnName(i) : " > " + listener.getColumnName(i));
            column.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object clicked = data.get(position);
                    listener.onColumnClick(position, clicked);
                    List<Object> now = listener.columnData();
                    while (now != null && now.size() > position + 1) {
                        now.remove(now.size() - 1);
                    }
                    initTabColumn();
                }
            });
            columns.addView(column);
        }
        showPanel();
    }
}
