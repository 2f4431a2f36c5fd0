/*
 * Collects a leave reason for the meeting whose id comes in the "meetingId" extra and submits it.
 * The menu item opens a confirmation dialog whose listener calls askForLeave, which posts a
 * "MEETING" MsgCallBackEvent and sends request 764. A success with errCode "s" stores a local
 * ASK4LEAVE member record. Request 601 then fetches the meeting's members, which are saved before
 * the activity finishes. Both requests share accessMeetingFail for errors.
 */
package com.dorlaria.meeting.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.chat.bean.MsgCallBackEvent;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.plugin.beans.gen.MpMeetingMember;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.AlertUtils;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MeetingAskForLeaveActivity extends BaseActivity {

	private EditText contentEd;
	/**
	 * Holds 0 when the extra is missing; every send and save path checks for 0 and skips.
	 */
	private long meetingId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_ask_for_leave_layout);

		// 获取会议Id
		this.meetingId = getIntent().getLongExtra("meetingId", 0L);

		initView();
	}

	private void getMeetingInfo() {
		if (meetingId != 0) {
			VPClient.sendRequest(601, new Object[] { "meetingId",meetingId ,"userId",VPClient.getUserId()});
		}
	}

	private void initView() {
		contentEd = (EditText) findViewById(R.id.edit_account);
	}

	@Override
	protected void registerRequestHandler() {
		requestCompleteListener.put(764,"rejectMeetingAppointmentSuccess");
		requestErrorListener.put(764,"accessMeetingFail");

		requestCompleteListener.put(601,"queryMeetingListCompleteSuccess");
		requestErrorListener.put(601, "accessMeetingFail");
	}

	public void rejectMeetingAppointmentSuccess(HashMap<String, Object> data) {
		hideMask();
		if (data == null || data.size() <= 0) {
			return;
		}
		String errCode = (String) data.get("errCode");
		String errMsg = (String) data.get("errMsg");
		// The server message is shown before errCode is checked, so it appears for success and
		// failure codes alike.
		toast(errMsg);
		if (!TextUtils.isEmpty(errCode)) {
			// Only errCode "s", in any letter case, records the leave; other codes just show the
			// message.
			if ("s".equalsIgnoreCase(errCode)) {
				MpMeetingMember mpMeetingMember = new MpMeetingMember();
				mpMeetingMember.memberId = VPClient.getUserId();
				mpMeetingMember.meetingId = meetingId;
				mpMeetingMember.acceptStatus = "ASK4LEAVE";
				if (mpMeetingMember.meetingId != 0) {
					DAOUtils.saveEntity(mpMeetingMember, 8);
				}
				// The refresh through request 601 is what closes the screen, via setAsk4Leave.
				getMeetingInfo();
			}
		}
	}

	public void accessMeetingFail(RequestErrorEvent event) {
		hideMask();
		if (event != null && event.exception != null && event.exception instanceof NoConnectionError) {
			event.errMsg = VPClient.getInstance().getApplicationContext()
					.getString(R.string.request_nonetwork);
		}
		if (TextUtils.isEmpty(event.errMsg)) {
			event.errMsg = getString(R.string.request_error);
		}
		Toast.makeText(MeetingAskForLeaveActivity.this, event.errMsg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_more, menu);
		// Every item in menu_more gets the same title; only item_more triggers the dialog in
		// onOptionsItemSelected.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setTitle("完成");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.item_more) {
			AlertUtils.alertDialogWithYesAndNo(
					MeetingAskForLeaveActivity.this,
					getString(R.string.meeting_ask_for_leave_insure_info),
					getString(R.string.shop_cancel_tip),
					getString(R.string.shop_confirm_tip),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							askForLeave();
						}
					});
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 请假
	 */
	private void askForLeave() {
		String reason = contentEd.getText().toString();
		if (meetingId == 0) {
			return;
		}
		// The event is posted before the request is sent, so listeners hear of it whatever the
		// server answers. The reason is sent as typed, even when empty.
		MsgCallBackEvent event = new MsgCallBackEvent();
		event.setCallBackResult("MEETING");
		EventBus.getDefault().post(event);
		VPClient.sendRequest(764, new Object[] {
				"meetingId", meetingId,
				"userId", VPClient.getUserId(),
				"leaveReason", reason });
	}

	public void queryMeetingListCompleteSuccess(HashMap<String, Object> data) {
		hideMask();
		// A null or empty response returns without calling setAsk4Leave, so the screen then stays
		// open.
		if (data != null && data.size() > 0) {
			List<MpMeetingMember> memberList = (List<MpMeetingMember>) data.get("members");
			setAsk4Leave(memberList);
		}
	}

	private void setAsk4Leave(List<MpMeetingMember> memberList) {
		if (memberList != null && memberList.size() > 0) {
			// Members are saved from last to first; finish() follows even when the list is null or
			// empty.
			for (int i = memberList.size() - 1; i > -1; i--) {
				DAOUtils.saveEntity(memberList.get(i), 8);
			}
		}

		finish();
	}

}
