/*
 * Lets the user edit a meeting's subject and memo and send the changes. onCreate reads the meeting
 * id and an optional MpMeetings from the intent to fill in the fields. A click checks the subject
 * and sends request 762 through VPClient while a progress mask is shown. registerRequestHandler
 * gives the base class the names of the two methods to call when that request completes or fails,
 * and both of them hide the mask.
 */
package com.dorlaria.meeting.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.plugin.beans.gen.MpMeetings;
import com.dorlaria.request.RequestErrorEvent;

import java.util.HashMap;

/**
 * 修改会议信息
 */
public class UpdateMeetingInfoActivity extends BaseActivity implements View.OnClickListener {
	private String meetingId;
	private EditText meeting_group_title;
	private EditText tv_remark_info;
	private TextView update_meeting_tv;
	private MpMeetings mpMeetings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_update_info_layout);
		meetingId = getIntent().getStringExtra("meetingId");
		mpMeetings = (MpMeetings) getIntent().getSerializableExtra("meeting");
		
		createCenterTitle("会议信息修改");
		initView();
	}

	private void initView() {
		meeting_group_title = (EditText) findViewById(R.id.meeting_group_title);
		tv_remark_info = (EditText) findViewById(R.id.tv_remark_info);
		if (mpMeetings != null) {
			meeting_group_title.setText(mpMeetings.meetingSubject);
			tv_remark_info.setText(mpMeetings.memo);
		}
		update_meeting_tv = (TextView) findViewById(R.id.update_meeting_tv);
		update_meeting_tv.setOnClickListener(this);
	}

	@Override
	protected void registerRequestHandler() {
		requestCompleteListener
				.put(762, "queryMeetingListCompleteSuccess");
		requestErrorListener.put(762, "queryMeetingCompleteFail");
	}

	public void queryMeetingCompleteFail(RequestErrorEvent event) {
		hideMask();
		// A NoConnectionError replaces the message with the no-network text. Any message that is
		// still empty after that becomes the generic error text before it is shown.
		if (event != null && event.exception != null
				&& event.exception instanceof NoConnectionError) {
			// 断网了
			event.errMsg = getString(R.string.request_nonetwork);
		}
		if (TextUtils.isEmpty(event.errMsg)) {
			event.errMsg = getString(R.string.request_error);
		}
		Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
	}

	public void queryMeetingListCompleteSuccess(HashMap<String, Object> args) {
		hideMask();
		if (args == null || args.size() <= 0) {
			return;
		}
		MpMeetings jibMeeting = (MpMeetings) args.get("meeting");
		String errCode = (String) args.get("errCode");
		// Only an errCode of "s", in any case, counts as success and closes the screen. Any other
		// code, including a missing one, shows the generic error.
		if (!TextUtils.isEmpty(errCode) && "s".equalsIgnoreCase(errCode)) {
			Toast.makeText(this, "更新会议信息成功！", Toast.LENGTH_LONG).show();
			finish();
		} else {
			Toast.makeText(this, getString(R.string.request_error), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		// Without a meeting id a click does nothing, because the request needs that id.
		if (!TextUtils.isEmpty(meetingId)) {
			toUpdateInfo();
		}
	}

	/**
	 * 修改会议信息
	 */
	private void toUpdateInfo() {
		String groupTitle = meeting_group_title.getText().toString();
		// The title is trimmed only for this check, so a subject of spaces is rejected but a valid
		// subject is sent untrimmed, while the memo is sent trimmed.
		if (TextUtils.isEmpty(groupTitle.trim())) {
			Toast.makeText(this, "会议主题不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		String remarkInfo = tv_remark_info.getText().toString();
		// A fresh object replaces the one from the intent, so only the memo, subject and id are
		// sent.
		mpMeetings = new MpMeetings();
		mpMeetings.memo = remarkInfo.trim();
		mpMeetings.meetingSubject = groupTitle;
		// Long.parseLong throws NumberFormatException if the id extra is not a decimal number.
		mpMeetings.meetingId = Long.parseLong(meetingId);
		showMask("视频会议", "正在修改会议信息...");
		// The parameters are passed as alternating name and value entries.
		VPClient.sendRequest(762, new Object[] { "meeting",
				mpMeetings , "userId", VPClient.getUserId()});
	}
}
