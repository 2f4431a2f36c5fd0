/*
 * A RecyclerView adapter that lists group meeting members, both users and departments, and can
 * turn on a checkbox on each row for picking them. The shared selectedList holds the picked ids,
 * taken from each row's sourceId as a long. Binding reads it to set each checkbox, the checkbox
 * listeners update it, and getSelectedUsers/getSelectedDepts read it back against the row list.
 * Ids in selectMembersList are locked: their checkboxes are disabled and both getters skip them.
 * Call setType before rows are bound, because type decides whether rows are checked by default the
 * first time they are bound.
 */
package com.dorlaria.meeting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.chat.interfaces.IRecycleItemClickListener;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GroupMeetingMemberListAdapter extends RecyclerView.Adapter<GroupMeetingMemberListAdapter.MemberViewHolder> {
    private Context mContext;              // 上下文
    private List<MpGroupMembers> list = new ArrayList<>(); // 会议成员联系人列表
    private HashSet<Long> selectedList = new HashSet<>();  // 已选账号ID列表
    private HashSet<Long> defaultSelectedList = new HashSet<>(); // IDs already checked by default once
    private List<Long> selectMembersList;  // 选中的人或部门
    private boolean isSelect = false;      // 是否可选择
    /**
     * Gets click and long-click events for whole rows, with the row position and bean; when null,
     * rows get no click handlers.
     */
    private IRecycleItemClickListener listener;
    /**
     * After every checkbox change it is told the size of selectedList, which counts locked and
     * constructor-seeded ids as well as the ones the user picked.
     */
    DeleteMemberNumChangeListener deleteMemberNumChangeListener;
    /**
     * Told the row's memberId, not its sourceId, when an unlocked row with a sourceId is checked.
     */
    private AddMemberNumChangeListener addMemberNumChangeListener;
    protected final int REQUEST_CODE_SELECT_REMOVE = 123;
    protected final int REQUEST_CODE_SELECT_RIGHT = 124;
    protected final int REQUEST_CODE_SELECT_ADD = 125;
    /**
     * Only 0 turns on default checking when there are no locked ids; any other value set through
     * setType turns it off.
     */
    private int type = 0;

    /**
     * The row list and selectMembersList are kept by reference, and selectMembersList must not be
     * null because binding and the getters call methods on it. The ids of both sets are copied
     * into selectedList, so those rows start out checked.
     */
    public GroupMeetingMemberListAdapter(Context context, List<MpGroupMembers> list, IRecycleItemClickListener listener,
                                         List<Long> selectMembersList,HashSet<Long> memberList, boolean isSelect) {
        mContext = context;
        this.list = list;
        this.listener = listener;
        this.isSelect = isSelect;
        this.selectMembersList = selectMembersList;
        selectedList.addAll(selectMembersList);
        selectedList.addAll(memberList);
    }

    /**
     * Rebinds every row so the checkboxes appear or hide at once.
     */
    public void setIsSelected(boolean isSelect) {
        this.isSelect = isSelect;

        notifyDataSetChanged();
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_group_member_list, null);

        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MemberViewHolder holder, final int position) {
        try {
            // The listeners below capture this position and bean at bind time.
            final MpGroupMembers bean = list.get(position);
            if (listener != null) {
                holder.contectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, position, bean);
                    }
                });

                holder.contectView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        listener.onItemLongClick(v, position, bean);
                        // Returning true uses up the long press, so no click follows it.
                        return true;
                    }
                });
            }

            if (isSelect) { // 可选择
                holder.cbSelect.setVisibility(View.VISIBLE);
                // The listener is removed first so that setting the restored state below does not
                // call the previous bean's listener on a recycled holder, which would change
                // selectedList or fire callbacks.
                holder.cbSelect.setOnCheckedChangeListener(null);
                // Rows with an empty sourceId are never in selectedList, so they show unchecked
                // here.
                if (selectedList != null && !TextUtils.isEmpty(bean.sourceId) && selectedList.contains(Long.parseLong(bean.sourceId))) {
                    holder.cbSelect.setChecked(true);
                } else {
                    holder.cbSelect.setChecked(false);
                }
                // Locked rows stay checked, because the constructor put their ids into
                // selectedList, but the user cannot change them.
                if(selectMembersList.size() > 0){
                    if(!TextUtils.isEmpty(bean.sourceId) && selectMembersList.contains(Long.parseLong(bean.sourceId))){
                        holder.cbSelect.setEnabled(false);
                    }else{
                        holder.cbSelect.setEnabled(true);
                    }
                }else{
                    // With no locked ids and type 0, each row is checked and its id added the first
                    // time it is bound. Rows therefore become selected as they scroll into view, with
                    // no callbacks, because no listener is attached yet; a row the user unchecked
                    // stays unchecked when it is bound again.
                    if(type == 0 && (TextUtils.isEmpty(bean.sourceId) || defaultSelectedList.add(Long.parseLong(bean.sourceId)))){
                        holder.cbSelect.setChecked(true);
                        holder.cbSelect.setEnabled(true);
                        if(!TextUtils.isEmpty(bean.sourceId)){
                            selectedList.add(Long.parseLong(bean.sourceId));
                        }
                    }
                }
                // Attached only after the row's state is set, so only real user toggles reach it.
                holder.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // Checking a locked row, or a row without a sourceId, changes nothing
                            // and does not call the add listener.
                            if(!TextUtils.isEmpty(bean.sourceId) && !selectMembersList.contains(Long.parseLong(bean.sourceId))){
                                selectedList.add(Long.parseLong(bean.sourceId));
                                if(addMemberNumChangeListener != null){
                                    addMemberNumChangeListener.onAddMemberListener(bean.memberId);
                                }
                            }
                        } else {
                            // The same guard on uncheck keeps locked ids in selectedList.
                            if (!TextUtils.isEmpty(bean.sourceId) && selectedList.contains(Long.parseLong(bean.sourceId))
                                    && !selectMembersList.contains(Long.parseLong(bean.sourceId))) {
                                selectedList.remove(Long.parseLong(bean.sourceId));
                            }
                        }
                        if(deleteMemberNumChangeListener != null) {
                            // The count is sent on every toggle, even when selectedList did not
                            // change.
                            deleteMemberNumChangeListener.onDeleteMemberNumChangeListener(selectedList.size());
                        }
                    }
                });
            } else {
                // Outside selection mode, selectedList is left as it is, so the picks come back
                // when setIsSelected(true) is called again.
                holder.cbSelect.setVisibility(View.GONE);
            }

            // 更多数据item
            if (bean.memberId == -1) {
                // For the memberId -1 row, all three sections are hidden, so only the arrow or
                // checkbox set below can still show.
                holder.rlInfo.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
                holder.rlMoreData.setVisibility(View.GONE);
            } else {
                holder.rlInfo.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                // The more-data section is hidden on every row that is bound.
                holder.rlMoreData.setVisibility(View.GONE);

                holder.tvName.setText(bean.memberName);
                // USER rows and rows with any other or null sourceCode load an avatar; only DEPT
                // rows use the default_group placeholder.
                if (bean.sourceCode != null && bean.sourceCode.equals("USER")) {
                    ImageLoaderUtils.loadAvatar(mContext, holder.imgHead, bean.memberAvatar);
                }else if(bean.sourceCode != null && bean.sourceCode.equals("DEPT")) {
                    ImageLoaderUtils.loadImage(mContext, holder.imgHead, bean.memberAvatar,R.drawable.default_group);
                } else if(bean != null){
                    ImageLoaderUtils.loadAvatar(mContext, holder.imgHead, bean.memberAvatar);
                }
            }
            // This runs after the isSelect branch: DEPT rows never show a checkbox, and other rows
            // show one only while selection is on.
            if("DEPT".equals(bean.sourceCode)){
                holder.img_arrow.setVisibility(View.VISIBLE);
                holder.cbSelect.setVisibility(View.GONE);
            }else{
                holder.img_arrow.setVisibility(View.GONE);
                holder.cbSelect.setVisibility(isSelect ? View.VISIBLE : View.GONE);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return list != null ? list.size() : 0;
    }

    /**
     * Caches the row's child views; contectView is the whole row and gets the click handlers.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {
        View contectView;
        TextView tvName;
        ImageView imgHead;
        ImageView img_arrow;
        CheckBox cbSelect;
        View divider;
        RelativeLayout rlMoreData;
        RelativeLayout rlInfo;

        public MemberViewHolder(View view) {
            super(view);
            contectView = view;
            tvName = (TextView) view.findViewById(R.id.text_group_member_list_item_name);
            imgHead = (ImageView) view.findViewById(R.id.img_group_member_list_item_head);
            cbSelect = (CheckBox) view.findViewById(R.id.cb_group_member_list_item);
            divider = (View) view.findViewById(R.id.divider_group_member_list_item);
            rlMoreData = (RelativeLayout) view.findViewById(R.id.view_group_member_list_item_more_data);
            rlInfo = (RelativeLayout) view.findViewById(R.id.reallayout_group_member_list_item_info);
            img_arrow = (ImageView) view.findViewById(R.id.img_arrow);
        }

    }

    /**
     * 获取选择的成员列表
     */
    public List<MpGroupMembers> getSelectedUsers() {
        // Returns, in list order, every row whose sourceId is in selectedList, is not locked and
        // has a non-null sourceCode. DEPT rows pass this test too, so they appear here as well as
        // in getSelectedDepts. A non-numeric sourceId throws NumberFormatException to the caller,
        // because nothing here catches it.
        List<MpGroupMembers> userList = new ArrayList<>();
        if (list != null && list.size() > 0 && selectedList != null && selectedList.size() > 0) {
            for (int index = 0; index < list.size(); index++) {
                MpGroupMembers user = list.get(index);
                if (!TextUtils.isEmpty(user.sourceId) && selectedList.contains(Long.parseLong(user.sourceId)) &&
                        !selectMembersList.contains(Long.parseLong(user.sourceId)) && user.sourceCode != null) {
                    userList.add(user);
                }
            }
        }
        return userList;
    }

    /**
     * 获取选择的部门列表
     */
    public List<MpGroupMembers> getSelectedDepts() {
        // Uses the same filter as getSelectedUsers but keeps only DEPT rows; an empty result comes
        // back whenever selectedList is empty.
        List<MpGroupMembers> deptList = new ArrayList<>();
        if (list != null && list.size() > 0 && selectedList != null && selectedList.size() > 0) {
            for (int index = 0; index < list.size(); index++) {
                MpGroupMembers dept = list.get(index);
                if (!TextUtils.isEmpty(dept.sourceId) && selectedList.contains(Long.parseLong(dept.sourceId)) &&
                        !selectMembersList.contains(Long.parseLong(dept.sourceId))) {
                    if(dept.sourceCode != null && dept.sourceCode.equals("DEPT")){
                        deptList.add(dept);
                    }
                }
            }
        }
        return deptList;
    }

    public void setDeleteMemberNumChangeListener(DeleteMemberNumChangeListener listener){
        this.deleteMemberNumChangeListener = listener;
    }

    public interface DeleteMemberNumChangeListener{
        void onDeleteMemberNumChangeListener(int count);
    }

    public void setAddMemberNumChangeListener(AddMemberNumChangeListener listener){
        this.addMemberNumChangeListener = listener;
    }

    public interface AddMemberNumChangeListener{
        void onAddMemberListener(long memberId);
    }

    /**
     * Rows bound before this call have already been checked and added to selectedList, and a later
     * call does not undo that.
     */
    public void setType(int type) {
        this.type = type;
    }
}
