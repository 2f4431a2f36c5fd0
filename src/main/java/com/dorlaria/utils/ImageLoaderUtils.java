/*
 * Static wrappers around Glide 3 that load avatars, remote or local images, GIFs and bitmaps into
 * views, targets or listener callbacks. Most loaders do nothing when context or view is null, and
 * they set placeholder and error drawables when one is supplied. URLs and paths use
 * DiskCacheStrategy.ALL, while files, URIs and resource ids use RESULT. Remote URLs can be
 * rewritten by getThumbnailUrl to carry a size suffix before the extension, and the chat variants
 * also make Glide decode at that size. ImageLoderListener lets callers observe the start, success
 * and failure of a load.
 */
package com.dorlaria.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.dorlaria.R;

import java.io.File;

public class ImageLoaderUtils {


    public static void loadTagAvatar(Context context, ImageView view, String avatarUrl) {
        // Same as loadAvatar, but shows the group icon while loading and on failure.
        loadAvatar(context, view, avatarUrl, R.drawable.contact_group);
    }

    public static void loadAvatar(Context context, ImageView view, String avatarUrl) {
        loadAvatar(context, view, avatarUrl, R.drawable.default_avatar);
    }

    public static void loadAvatar(Context context, ImageView view, String avatarUrl, int defaultDrawable) {
        // context and view go straight to Glide.with and into; ALL keeps both the downloaded
        // original and the decoded result on disk.
        Glide.with(context)
                .load(avatarUrl)
                .asBitmap()
                .placeholder(defaultDrawable)
                .error(defaultDrawable)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view);
    }

    public static void loadImageWithThumbnail(Context context, ImageView view, String imgUrl, int defaultDrawable, int width, int height) {
        if (context != null && view != null) {
            // A positive width or height adds a size suffix to the URL; loadImage passes 0, 0, so
            // the URL stays as given.
            final String mediumImgUrl = getThumbnailUrl(imgUrl, width, height);
            Glide.with(context)
                    .load(mediumImgUrl)
                    .asBitmap()
                    .placeholder(defaultDrawable)
                    .error(defaultDrawable)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(view);
        }
    }

    public static void loadLocalImage(Context context, ImageView view, String imgPath, int defaultDrawable, int width, int height) {
        if (context != null && view != null) {

            // The path is handed to Glide as is, with no size suffix and no override.
            Glide.with(context)
                    .load(imgPath)
                    .asBitmap()
                    .placeholder(defaultDrawable)
                    .error(defaultDrawable)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(view);

        }
    }

    public static void loadImage(Context context, ImageView view, String imgUrl, int defaultDrawable) {
        loadImageWithThumbnail(context, view, imgUrl, defaultDrawable, 0, 0);
    }

    public static void loadImage(Context context, ImageView view, String imgUrl) {
        // Falls back to the pictures_no drawable.
        loadImageWithThumbnail(context, view, imgUrl, R.drawable.pictures_no, 0, 0);
    }

    public static void loadImage(Context context, ImageView view, File imgFile, int defaultDrawable) {
        if (context != null && view != null) {
            // RESULT caches only the decoded bitmap, not another copy of the local file.
            Glide.with(context)
                    .load(imgFile)
                    .asBitmap()
                    .placeholder(defaultDrawable)
                    .error(defaultDrawable)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(view);
        }
    }

    public static void loadImage(Context context, ImageView view, File imgFile) {
        if (context != null && view != null) {
            // This overload sets no placeholder and no error drawable.
            Glide.with(context)
                    .load(imgFile)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(view);
        }
    }

    public static void loadImage(Context context, ImageView view, Uri imgUri) {
        if (context != null && view != null) {
            Glide.with(context)
                    .load(imgUri)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(view);
        }
    }

    public static void loadImage(Context context, ImageView view, int drawableId) {
        if (context != null && view != null) {
            // drawableId is an Android resource id, which Glide loads like any other model.
            Glide.with(context)
                    .load(drawableId)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(view);
        }
    }

    public static void loadLocalImage(Context context, ImageView view, String imgPath, int defaultDrawable) {
        // The 0, 0 size is passed through, but it does not change how the path is loaded.
        loadLocalImage(context, view, imgPath, defaultDrawable, 0, 0);
    }

    public static void loadImageAsGif(Context context, ImageView view, int drawableId) {
        if (context != null && view != null) {
            // asGif keeps the animation instead of decoding a single bitmap frame.
            Glide.with(context)
                    .load(drawableId)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(view);
        }
    }

    //根据参数生成缩略图的url地址
    public static String getThumbnailUrl(String imgUrl, int width, int height) {
        // Null, empty, or the text "null" in any case gives null, so a loader using the result
        // passes Glide a null model.
        if (StringUtils.isNullOrEmpty(imgUrl) || imgUrl.equalsIgnoreCase("null")) return null;

        if (width > 0 || height > 0) {
            String strWidth = String.valueOf(width);
            String strHeight = String.valueOf(height);
            // Each side is its number when positive and '-' otherwise: 200×0 gives "!200x-", and
            // 200×150 gives "!200x150".
            String whStr = "!" + ((width > 0) ? strWidth : "-") + "x" + ((height > 0) ? strHeight : "-");

            StringBuilder sb = new StringBuilder();
            // The suffix goes before the last dot, so pic.jpg with 200×0 becomes pic!200x-.jpg.
            // With a positive size the URL must contain a dot, or substring throws
            // StringIndexOutOfBoundsException.
            sb.append(imgUrl.substring(0, imgUrl.lastIndexOf(".")));
            sb.append(whStr);
            sb.append(imgUrl.substring(imgUrl.lastIndexOf("."), imgUrl.length()));
            imgUrl = sb.toString();
        }
        return imgUrl;
    }

    //加入加载结束的监听器
    public static void loadImageWithListener(Context context, final ImageView img, String imgUrl, int defaultDrawable, final ImageLoderListener listener) {
        if (context != null && img != null) {
            // Without a listener, the same request is made with no callbacks.
            if (listener != null) {
                Glide.with(context)
                        .load(imgUrl)
                        .asBitmap()
                        .placeholder(defaultDrawable)
                        .error(defaultDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                // Returning false lets Glide go on to show the error drawable
                                // after the listener has been told.
                                listener.onLoadingFail(img, e);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Returning false lets Glide still set the bitmap on img; the
                                // listener only observes it.
                                listener.onLoadingComplete(img, resource);
                                return false;
                            }
                        })
                        .into(img);
            } else {
                Glide.with(context)
                        .load(imgUrl)
                        .asBitmap()
                        .placeholder(defaultDrawable)
                        .error(defaultDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(img);
            }
        }
    }

    //加入加载开始和加载结束的监听器
    public static void loadImageWithListener(Context context, final ImageView img, String imgUrl, final ImageLoderListener listener) {
        if (context != null && img != null) {
            // onLoadingBegin runs synchronously on the calling thread before the request starts.
            // This overload sets no placeholder and no error drawable.
            if (listener != null) {
                //first call
                listener.onLoadingBegin(img);
                Glide.with(context)
                        .load(imgUrl)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, Bitmap>() {
                            // The callbacks behave as in the overload above: they report the
                            // outcome and return false, leaving the display to Glide.
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                listener.onLoadingFail(img, e);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                listener.onLoadingComplete(img, resource);
                                return false;
                            }
                        })
                        .into(img);
            } else {
                Glide.with(context)
                        .load(imgUrl)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(img);
            }
        }
    }

    public static void loadImageWithSimpleTarget(Context context, String url, final SimpleTarget target) {
        // A null context returns early, and a null target also makes the call do nothing.
        if (context == null) return;
        if (target != null) {
            // Because of asBitmap, the target is handed a Bitmap resource.
            Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(target);
        }
    }

    public static void loadImageWithSimpleTarget(Context context, String url, int defaultDrawable, final SimpleTarget target) {
        if (context == null) return;
        if (target != null) {
            // Glide passes the placeholder to the target's onLoadStarted and the error drawable to
            // its onLoadFailed.
            Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .placeholder(defaultDrawable)
                    .error(defaultDrawable)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(target);
        }
    }


    public static void loadChatLocalImage(Context context, ImageView view, String imgPath, int defaultDrawable, int width, int height) {
        if (context != null && view != null) {
            // Only when both sizes are positive does override make Glide decode at exactly
            // width×height pixels; otherwise the plain local loader is used.
            if (width > 0 && height > 0) {
                Glide.with(context)
                        .load(imgPath)
                        .asBitmap()
                        .override(width, height)
                        .placeholder(defaultDrawable)
                        .error(defaultDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(view);
            } else {
                loadLocalImage(context, view, imgPath, defaultDrawable, width, height);
            }
        }
    }

    public static void loadChatImageWithThumbnail(Context context, ImageView view, String imgUrl, int defaultDrawable, int width, int height) {
        if (context != null && view != null) {
            final String mediumImgUrl = getThumbnailUrl(imgUrl, width, height);
            // When both sizes are positive, the suffixed URL is requested and the decode is forced
            // to that size, e.g. 200×150 loads pic!200x150.jpg at 200×150 pixels.
            if (width > 0 && height > 0) {
                Glide.with(context)
                        .load(mediumImgUrl)
                        .asBitmap()
                        .override(width, height)
                        .placeholder(defaultDrawable)
                        .error(defaultDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(view);
            } else {
                // loadImageWithThumbnail adds the size suffix itself
                loadImageWithThumbnail(context, view, imgUrl, defaultDrawable, width, height);
            }
        }
    }

    //用SimpleTarget加载图片，结果通过监听器回调
    public static void loadChatImageWithSimpleTarget(Context context, final ImageView imageView, String url, final ImageLoderListener listener) {
        if (context == null) return;
        if (listener != null) {
            // thumbnail(0.1f) also runs a request at 10% size, so onResourceReady may fire first
            // with the small bitmap and again with the full one. The bitmap is never put into
            // imageView here: the view is only passed back, and the listener must display it. With
            // no listener, no request is made.
            Glide.with(context).load(url).asBitmap().thumbnail(0.1f).diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    if (listener != null)
                        listener.onLoadingComplete(imageView, resource);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    // Glide calls this when the request begins, before any resource arrives.
                    if (listener != null)
                        listener.onLoadingBegin(imageView);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    if (listener != null)
                        listener.onLoadingFail(imageView, e);
                }
            });
        }
    }

    //加入加载的监听接口
    public interface ImageLoderListener {
        /**
         * v is the view handed to the loader. Not every loader calls this: the
         * loadImageWithListener overload with a default drawable reports only completion and
         * failure.
         */
        public void onLoadingBegin(View v);

        /**
         * bitmap is the decoded resource; with thumbnail loading it can arrive more than once.
         */
        public void onLoadingComplete(View v, Bitmap bitmap);

        /**
         * In loadImageWithListener the error drawable is still shown after this call.
         */
        public void onLoadingFail(View v, Exception e);
    }


}
