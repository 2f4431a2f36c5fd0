package com.dorlaria.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Contract for the load-more adapter. Indexes passed to the data methods exclude the header,
 * footer and placeholder rows.
 */
public interface ILoadMoreEven<T> {
    // 默认Base类型
    static final int TYPE_EMPT = Integer.MIN_VALUE + 1;
    /**
     * Reserved types sit near Integer.MIN_VALUE so that ordinary non-negative subclass types never
     * clash with them. getItemViewTypes() must never return any of these four values.
     */
    static final int TYPE_ERROR = Integer.MIN_VALUE + 16;
    static final int TYPE_HEADER = Integer.MIN_VALUE + 17;
    static final int TYPE_BOTTOM = Integer.MIN_VALUE;

    /**
     * Footer states reported by getLoadState(). An adapter may also report 0, meaning no state.
     */
    public static final int STATE_LOADING = 1;//列表正在加载
    public static final int STATE_LASTED = 2;//加载到最后
    public static final int STATE_ERROR = 3;//加载失败

    /**
     * 获取指定位置item类型
     * @param position
     * @return
     */
    public int getItemViewTypes(int position);

    /**
     * GridLayoutManager里的SpanSizeLookup处理,其他LayoutManager可忽略此方法
     * @param position
     * @return
     */
    public int getSpanSize(int position);

    /**
     * 执行item点击事件 只执行开发者定义的点击事件
     * @param view
     * @param index
     * @param t
     */
    public void performClick(View view, int index, T t);

    /**
     * A null view means no header row. Each of these views must be set before its row type is
     * requested, or creation throws.
     */
    public void setHeaderView(View headerView);

    public void setLoadMoreView(View loadMoreView);

    public void setEmptyView(View emptyView);

    public void setErrorView(View errorView);

    /**
     * item点击监听
     * @param <T>
     */
    public interface OnItemClickListener<T> {
        /**
         * 根据position获取item数据
         * @param view
         * @param position
         * @param t
         */
        void onItemClick(View view, int position, T t);

        /**
         * The return value tells Android whether the long press was consumed.
         */
        boolean onItemLongClick(View view, int position, T t);
    }

    /**
     * 上拉加载更多事件监听
     */
    public interface OnLoadMoreListener {
        /**
         * Called on the main thread each time a scroll triggers load more, so it can fire again
         * before the previous load finishes.
         */
        void onLoadMore();
    }

    /**
     * 初始化AdapterHolder 如果开发者没有添加表尾，可以忽略此方法
     * @param bottomView
     * @return
     */
    public RecyclerView.ViewHolder onBottomViewHolderCreate(View bottomView);

    /**
     * 绑定AdapterHolder  这个是处理表尾再上拉加载的时候显示不同的状态用的
     * @param holder
     * @param state
     */
    public void onBottomViewHolderBind(RecyclerView.ViewHolder holder, int state);

    /**
     * 初始化AdapterHolder
     * @param parent
     * @param viewType
     * @return
     */
    public RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType);

    /**
     * 绑定AdapterHolder 这个用于加载各个不同的视图的holder操作
     * @param holder
     * @param position
     */
    public void onViewHolderBind(RecyclerView.ViewHolder holder, int position);

    /**
     * 插入list中的某个位置
     * @param position
     * @param t
     */
    public void insertItem(int position, T t);

    /**
     * 获取到当前position对应的item数据对象
     * @param position
     * @return
     */
    public T getItem(int position);

    /**
     * 删除某一项
     * @param position
     * @return
     */
    public T removeItem(int position);

    /**
     * 显示为空布局
     */
    public void showEmpty();

    /**
     * 显示错误布局
     */
    public void showError();

    /**
     * item数量
     * @return
     */
    int getItemCounts();

    /**
     * 显示为真实的数量
     * @return
     */
    int getItemRealCount();

    /**
     * 设置上拉加载为错误状态
     */
    void loadMoreError();

    /**
     * 设置是否开启上拉加载
     * @param enable
     */
    void setEnableLoadMore(boolean enable);

    /**
     * 是否使用错误状态的提示
     * @param enable
     */
    void enableShowOtherState(boolean enable);

    /**
     * 设置RecyclerView
     * @param recycleView
     */
    void attachRecyclerView(RecyclerView recycleView);

    /**
     * 获取上拉加载时的监听
     * @return
     */
    OnLoadMoreListener getLoadMoreListener();

    /**
     * 获取当前的状态 1.正在加载 2.加载到最后 3.加载错误
     * @return
     */
    int getLoadState();

    /**
     * 判断当前是不是正在加载状态
     * @return
     */
    boolean isLoadingMore();

    /**
     * 关闭加载更多视图
     */
    void closeLoadmoreView();

    /**
     * 是否有更多数据
     * @return
     */
    boolean isHasMore();

    /**
     * false makes the footer show the last-page state and stops scroll-triggered loads.
     */
    void setHasMore(boolean isHasMore);
}
