/*
 * Drives the work tab's native screens under Robolectric: each test opens a screen from the
 * launcher through AppRun, waits on its views with AppRun.waitFor, and checks the rows against
 * records in backend's store. Tests that change the store put it back: the live room's endTime is
 * restored in a finally block, and the published post is removed from the circles list. The
 * live-list helpers reach pages by index through the ViewPager's FragmentPagerAdapter, so
 * openLives must return before livesPage is used, because a page's view exists only after that
 * wait.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.DownloadActivity;
import com.dorlaria.activity.VBrowserActivity;
import com.dorlaria.adapter.BaseLoadMoreAdapter;
import com.dorlaria.circle.activity.WorkCirclePublishTextActivity;
import com.dorlaria.mudu.MDLivesListActivity;
import com.dorlaria.file.FilePathConstants;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The native entries of the work tab: live streams, network disk, mail, work circle, share; from the
 * launcher, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkEntriesJobsTest extends AppTestBase {
    /** The list of page {@code index} of the live list (0 live, 1 upcoming, 2 finished). */
    private static RecyclerView livesPage(MDLivesListActivity lives, int index) {
        ViewPager pager = (ViewPager) lives.findViewById(R.id.viewpager_md_lives);
        // getItem(index).getView() is null until the fragment has built its view, so
        // page.findViewById would throw if this ran before openLives finished its wait.
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
        return (RecyclerView) page.findViewById(R.id.recycle_mudu_list);
    }

    /**
     * Opens the live list from the work tab. The stand-in answers at once; a device's network takes longer than
     * the first layout, which creates the pages that take the answer. The answer is held until then.
     */
    private static MDLivesListActivity openLives() throws Exception {
        RecyclerView apps = AppRun.workTab();
        synchronized (backend) {
            AppRun.tapApp(apps, "直播");
            final MDLivesListActivity lives = (MDLivesListActivity) AppRun.next((Activity) apps.getContext());
            final ViewPager pager = (ViewPager) lives.findViewById(R.id.viewpager_md_lives);
            // Page 2 is the last of the three, so the wait ends only when page 2's view exists,
            // and the synchronized block on backend is left only after that.
            AppRun.waitFor("the three pages", () -> ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView() != null);
            return lives;
        }
    }

    private static String liveTitle(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out yet, so
        // callers run waitForRows first, whose condition covers position 0.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text_md_lives_title))
                .getText().toString();
    }

    private static void waitForRows(final RecyclerView list, final int rows) throws Exception {
        // All three checks are needed: the adapter's count can be right before layout adds the
        // child views, and a holder at position 0 shows the rows are bound. For example,
        // waitForRows(list, 1) passes only when exactly one item and one child view exist.
        AppRun.waitFor(rows + " rows", () -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows
                && list.findViewHolderForAdapterPosition(0) != null);
    }

    // Live streams.

    @Test
    public void liveListShowsTheThreeKindsAndOpensAStreamsPage() throws Exception {
        MDLivesListActivity lives = openLives();
        RecyclerView living = livesPage(lives, 0);
        waitForRows(living, 1);
        assertEquals("季度发布会", liveTitle(living, 0));

        // This click must move the pager to page 1. Pages 1 and 2 are then read by index,
        // whichever page is showing.
        AppRun.click(lives, R.id.radio_button_mudu_begin);
        assertEquals(1, ((ViewPager) lives.findViewById(R.id.viewpager_md_lives)).getCurrentItem());
        waitForRows(livesPage(lives, 1), 1);
        assertEquals("新员工培训", liveTitle(livesPage(lives, 1), 0));
        waitForRows(livesPage(lives, 2), 1);
        assertEquals("年会回放", liveTitle(livesPage(lives, 2), 0));

        // Switches back to page 0 before tapping its row. The tap must start VBrowserActivity with
        // the room's title as an extra, loading a URL that ends in liveId=L1001.
        AppRun.click(lives, R.id.radio_button_mudu_living);
        living.findViewHolderForAdapterPosition(0).itemView.performClick();
        VBrowserActivity page = (VBrowserActivity) AppRun.next(lives);
        assertEquals("季度发布会", page.getIntent().getStringExtra("title"));
        assertEquals("http://server.example:5288/h5/live/index.html?liveId=L1001",
                Shadows.shadowOf((WebView) page.findViewById(R.id.wv_browser)).getLastLoadedUrl());
    }

    /** A room created in the afternoon shows its time of day on the 24-hour clock. */
    @Test
    public void liveListShowsAnAfternoonRoomsTime() throws Exception {
        MDLivesListActivity lives = openLives();
        RecyclerView finished = livesPage(lives, 2);
        waitForRows(finished, 1);
        // Checks for the hour 15 rather than 03, which is what a 12-hour pattern would show for
        // this room.
        assertEquals("2023-12-20 15:00", text(finished.findViewHolderForAdapterPosition(0).itemView, R.id.text_md_lives_time));
    }

    @Test
    public void pullToRefreshMovesAnEndedStreamToFinished() throws Exception {
        MDLivesListActivity lives = openLives();
        waitForRows(livesPage(lives, 0), 1);
        // The test edits the JsonObject that find returns and restores it in finally, so it relies
        // on that object being the one the backend answers from.
        JsonObject room = backend.getStore().find("lives", "liveId", "L1001");
        String end = room.get("endTime").getAsString();
        // An endTime already past makes the room count as ended on the next fetch. The old value
        // is kept in end for the restore.
        room.addProperty("endTime", "2024-01-10 12:00:00");
        try {
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) livesPage(lives, 0).getParent();
            // The listener is read from SwipeRefreshLayout's private mListener field and called
            // directly, which runs the page's refresh without a swipe gesture.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
            // After the refresh, the finished page should hold its original row plus L1001, which
            // makes 2. The live page's adapter should hold none, as getItemCounts shows.
            waitForRows(livesPage(lives, 2), 2);
            assertEquals(0, ((BaseLoadMoreAdapter) livesPage(lives, 0).getAdapter()).getItemCounts());
        } finally {
            // Restoring endTime keeps L1001 live for the other tests, which expect one row on page
            // 0.
            room.addProperty("endTime", end);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Network disk.

    @Test
    public void networkDiskListsFilesAndOneDownloads() throws Exception {
        Activity disk = AppRun.openWorkApp("网盘");
        final RecyclerView files = (RecyclerView) disk.findViewById(R.id.rv_netdic);
        waitForRows(files, 2);
        // The expected size is the stored content's length in UTF-8 bytes followed by B. For
        // example, content of 30 bytes shows as 30B.
        String content = backend.getStore().find("netdics", "fileId", 1).get("content").getAsString();
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        View first = files.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("研发规范.txt", text(first, R.id.tvFileName));
        assertEquals("来自 张三", text(first, R.id.tvFrom));
        assertEquals(bytes.length + "B", text(first, R.id.tvFileSize));
        assertEquals("2024-03-01 10:20", text(first, R.id.tvDate));
        assertEquals("来自 李四", text(files.findViewHolderForAdapterPosition(1).itemView, R.id.tvFrom));

        first.findViewById(R.id.item_net).performClick();
        final Activity download = AppRun.next(disk);
        // The file is expected under FilePathConstants.APP_ROOT_PATH joined with
        // DownloadActivity.DOWNLOAD_FOLDER, with the name shown in the row.
        final File saved = new File(FilePathConstants.APP_ROOT_PATH + DownloadActivity.DOWNLOAD_FOLDER, "研发规范.txt");
        // The download counts as done when the state text equals the download_done string
        // formatted with the file's absolute path. The saved bytes are then compared with the
        // stored content.
        AppRun.waitFor("the download", () -> text(download.getWindow().getDecorView(), R.id.tv_download_state)
                .equals(download.getString(R.string.download_done, saved.getAbsolutePath())));
        assertEquals(content, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    // Mail.

    @Test
    public void mailListShowsTheUsersMailsWithSenderSubjectTimeAndReadState() throws Exception {
        Activity mail = AppRun.openWorkApp("邮件");
        final ListView list = (ListView) mail.findViewById(R.id.lv_mails);
        AppRun.waitFor("the mails", () -> list.getChildCount() == 2);
        View newest = list.getChildAt(0);
        assertEquals("人事部", text(newest, R.id.tv_sender));
        assertEquals("年假安排", text(newest, R.id.tv_title));
        // The content text is trimmed before the comparison, so whitespace around it in the row
        // does not matter.
        assertEquals("请于周五前提交年假计划。", text(newest, R.id.tv_content).trim());
        assertEquals("16:40", text(newest, R.id.tv_time));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.img_isread).getVisibility());
        assertEquals("李四", text(list.getChildAt(1), R.id.tv_sender));
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.img_isread).getVisibility());
    }
    // Work circle.

    /** The send button in the screen's toolbar, once the menu is made. */
    private static View sendButton(final Activity activity) throws Exception {
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.header_toolbar);
        // Both checks are needed: the item exists once the menu is inflated, but its action view
        // can still be null at that point.
        AppRun.waitFor("the send button", () -> toolbar.getMenu().findItem(R.id.action_work_circle_send) != null
                && MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_work_circle_send)) != null);
        return MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_work_circle_send));
    }

    private static WorkCirclePublishTextActivity openPublishText() throws Exception {
        Activity circle = AppRun.openWorkApp("工作圈");
        final ListView posts = (ListView) circle.findViewById(R.id.lv_work_circle);
        AppRun.waitFor("the posts", () -> posts.getChildCount() == 1);
        assertEquals("市场部本季度目标提前达成，感谢大家！", text(posts.getChildAt(0), android.R.id.text1));
        // A long press on the send button, not a click, is what opens the text-only publish
        // screen.
        sendButton(circle).performLongClick();
        return (WorkCirclePublishTextActivity) AppRun.next(circle);
    }

    @Test
    public void longPressOnSendOpensTheTextScreenWhoseSendPublishes() throws Exception {
        final WorkCirclePublishTextActivity publish = openPublishText();
        AppRun.type(publish, R.id.et_work_circle_text, "周五下午团队分享，欢迎参加");
        sendButton(publish).performClick();
        // isFinishing turning true is taken as the post being stored. The new post is then the
        // last entry in the circles list.
        AppRun.waitFor("the post to be stored", publish::isFinishing);
        List<JsonObject> circles = backend.getStore().list("circles");
        JsonObject post = circles.get(circles.size() - 1);
        assertEquals("周五下午团队分享，欢迎参加", post.get("content").getAsString());
        assertEquals(1001, post.get("userId").getAsLong());
        // Removing the post from the list that list("circles") returns leaves one post in the
        // store, which openPublishText's single-row check and anEmptyTextIsNotPublished expect.
        circles.remove(post);
    }

    @Test
    public void anEmptyTextIsNotPublished() throws Exception {
        WorkCirclePublishTextActivity publish = openPublishText();
        // Text of spaces only must count as empty, so publishing is refused with a toast.
        AppRun.type(publish, R.id.et_work_circle_text, "   ");
        sendButton(publish).performClick();
        assertEquals(publish.getString(R.string.work_circle_publish_empty), AppRun.lastToast());
        // The store must still hold only its one existing post, so nothing was sent.
        assertEquals(1, backend.getStore().list("circles").size());
    }
}
