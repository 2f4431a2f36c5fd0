/*
 * Shows the chat messages that match a search key within one conversation and opens that chat at
 * the chosen message. The key and a SearchMsgBean describing the conversation arrive as intent
 * extras. onCreate reads them, builds the list and title, then runs the search, in that order.
 * Results go into one shared list that the activity and MsgAtapter both hold: a header marker
 * first, then one SearchMsgBean per match. A tapped row's bean, stored as the row's view tag,
 * tells dealMsgItemClick which single or group chat to open.
 */
package com.dorlaria.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.SearchMsgBean;
import com.dorlaria.chat.manager.UserBaseInfoManager;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.utils.GroupInfoManager;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.SearchUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchMsgListActivity extends BaseActivity {
    /**
     * These two values are the RecyclerView view types returned by getItemViewType; they only need
     * to differ from each other.
     */
    public static final int ITEM_VIEW_TYPE_HEAD = 0x123;

    public static final int ITEM_VIEW_TYPE_NOR = 0x124;

    private String searchKey;

    /**
     * Holds mixed items: the Integer ITEM_VIEW_TYPE_HEAD at index 0, then SearchMsgBean entries.
     * The same list object is handed to the adapter.
     */
    private List<Object> data = new ArrayList<>();

    private RecyclerView recyclerView;

    private MsgAtapter msgAtapter;

    /**
     * Describes the conversation being searched (module type, ids, match count). It is used for
     * the page title and for the header row's text.
     */
    private SearchMsgBean searchMsgBean;

    private UserBaseInfoManager userBaseInfoManager;

    private GroupInfoManager groupInfoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_msg_list);
        // initIntent must run before init, because init builds the title from searchMsgBean. init
        // must run before searchMsgs so the adapter exists when results are pushed.
        initIntent();
        init();
        searchMsgs();
    }

    /**
     * Nothing is added when the search returns null or an empty list, so the header row never
     * appears on its own. With 3 matches the list becomes [header, m1, m2, m3], 4 items in all.
     */
    private void searchMsgs() {
        List<SearchMsgBean> dataList = SearchUtil.searchMsgs(searchKey, searchMsgBean);
        if (dataList != null && dataList.size() > 0) {
            data.add(ITEM_VIEW_TYPE_HEAD);
            data.addAll(dataList);
            // The list is already shared with the adapter. refreshData is still needed because it
            // calls notifyDataSetChanged to redraw.
            if (msgAtapter != null) {
                msgAtapter.refreshData(data);
            }
        }
    }

    /**
     * Either extra may be missing. The fields then stay null, which skips the title in init and
     * blanks the header text.
     */
    private void initIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                searchKey = bundle.getString("searchKey");
                searchMsgBean = (SearchMsgBean) bundle.getSerializable("searchMsgBean");
            }
        }
    }

    /**
     * Saves the same two values under the same keys that initIntent reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString("searchKey", searchKey);
            outState.putSerializable("searchMsgBean", searchMsgBean);
        }
    }

    /**
     * These values come back only after onCreate has already built the list from the intent
     * extras. A missing key falls back to an empty string here, whereas initIntent leaves it null.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            searchKey = savedInstanceState.getString("searchKey", "");
            searchMsgBean = (SearchMsgBean) savedInstanceState.getSerializable("searchMsgBean");
        }
    }

    private void init() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        msgAtapter = new MsgAtapter(this, data);
        recyclerView.setAdapter(msgAtapter);
        // One listener is shared by every result row. The row's bean is read back from the clicked
        // view's tag.
        msgAtapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dealMsgItemClick(v);
            }
        });
        userBaseInfoManager = VPClient.getInstance().getUserInfoManager();
        groupInfoManager = new GroupInfoManager();
        // The title is the other party's name for a one-to-one chat, or the group name for a
        // group. It is an empty string for any other module type or when the lookup returns
        // nothing.
        if (searchMsgBean != null) {
            String title = "";
            if (searchMsgBean.moduleType.equalsIgnoreCase("SINGLE")) {
                // Picks whichever id is not the current user. For example, with current user 7,
                // fromId 7 and toId 9, the title is the name for 9.
                if (searchMsgBean.fromId != VPClient.getInstance().getUserId()) {
                    title = userBaseInfoManager.getName(searchMsgBean.fromId);
                }
                else {
                    title = userBaseInfoManager.getName(searchMsgBean.toId);
                }
            }
            else if (searchMsgBean.moduleType.equalsIgnoreCase("GROUP")) {
                title = groupInfoManager.getGroupName(searchMsgBean.groupId);
            }
            if (TextUtils.isEmpty(title)) {
                title = "";
            }
            createCenterTitle(title);
        }
    }

    /**
     * Applies the same other-party rule as the title. It opens the chat activity that the module
     * type manager returns for "SINGLE" or "GROUP", passing id, name and appointedClientId as
     * key/value arguments.
     */
    protected void dealMsgItemClick(View view) {
        if (view != null && view.getTag() != null && view.getTag() instanceof SearchMsgBean) {
            SearchMsgBean searchMsgBean = (SearchMsgBean) view.getTag();
            if (searchMsgBean.moduleType.equalsIgnoreCase("SINGLE")) {
                long peerAccountId = 0;
                if (searchMsgBean.fromId != VPClient.getInstance().getUserId()) {
                    peerAccountId = searchMsgBean.fromId;
                }
                else {
                    peerAccountId = searchMsgBean.toId;
                }
                String accountName = userBaseInfoManager.getName(peerAccountId);
                // The chat opens only with a positive peer id, a resolvable name and a non-empty
                // client id. Otherwise the tap does nothing.
                if (peerAccountId > 0 && !TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(searchMsgBean.clientId)) {
                    toActivity(VPIMClient.getInstance().getChatMouduleTypeManager().getActivity("SINGLE"), 0, "id", peerAccountId, "name", accountName, "appointedClientId", searchMsgBean.clientId);
                }
            }
            else if (searchMsgBean.moduleType.equalsIgnoreCase("GROUP")) {
                String groupName = groupInfoManager.getGroupName(searchMsgBean.groupId);
                if (searchMsgBean.groupId > 0 && !TextUtils.isEmpty(groupName) && !TextUtils.isEmpty(searchMsgBean.clientId)) {
                    toActivity(VPIMClient.getInstance().getChatMouduleTypeManager().getActivity("GROUP"), 0, "id", searchMsgBean.groupId, "name", groupName, "appointedClientId", searchMsgBean.clientId);
                }
            }
        }
    }

    /**
     * Renders position 0 as the header and every other position as a result row. It reads the
     * activity's searchKey, searchMsgBean and info managers directly.
     */
    class MsgAtapter extends RecyclerView.Adapter<MsgViewHolder> {

        private Context context;

        private LayoutInflater inflater;

        private List<Object> data;

        private View.OnClickListener onClickListener;


        public MsgAtapter(Context context, List<Object> data) {
            this.context = context;
            // Keeps a reference to the caller's list rather than a copy, so items added to the
            // activity's data are visible here.
            this.data = data;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

        /**
         * Names and avatars are looked up at bind time. A missing name shows as empty text, and a
         * missing avatar shows the default person or group image.
         */
        @Override
        public void onBindViewHolder(MsgViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                // The header is left unset when either value is missing. Otherwise it shows the
                // bean's msgCount and the key through the total_relative_chat_msg string.
                if (!TextUtils.isEmpty(searchKey) && searchMsgBean != null) {
                    holder.tvHead.setText(getString(R.string.total_relative_chat_msg, searchMsgBean.msgCount, searchKey));
                }
            }
            else if (viewType == ITEM_VIEW_TYPE_NOR) {
                // This local bean is the row's own result and shadows the activity's searchMsgBean
                // field.
                Object object = data.get(position);
                if (object != null && object instanceof SearchMsgBean) {
                    SearchMsgBean searchMsgBean = (SearchMsgBean) object;
                    if (searchMsgBean.moduleType.equalsIgnoreCase("SINGLE")) {
                        String accountName = "";
                        String accountAvatar = "";
                        // Same other-party choice as in init: show the sender unless the sender is
                        // the current user, in which case show the recipient.
                        if (searchMsgBean.fromId != VPClient.getInstance().getUserId()) {
                            accountName = userBaseInfoManager.getName(searchMsgBean.fromId);
                            accountAvatar = userBaseInfoManager.getAvatar(searchMsgBean.fromId);
                        }
                        else {
                            accountName = userBaseInfoManager.getName(searchMsgBean.toId);
                            accountAvatar = userBaseInfoManager.getAvatar(searchMsgBean.toId);
                        }
                        if (TextUtils.isEmpty(accountName)) {
                            accountName = "";
                        }
                        holder.tvName.setText(accountName);
                        if (!TextUtils.isEmpty(accountAvatar)) {
                            ImageLoaderUtils.loadAvatar(context, holder.imgAvatar, accountAvatar);
                        }
                        else {
                            holder.imgAvatar.setImageResource(R.drawable.default_avatar);
                        }
                        holder.tvMsg.setText(!TextUtils.isEmpty(searchMsgBean.messageContent) ? searchMsgBean.messageContent : "");
                    }
                    else if (searchMsgBean.moduleType.equalsIgnoreCase("GROUP")) {
                        String groupName = groupInfoManager.getGroupName(searchMsgBean.groupId);
                        String groupAvatar = groupInfoManager.getGroupAvatar(searchMsgBean.groupId);
                        if (TextUtils.isEmpty(groupName)) {
                            groupName = "";
                        }
                        holder.tvName.setText(groupName);
                        if (!TextUtils.isEmpty(groupAvatar)) {
                            ImageLoaderUtils.loadImage(context, holder.imgAvatar, groupAvatar, R.drawable.default_group);
                        }
                        else {
                            holder.imgAvatar.setImageResource(R.drawable.default_group);
                        }
                        holder.tvMsg.setText(!TextUtils.isEmpty(searchMsgBean.messageContent) ? searchMsgBean.messageContent : "");
                    }
                    // The tag and listener are attached only after setOnClickListener has been
                    // called. A recycled row gets a new tag each time it is rebound.
                    if (onClickListener != null) {
                        holder.llInfo.setTag(searchMsgBean);
                        holder.llInfo.setOnClickListener(onClickListener);
                    }
                }
            }
        }

        @Override
        public MsgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                view = inflater.inflate(R.layout.item_search_item_head, null, false);
            }
            else if (viewType == ITEM_VIEW_TYPE_NOR) {
                view = inflater.inflate(R.layout.item_search_item_msgs, null, false);
            }
            MsgViewHolder msgViewHolder = new MsgViewHolder(view, viewType);
            return msgViewHolder;
        }

        /**
         * Replaces the held list and redraws every row.
         */
        public void refreshData(List<Object> list) {
            data = list;
            notifyDataSetChanged();
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        /**
         * Only the first position is treated as the header. This matches searchMsgs, which always
         * puts the header marker before the results.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ITEM_VIEW_TYPE_HEAD;
            }
            return ITEM_VIEW_TYPE_NOR;
        }

    }

    /**
     * Finds only the views for its own type, so the fields for the other type stay null.
     */
    class MsgViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout llInfo;

        public ImageView imgAvatar;

        public TextView tvName;

        public TextView tvMsg;

        public TextView tvHead;

        public MsgViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                tvHead = (TextView) itemView.findViewById(R.id.tv_head);
            }
            else if (viewType == ITEM_VIEW_TYPE_NOR) {
                llInfo = (LinearLayout) itemView.findViewById(R.id.ll_info);
                imgAvatar = (ImageView) itemView.findViewById(R.id.img_avatar);
                tvName = (TextView) itemView.findViewById(R.id.tv_name);
                // The message text goes into the view with id tv_msg_count.
                tvMsg = (TextView) itemView.findViewById(R.id.tv_msg_count);
            }
        }

    }

    @Override
    protected void registerRequestHandler() {
    }

}
