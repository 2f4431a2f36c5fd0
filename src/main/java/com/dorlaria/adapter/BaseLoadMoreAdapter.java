/*
 * A RecyclerView adapter base that adds extra rows around a subclass's data: an optional header at
 * position 0, a single empty or error placeholder when the data is empty, and a load-more footer
 * after the data. getItemCount and getItemViewType map adapter positions to these row types, and
 * onCreateViewHolder and onBindViewHolder dispatch on them. Data positions are shifted by one when
 * a header exists, before they reach the subclass hooks. The scroll listener installed by
 * attachRecyclerView decides when the footer row is added and when onLoadMore fires, and loadState
 * then decides what the footer shows.
 */
package com.dorlaria.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlaria.R;

public abstract class BaseLoadMoreAdapter<T> extends RecyclerView.Adapter implements ILoadMoreEven<T> {

    /**
     * Row type shown when the data is empty: TYPE_EMPT after showEmpty, TYPE_ERROR after
     * showError. While it is 0, an empty list counts no placeholder row.
     */
    private int currentType;
    /**
     * Custom footer view. When it is null, onCreateViewHolder inflates the default footer layout,
     * and that footer is bound by DefaultBottomViewHolder instead of the onBottomViewHolder hooks.
     */
    private View loadMoreView;
    private View emptyView;
    private View errorView;
    private View headerView;
    private RecyclerView.ViewHolder bottomViewHolder;//表尾的布局ViewHolder，其目的可以通过其来获取到其中某些view
    /**
     * 1 is loading, 2 is the last page and 3 is an error. It is 0 before any load and after
     * closeLoadmoreView, and isLoadingMore treats 0 as not loading.
     */
    public int loadState;//上拉加载时的状态
    /**
     * getItemCount adds the footer row only while this is true and the data is not empty. The
     * scroll listener sets it and clears it.
     */
    private boolean enableLoadMore = false;//控制是否显示默认的表尾布局
    private boolean enableLoadMoreSetting = false;//是否开启上拉加载

    private boolean enableShowOtherState = false;//控制是否显示提示布局

    /**
     * The scroll listener reads this before requesting more data, and the footer bind reads it to
     * choose STATE_LASTED.
     */
    private boolean isHasMore = true;//控制是否还有更多数据

    private OnItemClickListener<T> clickListener;
    private OnLoadMoreListener loadMoreListener;//上拉加载监听

    /**
     * Kept by attachRecyclerView; closeLoadmoreView does nothing while it is null.
     */
    private RecyclerView recyclerView;

