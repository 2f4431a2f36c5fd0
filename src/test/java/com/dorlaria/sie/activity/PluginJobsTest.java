/*
 * Drives the H5 screen's location, OCR and voice plugins the way a page would. Each test opens an
 * H5 app through AppRun, calls a plugin action with a JSON argument string, and reads the
 * PluginResult list that AppRun.callPlugin fills as the plugin's callback answers. Actions that
 * start a screen for a result go through openForResult. The test then operates that screen as a
 * user would, and returnResult hands its result back so the plugin receives it as an activity
 * result. Answers that arrive later are awaited with AppRun.waitFor rather than read at once. The
 * sound test installs a static ShadowMediaPlayer create listener, which noMediaHooks clears after
 * every test.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.BaseMapMarkActivity;
import com.dorlaria.activity.LocationInfoActivity;
import com.dorlaria.activity.LocationSelectActivity;
import com.dorlaria.appshop.H5Activity;
import com.dorlaria.chat.activity.ChatActivity;
import com.dorlaria.sie.activity.AppRun.Peer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The H5 apps' location, OCR and voice plugins, from the launcher: the page's part is
 * done here, as in WorkJobsTest (an action called through the H5 screen's Cordova plugin manager). The position,
 * the places around it, the camera's picture and the speech are the stand-ins' configured files in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest extends AppTestBase {
    /**
     * The logged-in user's id, used as the receiver of the location message in
     * locationMessageOpensThePlace.
     */
    private static final long ZHANGSAN = 1001L;

    /**
     * Runs after every test. The create listener is static in ShadowMediaPlayer, so without this a
     * listener set by pagePlaysTheFailSound would keep collecting players in later tests.
     */
    @After
    public void noMediaHooks() {
        // Passing null removes the listener instead of installing a new one.
        ShadowMediaPlayer.setCreateListener(null);
    }



    /** Opens the screen that the H5 page started for a result; answers it with the screen's result once it ends. */
    private static Activity openForResult(H5Activity h5, final ShadowActivity.IntentForResult[] started) throws Exception {
        // The lambda both stores and tests the next started-for-result intent, so the array
        // carries it out to the caller. Polling is needed because the plugin may start the screen
        // after callPlugin has returned.
        AppRun.waitFor("a screen for a result", () -> (started[0] = Shadows.shadowOf(h5).getNextStartedActivityForResult()) != null);
        // The intent stays in the array, so returnResult can hand the result back against the same
        // request.
        return AppRun.open(started[0].intent);
    }

    /**
     * Feeds the finished screen's result code and intent to the H5 screen as Android would deliver
     * an activity result.
     */
    private static void returnResult(H5Activity h5, ShadowActivity.IntentForResult started, Activity screen) {
        // Without this check, the code and intent could be read from a screen that had not yet set
        // its result and finished.
        assertTrue(screen.isFinishing());
        Shadows.shadowOf(h5).receiveResult(started.intent, Shadows.shadowOf(screen).getResultCode(),
                Shadows.shadowOf(screen).getResultIntent());
    }

    /**
     * Walks only the direct children, in order, and keeps the text of those that are TextViews.
     * Nested views and other children are skipped, and an empty group gives an empty list.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) group.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    private static String title(Activity screen) {
        // This is the first text in the toolbar's centre container; get(0) throws if the container
        // holds no TextView.
        return texts((ViewGroup) screen.findViewById(com.dorlaria.R.id.toolbae_center_container)).get(0);
    }

    // LocInfoPlugin.

    @Test
    public void pageGetsTheCurrentPositionWithItsAddress() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        // needAddress asks for the address fields, such as city and street, along with the
        // coordinates. The answer comes back asynchronously, hence the wait that follows.
        List<PluginResult> results = AppRun.callPlugin(h5, "LocInfoPlugin", "queryLoc", "[{\"needAddress\":true}]");
        AppRun.waitFor("the position", () -> !results.isEmpty());
        JSONObject position = new JSONObject(results.get(0).getMessage());
        assertEquals("上海市", position.getString("city"));
        assertEquals("南京东路", position.getString("street"));
        // The tolerance of 1e-9 means the coordinates must come back exactly as configured, not
        // rounded.
        assertEquals(121.480539, position.getDouble("longitude"), 1e-9);
        assertEquals(31.235929, position.getDouble("latitude"), 1e-9);
    }

    /** A page that shows a place on the map while its position is on the way still gets the position. */
    @Test
    public void positionReachesThePageThoughAnotherCallCameFirst() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        List<PluginResult> results = AppRun.callPlugin(h5, "LocInfoPlugin", "queryLoc", "[{\"needAddress\":true}]");
        // Made before the position has arrived, so this second call is in flight while the first
        // callback is still pending. The test checks that the first callback is neither replaced
        // nor dropped.
        AppRun.callPlugin(h5, "LocInfoPlugin", "navigation", "[121.4856,31.2369,\"和平饭店\",17]");
        AppRun.waitFor("the position", () -> !results.isEmpty());
        assertEquals("南京东路", new JSONObject(results.get(0).getMessage()).getString("street"));
    }

    @Test
    public void pagePicksAPlaceNearby() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        // selectPOI starts the location picker for a result and answers only once the picker
        // returns.
        List<PluginResult> results = AppRun.callPlugin(h5, "LocInfoPlugin", "selectPOI", "[]");
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        LocationSelectActivity select = (LocationSelectActivity) openForResult(h5, started);
        ListView places = (ListView) select.findViewById(com.dorlaria.R.id.lv_location_select_poi);
        // The list fills asynchronously from the nearby search, so the test waits before reading
        // it.
        AppRun.waitFor("the places around", () -> places.getCount() > 0);
        // The position first, then the places within 1 km, nearest first (人民广场, 1.1 km away, is not among them).
        List<String> names = new ArrayList<>();
        for (int i = 0; i < places.getCount(); i++) {
            names.add(((com.baidu.mapapi.search.poi.PoiInfo) places.getItemAtPosition(i)).name);
        }
        assertEquals(java.util.Arrays.asList("当前位置", "南京东路步行街", "和平饭店", "外滩观景台"), names);

        // Index 2 is 和平饭店 in the order asserted above. performItemClick needs a row view, which is
        // built here straight from the adapter.
        places.performItemClick(places.getAdapter().getView(2, null, places), 2, 2);
        // Confirming finishes the picker with the chosen place as its result.
        AppRun.click(select, com.dorlaria.R.id.btn_location_select_ok);
        returnResult(h5, started[0], select);
        AppRun.waitFor("the place", () -> !results.isEmpty());
        JSONObject place = new JSONObject(results.get(0).getMessage());
        // The answer carries the chosen place's address and coordinates, not those of the current
        // position.
        assertEquals("上海市黄浦区南京东路20号", place.getString("address"));
        assertEquals("上海市", place.getString("city"));
        assertEquals(121.4856, place.getDouble("longitude"), 1e-9);
        assertEquals(31.2369, place.getDouble("latitude"), 1e-9);
    }

    @Test
    public void searchKeepsThePlacesWhoseNameOrAddressHoldsTheWord() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        AppRun.callPlugin(h5, "LocInfoPlugin", "selectPOI", "[]");
        LocationSelectActivity select = (LocationSelectActivity) openForResult(h5, new ShadowActivity.IntentForResult[1]);
        ListView places = (ListView) select.findViewById(com.dorlaria.R.id.lv_location_select_poi);
        AppRun.waitFor("the places around", () -> places.getCount() > 0);
        AppRun.type(select, com.dorlaria.R.id.et_location_select_search, "人民");
        AppRun.click(select, com.dorlaria.R.id.btn_location_select_search);
        // A count of 2 is the first row plus one match, so the match sits at index 1.
        AppRun.waitFor("the places found", () -> places.getCount() == 2);
        assertEquals("人民广场", ((com.baidu.mapapi.search.poi.PoiInfo) places.getItemAtPosition(1)).name);
        AppRun.type(select, com.dorlaria.R.id.et_location_select_search, "故宫");
        AppRun.click(select, com.dorlaria.R.id.btn_location_select_search);
        AppRun.waitFor("nothing found", () -> select.findViewById(com.dorlaria.R.id.tv_location_select_empty)
                .getVisibility() == View.VISIBLE);
        // With no match the list still keeps one row, while the empty hint becomes visible.
        assertEquals(1, places.getCount());
    }

    @Test
    public void pageMarksItsPointsOnTheMap() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        // setPoints takes a zoom level, a title for the map screen, and the points, each with a
        // longitude, a latitude and a label.
        AppRun.callPlugin(h5, "LocInfoPlugin", "setPoints", "[{\"zoomLevel\":16,\"title\":\"门店分布\",\"points\":["
                + "{\"longitude\":121.4829,\"latitude\":31.2378,\"title\":\"一号店\"},"
                + "{\"longitude\":121.4856,\"latitude\":31.2369,\"title\":\"二号店\"}]}]");
        Activity map = AppRun.next(h5);
        assertTrue(map instanceof BaseMapMarkActivity);
        assertEquals("门店分布", title(map));
        // Each point's title appears as a TextView child of the mark container, in the order the
        // points were given.
        assertEquals(java.util.Arrays.asList("一号店", "二号店"),
                texts((ViewGroup) map.findViewById(com.dorlaria.R.id.map_mark)));
    }

    @Test
    public void aPointWithoutANumberDoesNotHideTheOthers() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        // The first point's latitude is an empty string instead of a number. Only that point is
        // left out; the second is still marked.
        AppRun.callPlugin(h5, "LocInfoPlugin", "setPoints", "[{\"zoomLevel\":16,\"title\":\"门店分布\",\"points\":["
                + "{\"longitude\":121.4829,\"latitude\":\"\",\"title\":\"一号店\"},"
                + "{\"longitude\":121.4856,\"latitude\":31.2369,\"title\":\"二号店\"}]}]");
        Activity map = AppRun.next(h5);
        assertEquals(java.util.Arrays.asList("二号店"), texts((ViewGroup) map.findViewById(com.dorlaria.R.id.map_mark)));
    }

    @Test
    public void pointsWithoutAZoomLevelGetAnError() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        // Without zoomLevel, the plugin answers at once with an error, so results can be read
        // without waiting.
        List<PluginResult> results = AppRun.callPlugin(h5, "LocInfoPlugin", "setPoints", "[{\"points\":[]}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertTrue(results.get(0).getMessage().contains("zoomLevel"));
        // No map screen is started for the rejected call.
        assertEquals(null, Shadows.shadowOf(h5).peekNextStartedActivity());
    }

    @Test
    public void pageNavigatesToAPlace() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        // The arguments are positional: longitude, latitude, name, then zoom.
        AppRun.callPlugin(h5, "LocInfoPlugin", "navigation", "[121.4856,31.2369,\"和平饭店\",17]");
        Activity info = AppRun.next(h5);
        assertTrue(info instanceof LocationInfoActivity);
        assertEquals("和平饭店", ((TextView) info.findViewById(com.dorlaria.R.id.tv_location_info_address)).getText().toString());
        AppRun.click(info, com.dorlaria.R.id.btn_location_info_navigation);
        // The navigate button hands off through an ACTION_VIEW geo: URI. That URI puts the
        // latitude first, which is the reverse of the plugin's argument order: 121.4856,31.2369
        // becomes geo:31.2369,121.4856.
        Intent navigation = Shadows.shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertTrue(navigation.getDataString(), navigation.getDataString().startsWith("geo:31.2369,121.4856?q="));
    }

    /** A location message in a chat shows the place's name; a tap shows it on the map. */
    @Test
    public void locationMessageOpensThePlace() throws Exception {
        Activity main = AppRun.logIn(backend);
        // A second account sends a LOCATION message to the logged-in user's id. The message has
        // the place as a JSON body and a short summary text.
        Peer lisi = Peer.logIn("lisi");
        lisi.send("SINGLE", ZHANGSAN, "LOCATION", "{\"imgClientId\":\"\",\"imagePath\":\"http://server.example:5288/files/none.png\","
                + "\"latitude\":31.2369,\"longitude\":121.4856,\"locAddress\":\"上海市黄浦区南京东路20号\",\"locName\":\"和平饭店\"}", "[位置]");
        // Pushes are delivered explicitly, so the message reaches the app only at this point.
        AppRun.deliverPushes(backend);
        ChatActivity chat = ChatJobsTest.openChatWith(main, "李四");
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rv_chat_msg);
        // Waits until the last row is a received location row. The conversation may already hold
        // earlier rows, so a non-empty list is not enough.
        AppRun.waitFor("the location row", () -> list.getAdapter().getItemCount() > 0
                && list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == R.layout.item_chat_location_left);
        RecyclerView.Adapter adapter = list.getAdapter();
        int last = adapter.getItemCount() - 1;
        // The row is created and bound straight from the adapter, so its views can be read without
        // a layout pass.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(last));
        adapter.bindViewHolder(row, last);
        TextView label = (TextView) row.itemView.findViewById(R.id.tv_msg_item_chat_location);
        assertEquals("和平饭店", label.getText().toString());
        label.performClick();
        // Tapping the label opens the location info screen, which shows the message's address.
        Activity info = AppRun.next(chat);
        assertEquals("上海市黄浦区南京东路20号",
                ((TextView) info.findViewById(com.dorlaria.R.id.tv_location_info_address)).getText().toString());
    }

    // HywPlugin.

    @Test
    public void pageReadsTheTextOfAPicture() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        // ocr starts a camera screen for a result, and answers only after that screen returns.
        List<PluginResult> results = AppRun.callPlugin(h5, "HywPlugin", "ocr", "[]");
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Activity camera = openForResult(h5, started);
        // Clicking button1 finishes the camera screen with a picture, which returnResult then
        // passes on for recognition.
        AppRun.click(camera, android.R.id.button1);
        returnResult(h5, started[0], camera);
        AppRun.waitFor("the text", () -> !results.isEmpty());
        // The recognised text comes back as one string, with a newline after each line.
        assertEquals("会议纪要\n时间：2026年12月16日\n地点：三楼会议室\n", results.get(0).getStrMessage());
    }

    @Test
    public void cancelledPictureGetsNoText() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        List<PluginResult> results = AppRun.callPlugin(h5, "HywPlugin", "ocr", "[]");
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Activity camera = openForResult(h5, started);
        // Going back finishes the camera screen without a picture.
        camera.onBackPressed();
        returnResult(h5, started[0], camera);
        // There is no callback to wait for here. Instead the main looper runs for one second of
        // virtual time, so that any late answer would have arrived before the emptiness check.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(results.isEmpty());
    }

    @Test
    public void pageGetsWhatTheUserSaid() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        List<PluginResult> results = AppRun.callPlugin(h5, "HywPlugin", "voiceInput", "[]");
        // voiceInput shows its interface in a PopupWindow rather than a screen, so the window is
        // found through the application's shadow.
        AppRun.waitFor("the voice window", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow window = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = window.getContentView();
        // tvStart starts recognition, and its label changes while listening is under way.
        content.findViewById(R.id.tvStart).performClick();
        TextView said = (TextView) content.findViewById(R.id.etResult);
        TextView start = (TextView) content.findViewById(R.id.tvStart);
        // Waits for two things: the whole sentence, and the start label back to its idle text.
        // This means recognition has ended, so a partial result is not taken as the answer.
        AppRun.waitFor("the whole sentence", () -> "明天上午十点在三楼会议室开会".equals(said.getText().toString())
                && "开始识别".equals(start.getText().toString()));
        // btnSend answers the page with the recognised text and dismisses the window.
        content.findViewById(R.id.btnSend).performClick();
        assertEquals("明天上午十点在三楼会议室开会", results.get(0).getStrMessage());
        assertTrue(!window.isShowing());
    }

    @Test
    public void pagePlaysTheFailSound() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player reports a 600 ms duration with no preparation delay, so prepare and start
        // succeed without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        // Records the shadow of each MediaPlayer that the plugin creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Type 1 plays the fail sound; the player is created and started within the call.
        AppRun.callPlugin(h5, "HywPlugin", "play", "[{\"type\":\"1\"}]");
        assertEquals(1, players.size());
        assertEquals(R.raw.fail, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // An unknown type is answered with an error and creates no player, so the count stays at
        // 1.
        List<PluginResult> results = AppRun.callPlugin(h5, "HywPlugin", "play", "[{\"type\":\"3\"}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals(1, players.size());
    }
}
