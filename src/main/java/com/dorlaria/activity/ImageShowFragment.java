/*
 * Shows one message's picture and keeps the loaded bitmap for later readers. newInstance stores
 * the message in the arguments, and onCreateView resolves its address with imageUrl before loading
 * it through ImageLoaderUtils, showing the progress bar meanwhile. On success the bitmap is stored
 * and a one-shot listener is told. setImageLoadFinishListener handles both orders: a listener set
 * after the load fires at once, and one set before fires from the load callback, and each fires
 * only once.
 */
package com.dorlaria.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.utils.ImageLoaderUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * One page of the image viewer: the picture of an IMAGE message, whole. The user's own picture comes from its
 * file on this device while that exists, any other from its webPath. The loaded bitmap is kept for the QR look-up.
 */
public class ImageShowFragment extends Fragment {
    private static final String ARG_POSITION = "position";
    private static final String ARG_HIS = "his";

    /**
     * Null until a load succeeds; it stays null after a failure or when there is no address.
     */
    private Bitmap imageBitmap;
    /**
     * Pending one-shot listener; cleared before it is called.
     */
    private ImageLoadFinishListener imageLoadFinishListener;

    public interface ImageLoadFinishListener {
        void onImageLoadFinish(Bitmap bitmap);
    }

    public static ImageShowFragment newInstance(int position, AbstractMsgHis his) {
        ImageShowFragment fragment = new ImageShowFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putSerializable(ARG_HIS, his);
        fragment.setArguments(args);
        return fragment;
    }

    /** The picture once it is loaded, else null. */
    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /** Told once, when the picture has loaded (at once if it has already). */
    public void setImageLoadFinishListener(ImageLoadFinishListener listener) {
        this.imageLoadFinishListener = listener;
        if (imageBitmap != null && listener != null) {
            // Cleared before the call, so the load callback cannot call the same listener a second
            // time.
            imageLoadFinishListener = null;
            listener.onImageLoadFinish(imageBitmap);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_show, container, false);
        final ImageView image = (ImageView) view.findViewById(R.id.img_image_show);
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.pb_image_show);
        String url = imageUrl((AbstractMsgHis) getArguments().getSerializable(ARG_HIS));
        // Without an address nothing loads, so the bitmap stays null and no listener is ever told.
        if (TextUtils.isEmpty(url)) {
            progress.setVisibility(View.GONE);
            return view;
        }
        ImageLoaderUtils.loadImageWithListener(getActivity(), image, url, new ImageLoaderUtils.ImageLoderListener() {
            @Override
            public void onLoadingBegin(View v) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(View v, Bitmap bitmap) {
                progress.setVisibility(View.GONE);
                imageBitmap = bitmap;
                // Taken and cleared before the call, so each registered listener is told once,
                // even if it registers again from inside the callback.
                ImageLoadFinishListener listener = imageLoadFinishListener;
                imageLoadFinishListener = null;
                if (listener != null) {
                    listener.onImageLoadFinish(bitmap);
                }
            }

            @Override
            public void onLoadingFail(View v, Exception e) {
                progress.setVisibility(View.GONE);
                // The placeholder is shown, but imageBitmap stays null, so a caller waiting for
                // the bitmap is never told.
                image.setImageResource(R.drawable.public_no_pic_horizontal);
            }
        });
        return view;
    }

    /** The user's own file while it exists, else the message's webPath; null without a message. */
    private static String imageUrl(AbstractMsgHis his) {
        if (his == null || his.messageContent == null) {
            return null;
        }
        try {
            // messageContent is JSON; any parse or lookup error falls through to the catch and
            // yields null.
            JSONObject content = new JSONObject(his.messageContent);
            String clientId = content.optString("clientId", null);
            // A local file is tried only for the current user's own message: fromType USER in any
            // case, and fromId equal to the logged-in id.
            if (clientId != null && "USER".equalsIgnoreCase(his.fromType) && his.fromId == VPClient.getUserId()) {
                MpPhysicalFiles file = DbOperationUtils.getMpPhysicalFilesByClientId(clientId);
                // The stored path must still exist on disk; otherwise the webPath is used.
                if (file != null && file.localPath != null && new File(file.localPath).exists()) {
                    return file.localPath;
                }
            }
            // optString with a null fallback gives null when webPath is absent, which onCreateView
            // treats as no picture.
            return content.optString("webPath", null);
        } catch (Exception e) {
            return null;
        }
    }
}
