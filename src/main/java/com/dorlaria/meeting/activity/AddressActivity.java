/*
 * Lists the meeting rooms returned by request 641 for the current user. Tapping a room returns its
 * roomId and roomName to the caller with RESULT_OK and finishes. Results reach the handler methods
 * through the code-to-method-name maps filled in registerRequestHandler.
 */
package com.dorlaria.meeting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.meeting.adapter.MeetingAddressAdapter;
import com.dorlaria.plugin.beans.gen.MpMeetingroom;
import com.dorlaria.request.RequestErrorEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 会议选择地址
 */
public class AddressActivity extends BaseActivity {

	private RecyclerView recycler_view;
	private List<MpMeetingroom> roomsList = new ArrayList<MpMeetingroom>();
	private MeetingAddressAdapter mMeetingAddressAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_meeting_address_layout);
		initView();
		createCenterTitle("会议地址");
		getAddressRoom();
		// The success handler calls mMeetingAddressAdapter, so the adapter has to exist before any
		// response is handled; it starts on the still-empty roomsList.
		setMeetingAdatper();
	}

	@Override
	protected void registerRequestHandler() {
		// Handlers are registered by method name as strings, so these must stay in step with the
		// public method names below.
		requestCompleteListener.put(641, "queryMeetingListCompleteSuccess");
		requestErrorListener.put(641, "queryMeetingListCompleteFail");
	}

	private void initView() {
		recycler_view = (RecyclerView) findViewById(R.id.recycler_view);
		recycler_view.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(
				AddressActivity.this);
		recycler_view.setLayoutManager(layoutManager);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
	}

	private void setMeetingAdatper() {
		mMeetingAddressAdapter = new MeetingAddressAdapter(
				AddressActivity.this, roomsList);
		recycler_view.setAdapter(mMeetingAddressAdapter);
		
		mMeetingAddressAdapter.setmChoiceAddressInterface(new MeetingAddressAdapter.ChoiceAddressInterface() {
			@Override
			public void choiceInterface(MpMeetingroom mMpMeetingroom) {
				Intent datas = new Intent();
				datas.putExtra("roomId", mMpMeetingroom.roomId);
				datas.putExtra("roomName", mMpMeetingroom.roomName);
				setResult(RESULT_OK, datas);
				finish();
			}
		});
	}

	private void getAddressRoom() {
		VPClient.sendRequest(641,
				new Object[] { "userId", VPClient.getUserId() });
	}

	public void queryMeetingListCompleteSuccess(
			HashMap<String, Object> response) {
		hideMask();
		if (response != null && response.size() > 0) {
			// The field is replaced with the response list and handed to the adapter; a null or
			// empty response leaves the current list shown.
			roomsList = (List<MpMeetingroom>) response.get("rooms");
			mMeetingAddressAdapter.setRoomList(roomsList);
		}
	}

	public void queryMeetingListCompleteFail(RequestErrorEvent event) {
		hideMask();
		// A NoConnectionError gets the no-network message; other errors keep their own message,
		// falling back to the generic one below when it is blank.
		if (event != null && event.exception != null
				&& event.exception instanceof NoConnectionError) {
			event.errMsg = VPClient.getInstance().getApplicationContext()
					.getString(R.string.request_nonetwork);
		}
		if (TextUtils.isEmpty(event.errMsg)) {
			event.errMsg = getString(R.string.request_error);
		}
		Toast.makeText(AddressActivity.this,
				event.errMsg, Toast.LENGTH_SHORT).show();

	}
}
