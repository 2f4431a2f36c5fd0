/*
 * Lists the stored group join applications and refusals, newest first, and lets the user agree to
 * an application. A tap on Agree stores the row in pending and asks GroupManager whether the
 * applicant is already a member. onCheckUserIsMember then either marks the row agreed at once or
 * calls allowJoinGroup. Later results arrive through the group-create callbacks, which onCreate
 * registers and onDestroy removes. pending is shared by all these callbacks and holds the one
 * request in progress: taps are ignored while it is set, and each end of the flow clears it.
 */
package com.dorlaria.chat.activity;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.chat.manager.GroupManager;
import com.dorlaria.chat.manager.VPIMClient;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The group join applications and refusals that the service messages brought (msgType SERVFORWARD, sourceCode
 * GROUPJOINAPPLY or GROUPJOINREJECT; sourceId the group, attribute1 the applicant). The group master agrees to an
 * application: 243 tells whether the applicant is a member already, else 227 lets him join. An application
 * agreed to is kept as such (attribute2 "A").
 */
public class GroupInvitationActivity extends BaseActivity implements GroupManager.GroupCreateListener,
        GroupManager.CheckUserIsMemberListener {
    private final List<MpSvrMsgHis> invitations = new ArrayList<>();
    private InvitationAdapter adapter;
    /**
     * The invitation being agreed to, or null when there is none; the callbacks drop results that
     * arrive while it is null.
     */
    private MpSvrMsgHis pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_invitation);
        createCenterTitle(getString(R.string.group_invitation));
        try {
            // Descending MSG_STAMP puts the newest message first; on SQLException the list stays
            // empty, so the empty view shows after the toast.
            invitations.addAll(VPClient.<MpSvrMsgHis, Long>getDao(MpSvrMsgHis.class).queryBuilder()
                    .orderBy("MSG_STAMP", false).where().eq("MSG_TYPE", "SERVFORWARD").and()
                    .in("SOURCE_CODE", Arrays.asList("GROUPJOINAPPLY", "GROUPJOINREJECT")).query());
        } catch (SQLException e) {
            toast(getString(R.string.request_error));
        }
        ListView list = (ListView) findViewById(R.id.lv_group_invitation);
        list.setEmptyView(findViewById(R.id.tv_no_invitation));
        adapter = new InvitationAdapter();
        list.setAdapter(adapter);
        // Registers for group-create results while the screen lives; onDestroy removes the
        // registration again.
        VPIMClient.getInstance().getGroupManager().registerGroupCreateLsitener(this);
    }

    @Override
    protected void onDestroy() {
        VPIMClient.getInstance().getGroupManager().unregisterGroupCreateListener(this);
        super.onDestroy();
    }

    @Override
    protected void registerRequestHandler() {
    }

    private void agree(MpSvrMsgHis invitation) {
        pending = invitation;
        // attribute1 is the applicant and sourceId the group; both must be numeric strings, since
        // they are parsed as longs.
        VPIMClient.getInstance().getGroupManager().checkUserIsMemberWithListener(
                Long.parseLong(invitation.attribute1), Long.parseLong(invitation.sourceId), this);
    }

    @Override
    public void onCheckUserIsMember(boolean isMember, String memberStatus) {
        if (pending == null) {
            return;
        }
        // If the applicant is already a member, the row is just marked agreed. Status "N" calls
        // allowJoinGroup and keeps pending for the create callbacks. Any other status ends the
        // request with an error toast.
        if (isMember) {
            agreed(getString(R.string.group_invitation_member_already));
        } else if ("N".equals(memberStatus)) {
            VPIMClient.getInstance().getGroupManager().allowJoinGroup(Long.parseLong(pending.attribute1),
                    Long.parseLong(pending.sourceId));
        } else {
            pending = null;
            toast(getString(R.string.request_error_allow_join_group));
        }
    }

    @Override
    public void onCheckUserIsMemberError(String errMsg) {
        pending = null;
        toast(errMsg);
    }

    @Override
    public boolean onGroupCreateSuccess(final MpGroups group, List<MpGroupMembers> member) {
        // A group belongs to this request only if its id, as text, equals pending.sourceId:
        // groupId 42 matches sourceId "42". Other groups get false, and pending stays as it is.
        if (pending == null || group == null || !String.valueOf(group.groupId).equals(pending.sourceId)) {
            return false;
        }
        // agreed touches the adapter and shows a toast, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                agreed(getString(R.string.group_invitation_agreed));
            }
        });
        return true;
    }

    @Override
    public boolean onGroupCreateFail(final String errmsg) {
        if (pending == null) {
            return false;
        }
        // The failure carries no group, so any failure while a request is pending is taken as this
        // request's; pending is cleared at once so a new tap is accepted.
        pending = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast(errmsg);
            }
        });
        return true;
    }

    private void agreed(String text) {
        // Needs pending to be set. getView reads the "A" mark to disable the button, so the mark
        // is set before the row is stored and the list is redrawn. If the update fails, the row
        // still shows agreed on this screen.
        pending.attribute2 = "A";
        try {
            VPClient.<MpSvrMsgHis, Long>getDao(MpSvrMsgHis.class).update(pending);
        } catch (SQLException e) {
            toast(getString(R.string.request_error));
        }
        pending = null;
        adapter.notifyDataSetChanged();
        toast(text);
    }

    private class InvitationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return invitations.size();
        }

        @Override
        public Object getItem(int position) {
            return invitations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_group_invitation, parent, false);
            }
            final MpSvrMsgHis invitation = invitations.get(position);
            ((TextView) view.findViewById(R.id.tv_invitation_content)).setText(invitation.messageContent);
            ((TextView) view.findViewById(R.id.tv_invitation_date)).setText(invitation.sendDate == null ? ""
                    : DateFormat.format("yyyy-MM-dd HH:mm", invitation.sendDate));
            Button agree = (Button) view.findViewById(R.id.btn_invitation_agree);
            // Only applications get the button; refusals show just the text and the date.
            boolean apply = "GROUPJOINAPPLY".equals(invitation.sourceCode);
            agree.setVisibility(apply ? View.VISIBLE : View.GONE);
            agree.setEnabled(!"A".equals(invitation.attribute2));
            agree.setText("A".equals(invitation.attribute2) ? R.string.group_invitation_agreed : R.string.agree);
            agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores the tap while another agreement is pending.
                    if (pending == null) {
                        agree(invitation);
                    }
                }
            });
            return view;
        }
    }
}
