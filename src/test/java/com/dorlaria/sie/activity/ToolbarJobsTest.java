/*
 * Tests the chat toolbar's apps and the H5 CameraPlugin and UploadPlugin calls against the test
 * backend, under Robolectric with native graphics. Chat tests start with openChatWithLisi, tap a
 * toolbar entry and play the picker or camera activity the app starts for a result. They hand its
 * result back through giveBack, wait until sent() counts the message in the chat's own list, then
 * check what the peer pulls through pulled() and download(). Plugin tests open an H5 app, call a
 * plugin and read the PluginResult list it fills. The static lisi field is only set by
 * openChatWithLisi, so pulled() and lisi() need that call first.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.appshop.H5Activity;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.activity.ChatActivity;
import com.dorlaria.meeting.activity.MeetingGroupActivity;
import com.dorlaria.sie.activity.AppRun.Peer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The chat toolbar's apps and the H5 camera and upload plugins: zhangsan sends from his chat with
 * lisi, whose app is the backend stand-in called directly. The device's gallery, storage and camera app are played
 * here: the test puts the files where the device would have them, and answers the camera app's intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolbarJobsTest extends AppTestBase {
    /**
     * ZHANGSAN is compared with each message's fromId in sent(); LISI is the chat target's id and
     * the userId of every sync request.
     */
    private static final long ZHANGSAN = 1001L;
    private static final long LISI = 1002L;

    /** Two pictures from the gallery: the small one goes as it is, the one over 300 KB compressed; lisi gets both. */
    @Test
    public void picturesAreSentAndTheBigOneCompressed() throws Exception {
        // The public DCIM folder is where the image selector finds the pictures written here.
        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File small = picture(new File(gallery, "small.png"), 200, 150, false);
        File big = picture(new File(gallery, "big.png"), 1200, 900, true);
        // Guards the test's premise: a 200x150 single-colour PNG stays tiny, while a 1200x900
        // noise PNG barely compresses, so the pair lies on both sides of 300000 bytes.
        assertTrue(small.length() < 300000 && big.length() > 300000);
        ChatActivity chat = openChatWithLisi();

        AppRun.tapToolbarApp(chat, "图片");
        // getNextStartedActivityForResult removes the recorded start, so each start is read once.
        ShadowActivity.IntentForResult toSelector = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        Activity selector = AppRun.open(toSelector.intent);
        GridView grid = (GridView) selector.findViewById(R.id.gv_image_selector);
        // Clicks an item view built by the adapter for every picture, here the two written above,
        // so both are selected.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            grid.getAdapter().getView(i, null, grid).performClick();
        }
        AppRun.click(selector, R.id.btn_image_selector_done);
        giveBack(chat, toSelector, selector);

        AppRun.waitFor("two sent pictures", () -> sent(chat, "IMAGE") == 2);
        JsonArray pictures = pulled("IMAGE");
        assertEquals(2, pictures.size());
        byte[][] got = {download(pictures.get(0), "webPath"), download(pictures.get(1), "webPath")};
        // The order of the pulled messages is not relied on: the download whose length equals the
        // small file's length is taken as the small one.
        byte[] gotSmall = got[0].length == small.length() ? got[0] : got[1];
        byte[] gotBig = gotSmall == got[0] ? got[1] : got[0];
        assertArrayEquals(Files.readAllBytes(small.toPath()), gotSmall);
        assertTrue("compressed: " + gotBig.length, gotBig.length < big.length());
        // Checking the first bytes shows the big picture was re-encoded from PNG to JPEG, not just
        // shrunk.
        assertEquals((byte) 0xFF, gotBig[0]);
        assertEquals((byte) 0xD8, gotBig[1]); // a JPEG
    }

    /** A picture whose upload fails shows the error mark; a tap on it uploads the file, then sends the message. */
    @Test
    public void failedPictureUploadIsRetriedFromItsErrorMark() throws Exception {
        File small = picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "a.png"),
                120, 90, false);
        ChatActivity chat = openChatWithLisi();
        // With the backend down the upload fails; finally resumes it on port 5288 even if the wait
        // times out, so the retry below has a server.
        backend.stop();
        try {
            AppRun.tapToolbarApp(chat, "图片");
            ShadowActivity.IntentForResult toSelector = Shadows.shadowOf(chat).getNextStartedActivityForResult();
            Activity selector = AppRun.open(toSelector.intent);
            GridView grid = (GridView) selector.findViewById(R.id.gv_image_selector);
            grid.getAdapter().getView(0, null, grid).performClick();
            AppRun.click(selector, R.id.btn_image_selector_done);
            giveBack(chat, toSelector, selector);
            // lastRow rebuilds the row each poll, so the check sees the message's current send
            // state.
            AppRun.waitFor("the error mark", () -> lastRow(chat).findViewById(R.id.img_chat_item_state).getVisibility() == View.VISIBLE);
        } finally {
            backend.resume(5288);
        }
        // The click goes to the listener bound for the failed message in the freshly built row,
        // which triggers the retry.
        lastRow(chat).findViewById(R.id.img_chat_item_state).performClick();
        AppRun.waitFor("the sent picture", () -> sent(chat, "IMAGE") == 1);
        assertArrayEquals(Files.readAllBytes(small.toPath()), download(pulled("IMAGE").get(0), "webPath"));
    }

    /** A video from the camera: the video and its thumbnail go up (in blocks), then lisi gets the message. */
    @Test
    public void recordedVideoIsSentWithItsThumbnail() throws Exception {
        ChatActivity chat = openChatWithLisi();
        AppRun.tapToolbarApp(chat, "视频");
        ShadowActivity.IntentForResult toCamera = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        Activity camera = AppRun.open(toCamera.intent);
        // 1,300,000 seeded random bytes, checked byte for byte after the round trip.
        byte[] video = bytes(1300000);
        File recorded = useCamera(camera, MediaStore.ACTION_VIDEO_CAPTURE, video);
        // The registered frame and the "4000" duration are what the shadow retriever answers for
        // the recorded path; the asserted width 320 and duration 4000 come from here.
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(recorded.getAbsolutePath(), 1, frame); // the shadow's frame of getFrameAtTime()
        ShadowMediaMetadataRetriever.addMetadata(recorded.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        giveBack(chat, toCamera, camera);

        AppRun.waitFor("the sent video", () -> sent(chat, "VIDEO") == 1);
        JsonObject content = content(pulled("VIDEO").get(0));
        assertArrayEquals(video, download(content, "videoWebPath"));
        assertEquals(4000, content.get("duration").getAsLong());
        assertEquals(320, content.get("width").getAsInt());
        assertTrue(download(content, "thumbnailWebPath").length > 0);
    }

    /** A file over 5 MB from the storage: the user confirms, it goes up in blocks, lisi gets it intact. */
    @Test
    public void bigFileIsSentAfterConfirming() throws Exception {
        // 6*1024*1024+100 = 6,291,556 bytes, past 5 MB, so the app asks before sending and the
        // message names 6M.
        byte[] data = bytes(6 * 1024 * 1024 + 100);
        File file = new File(new File(Environment.getExternalStorageDirectory(), "Download"), "报表.xlsx");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        ChatActivity chat = openChatWithLisi();

        AppRun.tapToolbarApp(chat, "文件");
        ShadowActivity.IntentForResult toPicker = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        Activity picker = AppRun.open(toPicker.intent);
        // Folders are listed with a trailing slash; pickListEntry matches by prefix.
        pickListEntry(picker, "Download/");
        pickListEntry(picker, "报表.xlsx");
        giveBack(chat, toPicker, picker);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("文件大小为6M，超过5M，确定发送吗？", Shadows.shadowOf(ask).getMessage().toString());
        // Nothing is sent before the user confirms.
        assertEquals(0, sent(chat, "FILE"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor("the sent file", () -> sent(chat, "FILE") == 1);
        JsonObject content = content(pulled("FILE").get(0));
        assertEquals("报表.xlsx", content.get("fileName").getAsString());
        assertEquals(data.length, content.get("fileSize").getAsLong());
        assertArrayEquals(data, download(content, "webPath"));
    }

    /** The SMS app puts its bar in place of the input bar and sends through the server; a nudge goes at once. */
    @Test
    public void smsAndVibrationAreSent() throws Exception {
        ChatActivity chat = openChatWithLisi();
        AppRun.tapToolbarApp(chat, "短信");
        // The SMS bar replaces the normal input bar until the exit button is pressed.
        assertEquals(View.GONE, chat.findViewById(R.id.layout_chat_input_bar).getVisibility());
        // Padded with spaces; the message the peer gets, checked below, has them trimmed.
        AppRun.type(chat, R.id.edit_inputtoolbar_sms, "  今晚七点加班  ");
        AppRun.click(chat, R.id.text_inputtoolbar_sms_send);
        AppRun.click(chat, R.id.text_inputtoolbar_sms_exit);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_chat_input_bar).getVisibility());
        AppRun.tapToolbarApp(chat, "抖一抖");

        AppRun.waitFor("the SMS and the nudge sent", () -> sent(chat, "SMS") == 1 && sent(chat, "VIBRATION") == 1);
        JsonArray got = lisi().call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"userId\":" + LISI + "}")
                .getAsJsonArray("singleMsg");
        assertEquals("今晚七点加班", ofType(got, "SMS").get(0).getAsJsonObject().get("messageContent").getAsString());
        assertEquals("[抖一抖]", ofType(got, "VIBRATION").get(0).getAsJsonObject().get("displayText").getAsString());
    }

    /** The location app: a place picked near the user goes out with its map snapshot, uploaded first. */
    @Test
    public void pickedPlaceIsSentWithItsSnapshot() throws Exception {
        ChatActivity chat = openChatWithLisi();
        AppRun.tapToolbarApp(chat, "位置");
        // Peeked rather than taken, leaving the start recorded for AppRun.next, which opens the
        // screen.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(chat).peekNextStartedActivityForResult();
        Activity select = AppRun.next(chat);
        ListView places = (ListView) select.findViewById(R.id.lv_location_select_poi);
        // Waits for at least two places because index 1 is clicked.
        AppRun.waitFor("the places around", () -> places.getCount() > 1);
        places.performItemClick(places.getAdapter().getView(1, null, places), 1, 1);
        AppRun.click(select, R.id.btn_location_select_ok);
        giveBack(chat, started, select);

        AppRun.waitFor("the location sent", () -> sent(chat, "LOCATION") == 1);
        JsonArray got = ofType(lisi().call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"userId\":" + LISI + "}")
                .getAsJsonArray("singleMsg"), "LOCATION");
        assertEquals("南京东路步行街", content(got.get(0)).get("locName").getAsString());
        assertTrue(download(got.get(0), "imagePath").length > 0);
    }

    /** The meeting app asks which kind of meeting and opens the booking screen for this chat. */
    @Test
    public void meetingAppOpensTheBookingForTheChat() throws Exception {
        ChatActivity chat = openChatWithLisi();
        AppRun.tapToolbarApp(chat, "会议");
        // Waits until the action sheet offers the booking choice before clicking it.
        AppRun.waitFor("the meeting kinds", () -> ChatJobsTest.sheetButton(chat, "预约会议") != null);
        ChatJobsTest.sheetButton(chat, "预约会议").performClick();
        // The booking screen is started plainly, not for a result.
        Intent booking = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(MeetingGroupActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals("APPOINTMENT", booking.getStringExtra("meetingType"));
        // The chat's peer id and the one-to-one module type go to the booking screen.
        assertEquals(LISI, booking.getLongExtra("id", 0));
        assertEquals("SINGLE", booking.getStringExtra("moduleType"));
    }


    /** CameraPlugin takePhotoAndUpload: the camera's photo is compressed and uploaded, the page gets its webPath. */
    @Test
    public void pageTakesAPhotoAndUploadsIt() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        // The returned list stays empty until the plugin answers; the argument asks for
        // compression.
        List<PluginResult> results = AppRun.callPlugin(h5, "CameraPlugin", "takePhotoAndUpload", "[{\"isCompression\":true}]");
        ShadowActivity.IntentForResult toCamera = Shadows.shadowOf(h5).getNextStartedActivityForResult();
        Activity camera = AppRun.open(toCamera.intent);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 1000x800 noise JPEG at quality 95 is large, so the compressed upload must come out
        // smaller (checked at the end).
        noise(1000, 800).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        useCamera(camera, MediaStore.ACTION_IMAGE_CAPTURE, jpeg.toByteArray());
        giveBack(h5, toCamera, camera);

        AppRun.waitFor("the page's answer", () -> !results.isEmpty());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        JSONObject file = new JSONObject(results.get(0).getMessage()).getJSONArray("files").getJSONObject(0);
        byte[] up = download(JsonParser.parseString(file.toString()).getAsJsonObject(), "webPath");
        // The uploaded bytes equal the local file the plugin reports at filePath, i.e. the
        // compressed copy.
        assertArrayEquals(Files.readAllBytes(new File(file.getString("filePath")).toPath()), up);
        assertTrue(up.length < jpeg.size());
    }

    /** CameraPlugin morePicturesUpload: the chosen pictures go up with the page's watermark written on them. */
    @Test
    public void pageUploadsPicturesWithAWatermark() throws Exception {
        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // A single-colour 400x300 picture, so any near-white pixels come from the watermark.
        picture(new File(gallery, "site.png"), 400, 300, false);
        H5Activity h5 = AppRun.openH5App("公告");
        List<PluginResult> results = AppRun.callPlugin(h5, "CameraPlugin", "morePicturesUpload",
                "[{\"name\":\"张三\",\"time\":\"2026-12-16 10:00\"}]");
        ShadowActivity.IntentForResult toSelector = Shadows.shadowOf(h5).getNextStartedActivityForResult();
        Activity selector = AppRun.open(toSelector.intent);
        GridView grid = (GridView) selector.findViewById(R.id.gv_image_selector);
        grid.getAdapter().getView(0, null, grid).performClick();
        AppRun.click(selector, R.id.btn_image_selector_done);
        giveBack(h5, toSelector, selector);

        AppRun.waitFor("the page's answer", () -> !results.isEmpty());
        JSONObject file = new JSONObject(results.get(0).getMessage()).getJSONArray("files").getJSONObject(0);
        byte[] up = download(JsonParser.parseString(file.toString()).getAsJsonObject(), "webPath");
        Bitmap got = android.graphics.BitmapFactory.decodeByteArray(up, 0, up.length);
        // The width stays 400, so pixel coordinates below match the original picture.
        assertEquals(400, got.getWidth());
        int marked = 0;
        // Scans rows 200 to 299, the bottom third: 40,000 pixels. The plain colour (red 0x4C,
        // green 0xAF) never passes the 0xE0 test on both channels, so more than 50 hits means text
        // was drawn.
        for (int x = 0; x < 400; x++) {
            for (int y = 200; y < 300; y++) {
                marked += Color.green(got.getPixel(x, y)) > 0xE0 && Color.red(got.getPixel(x, y)) > 0xE0 ? 1 : 0;
            }
        }
        assertTrue("white watermark pixels: " + marked, marked > 50); // the plain picture is green
    }

    /** CameraPlugin selectFile: the path of the file picked in the storage goes back to the page. */
    @Test
    public void pageGetsThePathOfAPickedFile() throws Exception {
        File file = new File(new File(Environment.getExternalStorageDirectory(), "Download"), "合同.pdf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes(1000));
        H5Activity h5 = AppRun.openH5App("公告");
        List<PluginResult> results = AppRun.callPlugin(h5, "CameraPlugin", "selectFile", "[]");
        ShadowActivity.IntentForResult toPicker = Shadows.shadowOf(h5).getNextStartedActivityForResult();
        Activity picker = AppRun.open(toPicker.intent);
        pickListEntry(picker, "Download/");
        pickListEntry(picker, "合同.pdf");
        giveBack(h5, toPicker, picker);
        // The message is a JSON-encoded string; wrapping it in brackets and parsing it as an array
        // unquotes it.
        assertEquals(file.getAbsolutePath(), new JSONArray("[" + results.get(0).getMessage() + "]").getString(0));
    }

    /** UploadPlugin uploadFile: a missing path gets the code's error; existing files go up with progress calls. */
    @Test
    public void pageUploadsFilesAndAMissingOneIsRefused() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        String missing = new File(Environment.getExternalStorageDirectory(), "nowhere.txt").getAbsolutePath();
        List<PluginResult> refused = AppRun.callPlugin(h5, "UploadPlugin", "uploadFile",
                "[{\"filePaths\":[\"" + missing + "\"],\"callProgress\":\"onProgress\"}]");
        // A missing path is answered at once with an ERROR status, so no waiting is needed.
        assertEquals(missing + " is not exists!", new JSONArray("[" + refused.get(0).getMessage() + "]").getString(0));
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.get(0).getStatus());

        File doc = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        // 700000 seeded bytes, compared exactly after the download.
        byte[] data = bytes(700000);
        Files.write(doc.toPath(), data);
        List<PluginResult> results = AppRun.callPlugin(h5, "UploadPlugin", "uploadFile",
                "[{\"filePaths\":[\"" + doc.getAbsolutePath() + "\"],\"callProgress\":\"onProgress\"}]");
        AppRun.waitFor("the page's answer", () -> !results.isEmpty());
        JSONObject file = new JSONObject(results.get(0).getMessage()).getJSONArray("files").getJSONObject(0);
        assertEquals(data.length, file.getLong("fileSize"));
        assertArrayEquals(data, download(JsonParser.parseString(file.toString()).getAsJsonObject(), "webPath"));
    }

    // ---- steps

    private static Peer lisi;

    /**
     * The peer logged in by the latest openChatWithLisi; null before the first call.
     */
    private static Peer lisi() {
        return lisi;
    }

    /** zhangsan logs in; lisi has written to him; the chat with lisi opened from the messages tab. */
    private static ChatActivity openChatWithLisi() throws Exception {
        Activity main = AppRun.logIn(backend);
        lisi = Peer.logIn("lisi");
        // The peer's message creates the conversation that is opened below.
        lisi.send("SINGLE", ZHANGSAN, "请把材料发我");
        AppRun.deliverPushes(backend);
        final ListView list = (ListView) main.findViewById(R.id.lv_conversation);
        AppRun.waitFor("the conversation", () -> list.getCount() > 0);
        // Row 0 is clicked because the peer's conversation is the one awaited above.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity chat = AppRun.next(main);
        assertTrue(chat instanceof ChatActivity);
        return (ChatActivity) chat;
    }

    /** Plays the device's camera app for the camera screen: it writes the shot where asked and answers OK. */
    private static File useCamera(Activity camera, String action, byte[] shot) throws Exception {
        ShadowActivity.IntentForResult capture = Shadows.shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(action, capture.intent.getAction());
        // The camera intent must carry a content URI in EXTRA_OUTPUT; the file is written at the
        // path that URI maps to.
        Uri uri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", uri.getScheme());
        File out = new File(uri.getPath().substring("/root".length())); // the app's FileProvider: <root-path name="root">
        Files.write(out.toPath(), shot);
        // The result carries no data intent; the app finds the shot in the file it asked for.
        Shadows.shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        return out;
    }

    /** The last row of the message list as the list draws it. */
    private static View lastRow(ChatActivity chat) {
        // Builds and binds a new holder for the last position instead of reading an on-screen
        // child, so it works whatever the list has laid out; with 5 items, position 4 is bound. An
        // empty list gives -1 and binding fails.
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) chat.findViewById(R.id.rv_chat_msg);
        android.support.v7.widget.RecyclerView.Adapter adapter = list.getAdapter();
        int last = adapter.getItemCount() - 1;
        android.support.v7.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(last));
        adapter.bindViewHolder(holder, last);
        return holder.itemView;
    }

    /** The picker has ended: its result goes back to the screen that started it. */
    private static void giveBack(Activity from, ShadowActivity.IntentForResult started, Activity picker) {
        // The picker must have finished; its recorded result code and intent go back with the
        // original request intent, so the request code matches.
        assertTrue(picker.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(picker);
        Shadows.shadowOf(from).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * Clicks the first entry whose text starts with the prefix; with no match the AssertionError
     * fails the test.
     */
    private static void pickListEntry(Activity picker, String prefix) {
        ListView list = (ListView) picker.findViewById(R.id.lv_file_picker);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().startsWith(prefix)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + prefix);
    }

    /** How many of the user's messages of that type the chat shows as sent. */
    private static int sent(ChatActivity chat, String msgType) throws Exception {
        // msgs is read by reflection.
        Field f = ChatActivity.class.getDeclaredField("msgs");
        f.setAccessible(true);
        int n = 0;
        for (Object o : (List<?>) f.get(chat)) {
            AbstractMsgHis msg = (AbstractMsgHis) o;
            // Only the logged-in user's messages in the NORMAL send state count, so failed or
            // pending ones are excluded.
            if (msgType.equals(msg.msgType) && msg.fromId == ZHANGSAN && "NORMAL".equals(msg.sendState)) {
                n++;
            }
        }
        return n;
    }

    /** The messages of that type lisi's app pulls now. */
    private static JsonArray pulled(String msgType) throws Exception {
        // Syncs as the peer and keeps the singleMsg entries of one type.
        return ofType(lisi.call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"userId\":" + LISI + "}")
                .getAsJsonArray("singleMsg"), msgType);
    }

    /**
     * Keeps the order of the input; no match gives an empty array.
     */
    private static JsonArray ofType(JsonArray msgs, String msgType) {
        JsonArray found = new JsonArray();
        for (int i = 0; i < msgs.size(); i++) {
            if (msgType.equals(msgs.get(i).getAsJsonObject().get("msgType").getAsString())) {
                found.add(msgs.get(i));
            }
        }
        return found;
    }

    /**
     * messageContent is a JSON-encoded string, parsed here into an object.
     */
    private static JsonObject content(com.google.gson.JsonElement msg) {
        return JsonParser.parseString(msg.getAsJsonObject().get("messageContent").getAsString()).getAsJsonObject();
    }

    /** The file at the content's key (a message's content, or the message itself). */
    private static byte[] download(com.google.gson.JsonElement holder, String key) throws Exception {
        JsonObject o = holder.getAsJsonObject();
        // A message is replaced by its content; any other object, such as a plugin's file entry or
        // a parsed content, is used as it is.
        if (o.has("messageContent")) {
            o = content(o);
        }
        String url = o.get(key).getAsString();
        // Only URLs under the test server's files path are accepted; the assertion message shows
        // the URL.
        assertTrue(url, url.startsWith("http://server.example:5288/files/"));
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeded with n, so the same size always gives the same bytes.
        new Random(n).nextBytes(b);
        return b;
    }

    private static Bitmap noise(int w, int h) {
        int[] pixels = new int[w * h];
        // Seeded with the width; nextInt gives 0 to 0xFFFFFE, and OR with 0xFF000000 makes every
        // pixel opaque.
        Random r = new Random(w);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | r.nextInt(0xFFFFFF);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** A PNG in the device's gallery: noise, or one colour. */
    private static File picture(File file, int w, int h, boolean noisy) throws Exception {
        file.getParentFile().mkdirs();
        // A plain bitmap is filled with one green below; a noisy one keeps its random pixels,
        // which PNG cannot shrink much.
        Bitmap bitmap = noisy ? noise(w, h) : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (!noisy) {
            bitmap.eraseColor(Color.rgb(0x4C, 0xAF, 0x50));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
