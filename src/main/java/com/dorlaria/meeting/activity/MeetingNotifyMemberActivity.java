/*
 * Edits who is notified of a meeting, reusing the member screen of MeetingGroupActivity.
 * getMemberSingleInfo reads the "notify_member" list and "meetingId" from the intent, and shows
 * every member except the creator after converting each to MpGroupMembers. Each removal or
 * addition fills delMembers or insMembers, plus the inherited users list, and saveMember at once
 * sends request 763. A success reply, handled by deleteMeetingFileSuccess, applies the pending
 * changes to notifyMembers; a failure only shows a toast and leaves them pending.
 */
package com.dorlaria.meeting.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.plugin.beans.gen.MpMeetingMember;
import com.dorlaria.request.RequestErrorEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MeetingNotifyMemberActivity extends MeetingGroupActivity {

    /**
     * Current notify list from the intent, kept in step with the server after each successful
     * save.
     */
    private List<MpMeetingMember> notifyMembers;
    private String meetingId;
    /**
     * Pending removals; they build up across saves until a success reply clears them.
     */
    private Set<MpMeetingMember> delMembers = new HashSet<>();
    /**
     * Pending inserts; each add clears this first, so it holds only the latest batch.
     */
    private List<MpMeetingMember> insMembers = new ArrayList<>() ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createCenterTitle(getString(R.string.meeting_detail_dialog_update_meeting_member));
    }

    @Override
    protected MpGroupMembers getMemberSingleInfo() {

        group_linear_wrap.setVisibility(View.GONE);

        call_group_meeting_tv.setText(R.string.meeting_detail_dialog_update_meeting_member);
        call_group_meeting_tv.setVisibility(View.GONE);
        // Requires the intent to carry the list, because turnToMpGroupMembers iterates it
        // directly.
        notifyMembers =  (List<MpMeetingMember>) getIntent().getSerializableExtra("notify_member");
        meetingId = getIntent().getStringExtra("meetingId");

        turnToMpGroupMembers(notifyMembers);
        loadMemberListView(requestMemberList);
        // The list shown on screen is requestMemberList, loaded above; the returned object is
        // empty.
        return new MpGroupMembers();
    }

    private void turnToMpGroupMembers(List<MpMeetingMember> notifyMeetingMembers){
        this.requestMemberList = new ArrayList<>();
        for(int i=0;i<notifyMeetingMembers.size();i++){
            MpMeetingMember meetingMember = notifyMeetingMembers.get(i);
            // Skips the creator, meaning a member whose memberSourceId equals createdBy.
            if(meetingMember.memberSourceId == meetingMember.createdBy){
                continue;
            }
            MpGroupMembers mpGroupMembers = new MpGroupMembers();
            mpGroupMembers.memberAvatar = meetingMember.memberAvatar;
            // The id is stored as text; addMember reads it back with Long.parseLong.
            mpGroupMembers.sourceId = meetingMember.memberSourceId + "";
            mpGroupMembers.memberId = meetingMember.memberId;
            mpGroupMembers.createdBy = meetingMember.createdBy;
            mpGroupMembers.creationDate = meetingMember.creationDate;
            mpGroupMembers.sourceCode = "USER";
            mpGroupMembers.memberName = meetingMember.memberName;
            this.requestMemberList.add(mpGroupMembers);
        }
    }


    @Override
    protected void removerMeetingMember(List<Long> selectList,List<Long> unSelectList) {

        // Each notify member whose source id matches a selected id is marked "USER" and queued for
        // deletion.
        for (int i=0;i <selectList.size();i++) {
            long userId = selectList.get(i);
            // Clears users so this save sends no inserted users.
            users.clear();
            for (int j = 0; j < this.notifyMembers.size(); j++) {
                MpMeetingMember member = this.notifyMembers.get(j);
                if (member.memberSourceId == userId) {
                    member.memberType = "USER";
                    delMembers.add(member);
                    call_group_meeting_tv.setVisibility(View.GONE);
                }
            }
        }
        saveMember();
    }

    @Override
    protected void addMember(long memberId, MpGroupMembers addMember) {
        super.addMember(memberId, addMember);
        // Clears the earlier batch so the request carries only this member.
        this.users.clear();
        insMembers.clear();
        if(addMember != null){
            MpMeetingMember meetingMember = new MpMeetingMember();
            meetingMember.memberSourceId = Long.parseLong(addMember.sourceId);
            meetingMember.memberType = "USER";
            this.insMembers.add(meetingMember);

            MpUsers user = new MpUsers();
            user.userId = meetingMember.memberSourceId;
            this.users.add(user);
        }
        saveMember();
    }

    @Override
    protected void addMembersModel(List<SelectedModel> list) {
        this.users.clear();
        insMembers.clear();
        // A null or empty selection returns without saving, after the pending inserts are cleared.
        if(list==null){
            return;
        }

        if(list.size()==0){
            return;
        }

        for(int i=0;i<list.size();i++) {
            SelectedModel selectedModel = list.get(i);
            MpMeetingMember meetingMember = new MpMeetingMember();
            meetingMember.memberSourceId = selectedModel.getContactId();
            meetingMember.memberType = "USER";
            this.insMembers.add(meetingMember);

            MpUsers user = new MpUsers();
            user.userId = meetingMember.memberSourceId;
            this.users.add(user);
        }
        saveMember();
    }

    @Override
    protected boolean checkIsBigSie(long[] selectedListUserid, long[] unselectedListUserid) {
        int selectLen = selectedListUserid.length + unselectedListUserid.length;
        // True when selected plus unselected ids number one less than notifyMembers; for example,
        // 5 notify members and 3 + 1 ids gives 4 == 4.
        if(selectLen == this.notifyMembers.size() - 1){
            return true;
        }
        return false;
    }



    @Override
    protected void registerRequestHandler(){
        super.registerRequestHandler();
        requestCompleteListener.put(763,"deleteMeetingFileSuccess");
        // Failures of request 763 go to accessMeetingFail below.
        requestErrorListener.put(763, "accessMeetingFail");
    }

    public void accessMeetingFail(RequestErrorEvent event) {
        hideMask();
        if(event != null && event.exception != null && (event.exception instanceof  NoConnectionError)) {
            event.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
        }
        // An empty message falls back to the generic request_error text.
        if (TextUtils.isEmpty(event.errMsg)) {
            event.errMsg = getString(R.string.request_error);
        }
        Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
    }

    public void deleteMeetingFileSuccess(HashMap<String, Object> responseData) {
        hideMask();
        // Any non-empty reply applies the pending changes, and it shows errMsg whatever errCode
        // holds.
        if(responseData != null && responseData.size() > 0){
            String errCode = (String)responseData.get("errCode");
            String errMsg = (String)responseData.get("errMsg");
            Toast.makeText(this, errMsg,Toast.LENGTH_LONG).show();
            if(this.insMembers.size() > 0){
                this.notifyMembers.addAll(insMembers);
                insMembers.clear();
            }

            if(this.delMembers.size() > 0){
                // The queued objects were taken from notifyMembers itself, so removeAll finds the
                // same instances.
                this.notifyMembers.removeAll(delMembers);
                this.delMembers.clear();
            }
      }
    }

    @Override
    protected void backOutInfo() {
        finish();
    }

    @Override
    protected void addMembers(List<MpGroupMembers> addMembers) {

    }

    @Override
    protected void removeMember(long sourceId) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.call_group_meeting_tv:

                break;
        }
    }

    private void saveMember(){
        showMask(getString(R.string.meeting_notice_title_str), getString(R.string.meeting_detail_dialog_update_meeting_member_ing));
        // Sends delMembers as null when none are pending, along with the current insert batch and
        // users.
        VPClient.sendRequest(763, new Object[]{"meetingId", meetingId,
                "userId",VPClient.getUserId(),"delMembers",delMembers.size() == 0?null:delMembers,"insMembers",insMembers,"insUsers",users});
    }
}
