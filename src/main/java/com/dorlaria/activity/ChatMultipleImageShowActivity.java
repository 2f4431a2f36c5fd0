/*
 * Shows a chat's image messages in a full-screen swipeable pager. It starts from the message
 * passed in the intent and loads neighbouring images from the message-history database in batches.
 * All pages live in one fixed array whose middle slot holds the starting message: higher row ids
 * fill slots above it and lower row ids fill slots below it. initData first fetches one neighbour
 * on each side, then installs the adapter and a page listener; the listener starts AsynHisLoader
 * batches when the user lands on the last filled slot of either side. The options menu opens an
 * action sheet with save and, once a QR code has been decoded from the current image, a scan
 * action. Decode results are cached per page position.
 */
package com.dorlaria.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.dorlaria.R;
import com.dorlaria.app.AppConfigConstance;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.chat.util.MsgHisDBUtils;
import com.dorlaria.contact.utils.QRCodeDecoderUtil;
import com.dorlaria.contact.utils.QrCodeResultManger;
import com.dorlaria.file.FileUtils;
import com.dorlaria.utils.StringUtils;
import com.dorlaria.widget.ActionSheet;
import com.dorlaria.widget.PicShowViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatMultipleImageShowActivity extends BaseActivity {
    protected ActionSheet actionSheet;
    protected PicShowViewPager pager;
    protected FragmentAdapter adapter;
    /**
     * Contact of the starting message, set in onCreate; initData's UI setup stops early while this
     * is still 0.
     */
    protected long contactId = 0L;
    /**
     * Database row id of the starting message; initData loads nothing while it is 0.
     */
    protected long rowId = 0L;
    protected String moduleType = "";
    protected AbstractMsgHis his;
    /**
     * Array size and adapter page count; the starting message sits at pageViewCount / 2, so 2000
     * gives slot 1000, with 1000 slots below it and 999 above.
     */
    protected int pageViewCount = 2000;
    /**
     * Filled outward from the middle in one contiguous run; null slots are either not loaded yet
     * or past the end of the history.
     */
    protected AbstractMsgHis[] hisList = new AbstractMsgHis[pageViewCount];
    /**
     * Batch size for each AsynHisLoader query; a batch shorter than this means that side of the
     * history is exhausted.
     */
    protected final long litmitCount = 5L;
    /**
     * Highest slot the pager may move to; it stays at the array end while more images may follow
     * and is tightened when a batch comes back short or empty.
     */
    protected int lastestNextPostoion = 0;
    /**
     * Lowest slot the pager may move to; it is 0 while more may exist and is raised once that side
     * is exhausted.
     */
    protected int lastestPrePostoion = 0;
    protected QrCodeResultManger qrCodeResultManger;
    /**
     * Decoded QR text per page position, stored even when empty so the same image is not analysed
     * again.
     */
    protected Map<Integer, String> qrcodeResult;
    protected ImageActionSheetListener imageActionSheetListener;
    /**
     * Only the latest decode is kept running; starting a new one cancels the previous task.
     */
    protected AnalyzeBitmapAsync analyzeBitmapAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_multipleimage_show);
        createCenterTitle("");
        initIntent();
        initView();
        headerToolbar.setNavigationIcon(R.drawable.ic_back_button);
        // The array is rebuilt after initIntent so the starting message is placed into a fresh,
        // empty array.
        hisList = new AbstractMsgHis[pageViewCount];
        if (his != null) {
            // The middle slot is the one getPositionInList checks first.
            hisList[hisList.length / 2] = his;
            moduleType = his.moduleType;
            contactId = VPIMClient.getInstance()
                    .getChatMouduleTypeManager().getContactId(his);
            // The row id used as the anchor for the neighbour queries is looked up by clientId,
            // not read from the passed object.
            rowId = MsgHisDBUtils
                    .getMsgHisRowId(moduleType, his.clientId);
            // When the intent carried no message, initData is never called and the pager gets no
            // adapter.
            initData(his.moduleType, rowId);
        }
    }


    @Override
    protected void registerRequestHandler() {

    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        // The toolbar is made transparent so it overlays the image.
        headerToolbar.setBackgroundResource(R.drawable.transparent);
        headerToolbar.setTitle("");
    }

    protected void initView() {
        pager = (PicShowViewPager) findViewById(R.id.viewpager_chat_multipleimage_show);
    }

    protected void initIntent() {
        // his stays null when the extra is missing, which disables all loading in onCreate.
        his = getIntent().hasExtra("his") ? (AbstractMsgHis) getIntent().getSerializableExtra("his") : null;
    }

    /**
     * Queries up to litmitCount image messages of the same contact with row ids greater than
     * (isNext) or less than his.rowid. It returns null only for missing inputs and an empty list
     * when the query yields nothing, so the caller can tell "not run" from "no more images".
     */
    public List<AbstractMsgHis> loadMsgImage(String moduleType, boolean isNext, AbstractMsgHis his) {
        if (TextUtils.isEmpty(moduleType) || his == null) {
            return null;
        }
        List<AbstractMsgHis> alllis = new ArrayList<>();
        List<AbstractMsgHis> list = null;
        if (isNext) {
            list = MsgHisDBUtils.getMsgHisListByRowIdWithMsgType(moduleType, contactId, his.rowid, litmitCount, MsgHisDBUtils.CompareType.GT, false, "IMAGE", null);
        } else {
            list = MsgHisDBUtils.getMsgHisListByRowIdWithMsgType(moduleType, contactId, his.rowid, litmitCount, MsgHisDBUtils.CompareType.LT, true, "IMAGE", null);
        }
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }

    /**
     * Finds the anchor message by clientId, ignoring case. It checks the middle slot first, then
     * scans upward and then downward, each scan stopping at the first null, so only the contiguous
     * filled run is searched. It returns -1 when the message is not found.
     */
    public int getPositionInList(AbstractMsgHis his, AbstractMsgHis[] hisList) {
        if (his == null || hisList == null || hisList.length == 0)
            return -1;
        int posi = -1;
        int startPosition = hisList.length / 2;
        if (hisList[startPosition] != null && hisList[startPosition].clientId.equalsIgnoreCase(his.clientId)) {
            return startPosition;
        }
        for (int i = startPosition; i < hisList.length && hisList[i] != null; i++) {
            if (hisList[i] != null && hisList[i].clientId.equalsIgnoreCase(his.clientId)) {
                return i;
            }
        }
        for (int i = hisList.length / 2; i > 0 && hisList[i] != null; i--) {
            if (hisList[i] != null && hisList[i].clientId.equalsIgnoreCase(his.clientId)) {
                posi = i;
                break;
            }
        }
        return posi;
    }

    /**
     * Returns the last filled slot of the upward run; for example, with slots 1000 to 1003 filled
     * and 1004 null, it returns 1003.
     */
    public int getLastestNextPositionInList(AbstractMsgHis[] hisList) {
        if (hisList == null || hisList.length == 0)
            return 0;
        int startPosition = hisList.length / 2;
        for (int i = startPosition; i < hisList.length; i++) {
            if (hisList[i] == null) {
                return i - 1;
            }
        }
        return 0;
    }

    /**
     * Returns the first filled slot of the downward run; for example, with slots 998 to 1000
     * filled and 997 null, it returns 998.
     */
    public int getLastestPrePositionInList(AbstractMsgHis[] hisList) {
        if (hisList == null || hisList.length == 0)
            return 0;
        int startPosition = hisList.length / 2;
        for (int i = startPosition; i >= 0; i--) {
            if (hisList[i] == null) {
                return i + 1;
            }
        }
        return 0;
    }

    public void initData(final String moduleType, final long rowId) {

        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                if (TextUtils.isEmpty(moduleType) || rowId == 0) {
                    return null;
                }
                // This runs on a background thread, so it writes into hisList before the adapter
                // exists; the limit of 1 fetches just the immediate neighbour.
                List<AbstractMsgHis> list = MsgHisDBUtils.getMsgHisListByRowIdWithMsgType(moduleType, contactId, rowId, 1L, MsgHisDBUtils.CompareType.GT, false, "IMAGE", null);
                if (list != null && list.size() > 0) {
                    hisList[pageViewCount / 2 + 1] = list.get(0);
                }
                List<AbstractMsgHis> list1 = MsgHisDBUtils.getMsgHisListByRowIdWithMsgType(moduleType, contactId, rowId, 1L, MsgHisDBUtils.CompareType.LT, true, "IMAGE", null);
                if (list1 != null && list1.size() > 0) {
                    hisList[pageViewCount / 2 - 1] = list1.get(0);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Without a contact no adapter is set, leaving the pager empty.
                if (TextUtils.isEmpty(moduleType) || contactId == 0) {
                    return;
                }
                adapter = new FragmentAdapter(getSupportFragmentManager());
                pager.setAdapter(adapter);
                // Page 1000, the starting message.
                pager.setCurrentItem(adapter.getCount() / 2);
                // With no neighbour above, the bound is pinned to the middle and right swipes are
                // blocked at once. Otherwise the bound is left at the array end until a short
                // batch reveals the real last slot.
                if (hisList[pageViewCount / 2 + 1] == null) {
                    lastestNextPostoion = pageViewCount / 2;
                    pager.setHasSlideRight(false);
                } else {
                    lastestNextPostoion = hisList.length - 1;
                }
                // Mirror of the right side: no older neighbour pins the bound to the middle and
                // blocks left swipes.
                if (hisList[pageViewCount / 2 - 1] == null) {
                    lastestPrePostoion = pageViewCount / 2;
                    pager.setHasSlideLeft(false);

                } else {
                    lastestPrePostoion = 0;
                }
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        if (pager != null) {
                            // Each page change re-derives both swipe permissions from the current
                            // bounds.
                            if (pager.getCurrentItem() >= lastestNextPostoion) {
                                pager.setHasSlideRight(false);
                            } else {
                                pager.setHasSlideRight(true);
                            }
                            if (pager.getCurrentItem() <= lastestPrePostoion) {
                                pager.setHasSlideLeft(false);
                            } else {
                                pager.setHasSlideLeft(true);
                            }
                        }
                        // Loading starts only on the last filled slot when the slot after it is
                        // empty and the bound is not yet reached. The query continues from that
                        // message's row id, so a batch of 5 landing at slot 1003 fills slots 1004
                        // to 1008.
                        if (position == getLastestNextPositionInList(hisList)) {
                            if (position < hisList.length - 1 && hisList[position + 1] == null) {
                                if (position < lastestNextPostoion)
                                    new AsynHisLoader().execute(true, hisList[position], litmitCount);

                            }
                        }
                        // Same trigger for the lower side, anchored on the first filled slot.
                        if (position == getLastestPrePositionInList(hisList)) {
                            if (position > 0 && hisList[position - 1] == null) {
                                if (position > lastestPrePostoion)
                                    new AsynHisLoader().execute(false, hisList[position], litmitCount);

                            }
                        }

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

            }
        }.execute();

    }


    /**
     * Loads one batch in either direction; params are expected as a Boolean direction followed by
     * the anchor message.
     */
    class AsynHisLoader extends AsyncTask<Object, Object, List<AbstractMsgHis>> {
        boolean isNext = true;
        AbstractMsgHis his = null;

        @Override
        protected List<AbstractMsgHis> doInBackground(Object... params) {
            isNext = (boolean) params[0];
            his = (AbstractMsgHis) params[1];
            if (his == null)
                return null;
            List<AbstractMsgHis> list = loadMsgImage(moduleType, isNext, his);
            return list;
        }

        @Override
        protected void onPostExecute(List<AbstractMsgHis> list) {
            super.onPostExecute(list);
            // A null result means the anchor or module type was missing, so the bounds stay
            // unchanged.
            if (list == null)
                return;
            // An empty batch means the anchor is the last image on that side, so the bound moves
            // onto it.
            if (list.size() == 0) {
                if (isNext) {
                    lastestNextPostoion = getPositionInList(his, hisList);
                    if (pager != null && pager.getCurrentItem() == lastestNextPostoion) {
                        pager.setHasSlideRight(false);
                    } else if (pager != null && pager.getCurrentItem() < lastestNextPostoion) {
                        pager.setHasSlideRight(true);
                    }
                } else {
                    // For the lower side the bound is recomputed from the array, which equals the
                    // anchor when the run ended there.
                    lastestPrePostoion = getLastestPrePositionInList(hisList);
                    if (pager != null && pager.getCurrentItem() == lastestPrePostoion) {
                        pager.setHasSlideLeft(false);
                    } else if (pager != null && pager.getCurrentItem() > lastestPrePostoion) {
                        pager.setHasSlideLeft(true);
                    }
                }
                return;
            }
            if (list.size() > 0) {
                if (isNext) {
                    if (pager != null)
                        pager.setHasSlideRight(true);
                    // Results go into consecutive slots after the anchor, in list order; the loop
                    // stops at the array end even if results remain.
                    int position = getPositionInList(his, hisList);
                    if (position >= 0) {
                        int k = 0;
                        for (int i = position + 1; i < hisList.length && k < list.size(); i++, k++) {
                            hisList[i] = list.get(k);
                        }
                    }
                } else {
                    if (pager != null)
                        pager.setHasSlideLeft(true);
                    int position = getPositionInList(his, hisList);
                    if (position >= 0) {
                        int k = 0;
                        // Results are written downward from the slot before the anchor, so the
                        // first list entry lands nearest the anchor.
                        for (int i = position - 1; i >= 0 && k < list.size(); i--, k++) {
                            hisList[i] = list.get(k);
                        }
                    }
                }
                // fewer results than requested: the end of the history has been reached
                if (list.size() < litmitCount) {
                    if (isNext) {
                        // With 3 results after an anchor at slot 1003, the run ends at 1006, which
                        // becomes the right bound.
                        lastestNextPostoion = getLastestNextPositionInList(hisList);
                        if (pager != null && pager.getCurrentItem() == lastestNextPostoion) {
                            pager.setHasSlideRight(false);
                        } else if (pager != null && pager.getCurrentItem() <= lastestNextPostoion) {
                            pager.setHasSlideRight(true);
                        }
                    } else {
                        lastestPrePostoion = getLastestPrePositionInList(hisList);
                        if (pager != null && pager.getCurrentItem() == lastestPrePostoion) {
                            pager.setHasSlideLeft(false);
                        } else if (pager != null && pager.getCurrentItem() >= lastestPrePostoion) {
                            pager.setHasSlideLeft(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * One page per array slot; a page's message is whatever its slot holds when the page is
     * created, possibly null.
     */
    public class FragmentAdapter extends FragmentStatePagerAdapter {
        /**
         * Live fragments by position, used by showMoreActionSheet to reach the current page's
         * bitmap; entries are dropped in destroyItem.
         */
        Map<Integer, ImageShowFragment> mapImageShowFragment = new HashMap<>();

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return hisList.length;
        }

        @Override
        public Fragment getItem(int position) {
            ImageShowFragment fragment = ImageShowFragment.newInstance(position, hisList[position]);
            if (mapImageShowFragment == null) {
                mapImageShowFragment = new HashMap<>();
            }
            mapImageShowFragment.put(position, fragment);
            return fragment;
        }

        public ImageShowFragment getImageShowFragment(int position) {
            if (mapImageShowFragment != null)
                return mapImageShowFragment.get(position);
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mapImageShowFragment != null) {
                mapImageShowFragment.remove(position);
            }
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_multipe_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_chat_multipe_image) {
            int pos = pager.getCurrentItem();
            // The local file is preferred when it exists; otherwise the web path is used. The url
            // stays null when the slot holds no message.
            ImageBean imageBean = initMsgBean(hisList[pos]);
            String url = null;
            if (imageBean != null) {
                url = imageBean.getLocalPath();
                if (StringUtils.isNullOrEmpty(url) || !new File(url).exists()) {
                    url = imageBean.getWebPath();
                }
            }
            showMoreActionSheet(this, pos, url);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showMoreActionSheet(Context context, final int pos, String url) {
        String qrcodeContent = null;
        boolean isNeedAnalyzeImage = true;
        // A cached result, even an empty one, skips a new analysis.
        if (qrcodeResult != null && qrcodeResult.containsKey(pos)) {
            qrcodeContent = qrcodeResult.get(pos);
            isNeedAnalyzeImage = false;
        }
        if (imageActionSheetListener == null) {
            imageActionSheetListener = new ImageActionSheetListener();
        }
        imageActionSheetListener.setUrl(url);
        ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(getString(R.string.cancle))
                .setTag("")
                .setCancelableOnTouchOutside(true)
                .setListener(imageActionSheetListener);
        // The listener's scan value holds the url until decoded text is known, either from the
        // cache just below or later from AnalyzeBitmapAsync.
        imageActionSheetListener.setQrCodeResult(url);
        // The scan button is only offered when cached text is non-empty; otherwise
        // AnalyzeBitmapAsync may add it after the sheet is shown.
        if (StringUtils.isNullOrEmpty(qrcodeContent)) {
            builder.setOtherButtonTitles(getString(R.string.dialog_chat_multiple_image_save));
        } else {
            imageActionSheetListener.setQrCodeResult(qrcodeContent);
            builder.setOtherButtonTitles(getString(R.string.dialog_chat_multiple_image_save), getString(R.string.dialog_chat_multiple_image_qrcode));
        }
        actionSheet = builder.show();
        if (!isNeedAnalyzeImage) return;
        // Without a live fragment for this page there is no bitmap to analyse, so no decode is
        // started.
        ImageShowFragment imageShowFragment = adapter != null ? adapter.getImageShowFragment(pos) : null;
        if (imageShowFragment == null) {
            return;
        }
        // If the image has not finished loading, decoding is deferred to the fragment's load
        // callback.
        if (imageShowFragment.getImageBitmap() == null) {
            imageShowFragment.setImageLoadFinishListener(new ImageShowFragment.ImageLoadFinishListener() {
                @Override
                public void onImageLoadFinish(Bitmap bitmap) {
                    // QR analysis is gated by this app-wide configuration flag.
                    if (AppConfigConstance.isQRCodeImgDroid) {
                        if (bitmap != null) {
                            if (analyzeBitmapAsync != null) {
                                analyzeBitmapAsync.cancel(true);
                            }
                            analyzeBitmapAsync = new AnalyzeBitmapAsync(pos);
                            analyzeBitmapAsync.execute(bitmap);
                        }
                    }
                }
            });
        } else {
            if (AppConfigConstance.isQRCodeImgDroid) {
                if (analyzeBitmapAsync != null) {
                    analyzeBitmapAsync.cancel(true);
                }
                analyzeBitmapAsync = new AnalyzeBitmapAsync(pos);
                analyzeBitmapAsync.execute(imageShowFragment.getImageBitmap());
            }
        }
    }

    /**
     * One instance is reused across sheets; showMoreActionSheet refreshes its url and scan text
     * before each show.
     */
    class ImageActionSheetListener implements ActionSheet.ActionSheetListener {

        private String url;
        private String qrCodeResult;

        public void setUrl(String url) {
            this.url = url;
        }

        public void setQrCodeResult(String qrCodeResult) {
            this.qrCodeResult = qrCodeResult;
        }

        @Override
        public void onOtherButtonClick(ActionSheet actionSheet, int postion) {
            if (postion == 0) {//保存
                FileUtils.savePicAsync(ChatMultipleImageShowActivity.this, url);
            } else if (postion == 1) {//扫码
                if (qrCodeResultManger == null) {
                    qrCodeResultManger = new QrCodeResultManger(ChatMultipleImageShowActivity.this);
                }
                // Scanning is skipped when no text was decoded.
                if (!StringUtils.isNullOrEmpty(qrCodeResult)) {
                    qrCodeResultManger.doReuslt(qrCodeResult, 0);
                }
            }
        }


        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        }
    }

    /**
     * Decodes a QR code from a page bitmap on a background thread and records the result under the
     * page position it was started for.
     */
    class AnalyzeBitmapAsync extends AsyncTask<Bitmap, Integer, String> {

        private int position;

        public AnalyzeBitmapAsync(int position) {
            this.position = position;
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            return QRCodeDecoderUtil.syncDecodeQRCode(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (qrcodeResult == null)
                qrcodeResult = new HashMap<>();
            // The result is cached even when empty, marking this position as already analysed.
            qrcodeResult.put(position, s);
            // The open sheet gains the scan button only if text was found and the user is still on
            // the analysed page.
            if (!TextUtils.isEmpty(s) && actionSheet != null && pager != null && position == pager.getCurrentItem()) {
                actionSheet.changeItems(new String[]{getString(R.string.dialog_chat_multiple_image_save), getString(R.string.dialog_chat_multiple_image_qrcode)});
                if (imageActionSheetListener != null) {
                    imageActionSheetListener.setQrCodeResult(s);
                }
            }
        }
    }

    /**
     * Builds the save paths from the message's JSON content. localPath is set only for messages
     * sent by the current user whose stored file still exists. A missing webPath or unparsable
     * JSON is caught, and the bean is still returned with whatever was set before the failure.
     */
    public ImageBean initMsgBean(AbstractMsgHis msgHis) {
        String clientId = null;
        String webPath = "";
        String localUrl = null;
        MpPhysicalFiles files = null;
        if (msgHis == null) return null;
        ImageBean imageBean = new ImageBean();
        try {
            JSONObject jsonObject = new JSONObject(msgHis.messageContent);
            if (jsonObject.has("clientId")) {
                clientId = jsonObject.getString("clientId");
            }
            if (!TextUtils.isEmpty(clientId)) {
                // The clientId inside the content links the message to its stored physical file
                // record.
                files = DbOperationUtils.getMpPhysicalFilesByClientId(clientId);
            }

            if (files != null && !StringUtils.isNullOrEmpty(msgHis.fromType) && "USER".equalsIgnoreCase(msgHis.fromType) && msgHis.fromId == VPClient.getUserId()) {
                if (!TextUtils.isEmpty(files.localPath) && new File(files.localPath).exists()) {
                    localUrl = files.localPath;
                    imageBean.setLocalPath(localUrl);
                }
            }

            webPath = jsonObject.getString("webPath");
            imageBean.setWebPath(webPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageBean;
    }


    public class ImageBean {
        String localPath;
        String webPath;

        public String getLocalPath() {
            return localPath;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public String getWebPath() {
            return webPath;
        }

        public void setWebPath(String webPath) {
            this.webPath = webPath;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the event bus subscription made by the QR result manager, which exists only if
        // scan was used.
        if (qrCodeResultManger != null) {
            qrCodeResultManger.unregisterEventBus();
        }
    }
}