    /**
     * Handles the four reserved TYPE_* values itself and passes every other view type to
     * onViewHolderCreate, so types returned by getItemViewTypes must not equal any of them.
     * Header, error and empty rows reuse the single view set for each, and a missing view makes
     * creation fail with NullPointerException.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                if(headerView == null){
                    throw new NullPointerException("Did you forget init HeaderView?");
                }
                return new RecycleHolder<>(headerView);
            case TYPE_ERROR:
                if(errorView == null){
                    throw new NullPointerException("Did you forget init errorView?");
                }
                return new RecycleHolder<>(errorView);
            case TYPE_EMPT:
                if(emptyView == null){
                    throw new NullPointerException("Did you forget init EmptyView?");
                }
                return new RecycleHolder<>(emptyView);
            case TYPE_BOTTOM:
                if (loadMoreView != null) {
                    // A custom footer view needs onBottomViewHolderCreate overridden; the default
                    // returns null, which throws below.
                    RecyclerView.ViewHolder holder = onBottomViewHolderCreate(loadMoreView);
                    if (holder == null) {
                        throw new RuntimeException("You must impl onBottomViewHolderCreate() and return your own holder ");
                    }
                    return holder;
                }
                //没有自定义表尾时，加载默认的加载更多布局
                View loadView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_footer_new, parent, false);//加载更多的
                return new DefaultBottomViewHolder(loadView);
            default:
                break;
        }
        return onViewHolderCreate(parent, viewType);
    }

    /**
     * Binds according to the type getItemViewType reports for the position. Placeholder and header
     * rows go to their hooks, and the footer gets its load state. Data rows get click listeners
     * and a header-adjusted index for onViewHolderBind.
     */
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_HEADER:
                onHeaderHolderBind(holder);
                break;
            case TYPE_ERROR:
                onErrorHolderBind(holder);
                break;
            case TYPE_EMPT:
                onEmptyHolderBind(holder);
                break;
            case TYPE_BOTTOM:
                // In a staggered grid the footer spans every column, so it sits below the whole
                // list rather than inside one column.
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                    ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
                }

                // The state is recomputed on each footer bind. With enableShowOtherState on, an
                // error stays an error, no more data gives STATE_LASTED and anything else gives
                // STATE_LOADING. With it off, the footer always shows STATE_LOADING.
                if (enableShowOtherState) {
                    if(loadState == STATE_ERROR){
                        loadState = STATE_ERROR;
                    }else if(!isHasMore()){
                        loadState = STATE_LASTED;
                    }else{
                        loadState = STATE_LOADING;
                    }
                }else {
                    loadState = STATE_LOADING;
                }

                // loadState has to be set above before either footer bind, because
                // DefaultBottomViewHolder reads it back through getLoadState.
                if (loadMoreView != null) {
                    try {
                        onBottomViewHolderBind(holder, loadState);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        DefaultBottomViewHolder holderFooter = (DefaultBottomViewHolder) holder;
                        bottomViewHolder = holderFooter.bindDateView(this);
                    } catch (Exception e) {
                    }
                }
                break;

            default:
                if (clickListener != null) {
                    final int clickPosition = position;
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The index is computed at click time from the holder's current
                            // adapter position minus the header row, so it stays correct after
                            // items move. A result outside 0 to getItemCounts()-1, such as one
                            // from a holder being removed, is ignored.
                            int index = holder.getAdapterPosition() - (hasHeaderView() ? 1 : 0);
                            if (index < 0 || index >= getItemCounts()) {
                                return;
                            }
                            // Goes through performClick so a subclass can change click handling;
                            // getItem returns null unless a subclass overrides it.
                            performClick(view, index, getItem(index));
                        }
                    });
                }
                if (clickListener != null) {
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            int index = holder.getAdapterPosition() - (hasHeaderView() ? 1 : 0);
                            if (index < 0 || index >= getItemCounts()) {
                                return false;
                            }
                            // Long clicks call the listener directly rather than through
                            // performClick, and the listener's result tells the view whether the
                            // event was consumed.
                            return clickListener.onItemLongClick(view, index, getItem(index));
                        }
                    });
                }
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                // Maps the adapter position to a data index. With a header and 10 items, positions
                // 1 to 10 become indexes 0 to 9; without a header, positions 0 to 9 pass
                // unchanged. Positions past the data are skipped.
                int realPos = position;
                if (hasHeaderView()) {
                    if (realPos > getItemCounts()) {
                        return;
                    }
                    realPos -= 1;
                } else {
                    if (realPos >= getItemCounts()) {
                        return;
                    }
                }
                onViewHolderBind(holder, realPos);
                break;
        }
    }

    /**
     * Forwards to the item click listener when one is set; subclasses can override it to intercept
     * taps on data rows.
     */
    @Override
    public void performClick(View view, int index, T t){
        if(clickListener != null){
            clickListener.onItemClick(view, index, t);
        }
    }

    /**
     * Counts the header if there is one. It then adds one placeholder row when the data is empty
     * and currentType is nonzero, or the data plus one footer row while enableLoadMore is set.
     * With a header, 10 items and the footer on, that is 1 + 10 + 1 = 12; with no header, no data
     * and TYPE_EMPT, it is 1.
     */
    @Override
    public int getItemCount() {
        int baseCount = hasHeaderView() ? 1 : 0;
        if (getItemCounts() == 0) {
            if (currentType != 0) {
                baseCount++;
            }
            return baseCount;
        } else if (enableLoadMore) {
            return baseCount + getItemCounts() + 1;
        } else {
            return baseCount + getItemCounts();
        }
    }

    @Override
    public int getItemRealCount() {
        return getItemCounts();
    }

    @Override
    public final void setLoadMoreView(View loadMoreView) {
        this.loadMoreView = loadMoreView;
    }

    @Override
    public final void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    @Override
    public final void setErrorView(View errorView) {
        this.errorView = errorView;
    }

    /**
     * The placeholder appears only while getItemCounts() is 0, because only then does
     * getItemViewType use currentType as a row type. The call refreshes the whole list.
     */
    @Override
    public void showEmpty() {
        this.currentType = TYPE_EMPT;
        notifyDataSetChanged();
    }

    @Override
    public void showError() {
        // Error placeholders are used only when enableShowOtherState is on and the data is empty.
        if(!enableShowOtherState){
            return;
        }
        // 有数据视为正常显示
        if(getItemCounts() > 0){
            return;
        }
        this.currentType = TYPE_ERROR;
        notifyDataSetChanged();
    }

    /**
     * This has a side effect: data rows overwrite currentType, which getItemCount() reads when the
     * list is empty. With no data and a header, position 0 reports TYPE_HEADER.
     */
    @Override
    public final int getItemViewType(int realPos) {
        // With no data, the one row after any header takes its type from currentType.
        if (getItemCounts() == 0) {
            if (hasHeaderView() && realPos == 0) {
                return TYPE_HEADER;
            }
            return this.currentType;
        }

        int position = realPos;
        if (position == 0 && hasHeaderView()) {
            return TYPE_HEADER;
        }

        // With a header and 10 items, positions 1 to 10 are data rows and 11 is the footer;
        // without a header, 0 to 9 are data and 10 is the footer. getItemViewTypes receives the
        // adapter position, which includes the header offset.
        if (getItemCounts() > 0) {
            if (hasHeaderView()) {
                if (position <= getItemCounts()) {
                    this.currentType = getItemViewTypes(position);
                    return this.currentType;
                }
            } else if (position < getItemCounts()) {
                this.currentType = getItemViewTypes(position);
                return this.currentType;
            }
        }
        return TYPE_BOTTOM;
    }

    /**
     * Rebinds only the footer row, whose adapter position is the data count plus the header
     * offset; 10 items with a header puts it at 11. That bind keeps STATE_ERROR only while
     * enableShowOtherState is on; otherwise it shows loading again.
     */
    @Override
    public final void loadMoreError() {
        loadState = STATE_ERROR;
        notifyItemRangeChanged(getItemRealCount() + (hasHeaderView() ? 1 : 0), 1);
    }


    /**
     * Notifies only on an actual change, so repeated calls with the same value don't redraw the
     * list. This flag gates both scroll callbacks.
     */
    @Override
    public void setEnableLoadMore(boolean enabled) {
        if(enabled != enableLoadMoreSetting){
            enableLoadMoreSetting = enabled;
            notifyDataSetChanged();
        }
    }

    /**
     * Triggers no refresh itself; the new value takes effect at the next footer bind or showError
     * call.
     */
    @Override
    public void enableShowOtherState(boolean enabled) {
        enableShowOtherState = enabled;
    }

    /**
     * Sets this adapter on the view before checking the layout manager, so the layout manager must
     * be set first. Otherwise NullPointerException is thrown with the adapter already attached.
     * Each call adds another scroll listener.
     */
    @Override
    public void attachRecyclerView(RecyclerView recyclerView) {
        if(recyclerView == null){
            return;
        }
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(this);
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager == null) {
            throw new NullPointerException("Did you forget call setLayoutManager() at first?");
        }
        // Grid cells get their span from initSpanSize, which widens the reserved rows to a full
        // line.
        if (manager instanceof GridLayoutManager) {
            ((GridLayoutManager) manager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return initSpanSize(position, (GridLayoutManager) manager);
                }
            });
        }
        setScrollListener(recyclerView);
    }

    /**
     * Header, footer, empty and error rows take the full span count, for example 3 in a
     * three-column grid. Data rows use getSpanSize, which returns 1 unless a subclass overrides
     * it.
     */
    private int initSpanSize(int position, GridLayoutManager manager) {
        boolean autoSize = false;
        switch (getItemViewType(position)) {
            case BaseLoadMoreAdapter.TYPE_EMPT:
            case BaseLoadMoreAdapter.TYPE_HEADER:
            case BaseLoadMoreAdapter.TYPE_BOTTOM:
            case BaseLoadMoreAdapter.TYPE_ERROR:
                autoSize = true;
                break;
        }
        if (autoSize) {
            return manager.getSpanCount();
        } else {
            return getSpanSize(position);
        }
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.clickListener = listener;
    }

    @Override
    public final void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    /**
     * The header row exists only while a header view is set, and every position mapping in the
     * adapter shifts by one when this is true.
     */
    public boolean hasHeaderView() {
        return headerView != null;
    }

    public void setScrollListener(final RecyclerView recycleView) {
        if(recycleView == null){
            Log.e("tag", "recycleView is null");
            return;
        }
        recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 新状态为停止滚动
                if (newState == RecyclerView.SCROLL_STATE_IDLE && checkFullScreen(recyclerView)) {
                    if(!enableLoadMoreSetting){
                        return;
                    }
                    Log.e("tag", "last.pos:" + findLastVisibleItemPosition(recyclerView.getLayoutManager()));
                    Log.e("tag", "getItemCount():" + getItemCount());
                    Log.e("tag", "enableLoadMore:" + enableLoadMore);
                    // Loads more only when the last visible position is the last counted row. For
                    // example, 10 items with no header and no footer gives last visible 9, and 9 +
                    // 1 == 10 fires. Setting enableLoadMore adds the footer row to the count, the
                    // full refresh shows it, and onLoadMore is then called.
                    if (isHasMore() && findLastVisibleItemPosition(recyclerView.getLayoutManager()) + 1 == getItemCount()) {
                        Log.e("tag", "loadmore.notifyItemInserted");
                        Log.e("tag", "getItemCount.count.before：" + getItemCount());
                        enableLoadMore = true;
                        notifyDataSetChanged();
                        loadState = STATE_LOADING;
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        Log.e("tag", "getItemCount.count.after：" + getItemCount());
                    }
                    Log.e("tag", "------------------------------------------------------------------------------");
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(!enableLoadMoreSetting){
                    return;
                }
                // canScrollVertically(1) is false at the bottom edge and canScrollVertically(-1)
                // is false at the top edge. When both are false the content fits without
                // scrolling, and a footer already shown is removed by clearing enableLoadMore.
                boolean isBottom = recyclerView.canScrollVertically(1);
                boolean isTop = recyclerView.canScrollVertically(-1);
                Log.e("tag", "scrollBottom:" + isBottom + " scrollTop:" + isTop);
                if (!isBottom && !isTop && enableLoadMore) {
                    enableLoadMore = false;
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Plain holder for the header, empty and error views; onBind does nothing, and getContext
     * comes from the held view.
     */
    public class RecycleHolder<T> extends RecyclerView.ViewHolder {

        public RecycleHolder(View itemView) {
            super(itemView);
        }

        public Context getContext() {
            return itemView.getContext();
        }

        public void onBind(T item) {
        }
    }

    /**
     * Bind hooks for the header, error and empty rows; the defaults do nothing.
     */
    protected void onHeaderHolderBind(final RecyclerView.ViewHolder holder) {
    }

    protected void onErrorHolderBind(final RecyclerView.ViewHolder holder) {
    }

    protected void onEmptyHolderBind(final RecyclerView.ViewHolder holder) {
    }

    public OnLoadMoreListener getLoadMoreListener() {
        return loadMoreListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public int getLoadState() {
        return loadState;
    }

    /**
     * True for all three nonzero states, so it stays true after the last page or an error. Only 0,
     * the initial value or the value set by closeLoadmoreView, returns false.
     */
    public boolean isLoadingMore() {
        if (this.loadState == STATE_LOADING || this.loadState == STATE_LASTED || this.loadState == STATE_ERROR) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only when the holder at the last visible position is the default footer, so a custom
     * footer is not closed here. Clearing enableLoadMore first makes getItemCount drop by one, so
     * the count then equals the footer's old position: a header plus 10 items gives 12 rows with
     * the footer at 11, then 11 rows.
     */
    public void closeLoadmoreView() {
        if(recyclerView == null){
            return;
        }
        RecyclerView.ViewHolder bottomViewHolder = recyclerView.findViewHolderForAdapterPosition(findLastVisibleItemPosition(recyclerView.getLayoutManager()));
        if (bottomViewHolder instanceof DefaultBottomViewHolder) {
            enableLoadMore = false;
            notifyItemRemoved(getItemCount());
            Log.e("tag", "closeLoadmoreView");
            loadState = 0;
        }
    }

    //获取最后一个可见的ItemPosition
    private int findLastVisibleItemPosition(RecyclerView.LayoutManager manager) {
        int lastVisibleItemPosition = -1;
        if (manager instanceof LinearLayoutManager) {// 判断是否成线性布局
            LinearLayoutManager layoutManager = (LinearLayoutManager) manager;
            lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();// 获取最后一个可见的项目的索引
        } else if (manager instanceof StaggeredGridLayoutManager) {//  判是否为交叉线性布局
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) manager;
            // Staggered grids report one last position per span, and the largest of them is the
            // last visible row.
            int max = findMax(layoutManager.findLastVisibleItemPositions(null));// 获取最大的值赋给max
            lastVisibleItemPosition = max;
        }
        return lastVisibleItemPosition;
    }

    //找到数值中的最大值
    private int findMax(int[] positions) {
        // Expects at least one entry, as the staggered manager returns one per span.
        int max = positions[0];
        for (int value : positions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * 判断是否充满屏幕
     *
     * @return true 充满屏幕，false 未充满屏幕
     */
    private boolean checkFullScreen(RecyclerView recycleView) {
        // Returns true when there are no children. Otherwise it returns true only when the first
        // child's top is above the top padding and the last child's bottom is within the bottom
        // padding edge. With height 1000 and no padding, a first top of -20 and a last bottom of
        // 980 give true; a first top of 0 gives false.
        View lastView = recycleView.getChildAt(recycleView.getChildCount() - 1);
        View fristView = recycleView.getChildAt(0);
        if (fristView == null || lastView == null) {
            return true;
        }
        int fristViewPosition = fristView.getTop();
        int screenBottom = lastView.getBottom();
        int bottomPadding = recycleView.getHeight() - recycleView.getPaddingBottom();
        int topPadding = recycleView.getPaddingTop();
        if (screenBottom <= bottomPadding && fristViewPosition < topPadding) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isHasMore() {
        return isHasMore;
    }

    @Override
    public void setHasMore(boolean hasMore) {
        isHasMore = hasMore;
    }

    /**
     * Defaults used until a subclass overrides them: getItem and removeItem return null, and
     * insertItem does nothing.
     */
    @Override
    public T getItem(int position) {
        return null;
    }

    @Override
    public void insertItem(int position, T t) {

    }

    @Override
    public T removeItem(int tag_content) {
        return null;
    }

    @Override
    public abstract void onViewHolderBind(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getSpanSize(int position) {
        return 1;
    }

    @Override
    public abstract RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onBottomViewHolderCreate(View bottomView) {
        return null;
    }

    @Override
    public void onBottomViewHolderBind(RecyclerView.ViewHolder holder, int state) {
    }

    /**
     * By default 0 marks every data row as one view type.
     */
    @Override
    public int getItemViewTypes(int position){
        return 0;
    }
}
