/*
 * Shows the work-circle feed as a two-line list. The feed is requested again (request 1081) on
 * every resume, and registerRequestHandler maps that request to the names of the two handler
 * methods. The success handler refills, in place, the posts list that the adapter wraps, then
 * shows the empty view when no post came back.
 */
package com.dorlaria.circle.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.circle.widget.SendButtonActionProvider;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.RequestNetChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The work circle (action ".circle.workcircle", an entry of the work tab): the posts of the user's org, newest
 * first (request 1081), each with its author, text and date. The toolbar holds the {@link SendButtonActionProvider}:
 * a long press opens {@link WorkCirclePublishTextActivity}.
 */
public class WorkCircleActivity extends BaseActivity {
    /**
     * The adapter holds this same list, so it is cleared and refilled but never replaced; a new
     * list object would leave the adapter showing the old rows.
     */
    private final List<Map<String, Object>> posts = new ArrayList<>();
    private SimpleAdapter adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_circle);
        createCenterTitle(getString(R.string.work_circle_title));
        tvEmpty = (TextView) findViewById(R.id.tv_work_circle_empty);
        // The "content" value of each map goes on the first line and "byline" on the second;
        // "byline" is not sent by the server but added in queryWorkCirclesSuccess.
        adapter = new SimpleAdapter(this, posts, android.R.layout.simple_list_item_2,
                new String[]{"content", "byline"}, new int[]{android.R.id.text1, android.R.id.text2});
        ((ListView) findViewById(R.id.lv_work_circle)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the feed is fetched again whenever the user comes back to
        // this screen.
        VPClient.sendRequest(1081, "userId", VPClient.getUserId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_work_circle_send, menu);
        return true;
    }

    @Override
    protected void registerRequestHandler() {
        requestCompleteListener.put(1081, "queryWorkCirclesSuccess");
        requestErrorListener.put(1081, "queryWorkCirclesFail");
    }

    @SuppressWarnings("unchecked")
    public void queryWorkCirclesSuccess(HashMap<String, Object> result) {
        posts.clear();
        List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("circles");
        if (list != null) {
            for (Map<String, Object> post : list) {
                // Joins author and date with two spaces; for example, userName "X" and createdDate
                // "10:30" give "X  10:30", and a missing key prints as "null".
                post.put("byline", post.get("userName") + "  " + post.get("createdDate"));
                posts.add(post);
            }
        }
        adapter.notifyDataSetChanged();
        // The empty view is shown only when the refill left no posts, including when "circles" was
        // missing.
        tvEmpty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * On failure the list keeps the posts it already showed; only the error is passed on.
     */
    public void queryWorkCirclesFail(RequestErrorEvent error) {
        RequestNetChecker.checkIsNetError(this, error);
    }
}
