/*
 * Image view that loads its picture through ImageDownloader from a URL, a PooledRequest or a map
 * of view-state sets to URLs, and keeps the last request's settings so it can issue it again. Most
 * drawing and layout calls first run checkIfImageReleased, which calls reloadImage when a shown
 * bitmap has been recycled and no download is running for this view. The current DownloadTask is
 * held weakly. It is cancelled on detach and, unless auto-cancel is off, whenever an image is set
 * directly. An optional GifDecoderWrapper animates frames from onDraw, and decodeStatus tells
 * setImageDrawable whether an incoming image is one of those frames.
 */
package com.sellalia.common.view.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.network.ImageDownloader.DownloadTarget;
import com.sellalia.common.network.ImageDownloader.DownloadTask;
import com.sellalia.common.network.ImageDownloader.ImageDownloadListener;
import com.sellalia.common.network.PooledRequest;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.GifDecoder;
import com.sellalia.common.util.fixes.FixedImageView;
import com.sellalia.common.view.ManagedStateListDrawable;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class DownloadedImageView extends FixedImageView implements DownloadTarget {

    private String groupKey;
    protected String url;
    protected PooledRequest downloadUrlTask;
    private int downloadBackgroundColor = 0;
    /**
     * Keys are int[] state sets, which hash and compare by identity, not by content.
     */
    protected HashMap<int[], String> stateUrls;
    private int sampleSize = 1;
    private ImageDownloadListener listener;
    private boolean obscured;
    private boolean autoCancelEnabled = true;
    private boolean showMissingImage;
    /**
     * Weak, so this view does not keep a task reachable; it reads as null once the task is
     * collected.
     */
    private WeakReference<DownloadTask> imageDownloaderTaskReference;

    /**
     * Unlike the other constructors, this one skips init, so showMissingImage stays false.
     */
    public DownloadedImageView(Context context) {
        super(context);
    }

    public DownloadedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DownloadedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The placeholder is enabled only when the XML attribute asks for it and the data saver is on
     * at construction; later data saver changes are not seen.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DownloadedImageView);
        showMissingImage = a.getBoolean(R.styleable.DownloadedImageView_showMissingImage, false) && BaseApplication.isDataSaverEnabled();
        a.recycle();
    }

    public void setObscured(boolean obscured) {
        this.obscured = obscured;
    }

    public void setGroup(String group) {
        groupKey = group;

        // A task already in flight takes the new group. Its priority is recomputed from whether
        // that group is in ImageDownloader.priorityGroups.
        DownloadTask task = getImageDownloaderTask();
        if (task != null) {
            String groupKey = this.groupKey;
            if (!TextUtils.equals(groupKey, task.groupKey)) {
                task.groupKey = groupKey;
                task.applyPriority(ImageDownloader.priorityGroups.contains(task.groupKey));
            }
        }
    }

    public void download(String url) {
        download(url, downloadBackgroundColor, listener, sampleSize, 0, 0);
    }

    public void download(String url, int downloadBackgroundColor, ImageDownloadListener listener) {
        download(url, downloadBackgroundColor, listener, sampleSize, 0, 0);
    }

    /**
     * Stores every argument even when nothing is loaded, so the short overloads and reloadImage
     * reuse this color, listener and sample size. The loader is told the view is hidden when it is
     * obscured or not VISIBLE.
     */
    public void download(String url, int downloadBackgroundColor, ImageDownloadListener listener, int sampleSize, int width, int height) {
        this.url = url;
        this.downloadBackgroundColor = downloadBackgroundColor;
        this.listener = listener;
        this.sampleSize = sampleSize;

        // A null or empty URL updates the fields but starts no load, so the current image stays.
        if (url != null && url.length() > 0) {
            //No url means do not download
            ImageDownloader.loadImageWithOptions(url, this, obscured || getVisibility() != VISIBLE, listener, 
                downloadBackgroundColor, groupKey, sampleSize, width, height);
        }
    }

    public void download(PooledRequest urlTask) {
        download(urlTask, downloadBackgroundColor, listener, sampleSize);
    }

    public void download(PooledRequest urlTask, int downloadBackgroundColor, ImageDownloadListener listener) {
        download(urlTask, downloadBackgroundColor, listener, sampleSize);
    }

    /**
     * Only downloadUrlTask is replaced; url and stateUrls keep their old values, and reloadImage
     * checks the request first.
     */
    public void download(PooledRequest urlTask, int downloadBackgroundColor, ImageDownloadListener listener, int sampleSize) {
        this.downloadUrlTask = urlTask;
        this.downloadBackgroundColor = downloadBackgroundColor;
        this.listener = listener;
        this.sampleSize = sampleSize;

        // The download task runs the request, and the request is kept so reloadImage can retry
        // it later.
        if (urlTask != null) {
            //No url means do not download
            ImageDownloader.loadImageFromSource(urlTask, this, obscured || getVisibility() != VISIBLE, listener,
                downloadBackgroundColor, groupKey, sampleSize);
        }
    }

    public void download(HashMap<int[], String> stateUrls) {
        download(stateUrls, downloadBackgroundColor, listener, sampleSize);
    }

    public void download(HashMap<int[], String> stateUrls, int downloadBackgroundColor, ImageDownloadListener listener) {
        download(stateUrls, downloadBackgroundColor, listener, sampleSize);
    }

    public void download(HashMap<int[], String> stateUrls, int downloadBackgroundColor, ImageDownloadListener listener, int sampleSize) {
        this.stateUrls = stateUrls;
        this.downloadBackgroundColor = downloadBackgroundColor;
        this.listener = listener;
        this.sampleSize = sampleSize;

        if (stateUrls != null) {
            //No url means do not download
            ImageDownloader.loadStateImage(stateUrls, this, obscured || getVisibility() != VISIBLE, listener,
                downloadBackgroundColor, groupKey, sampleSize);
        }
    }

    @Override
    public void setImageDownloaderTask(DownloadTask task) {
        if (task == null)
            imageDownloaderTaskReference = null;
        else
            imageDownloaderTaskReference = new WeakReference<DownloadTask>(task);
    }

    @Override
    public DownloadTask getImageDownloaderTask() {
        WeakReference<DownloadTask> taskReference = imageDownloaderTaskReference;
        return taskReference == null ? null : taskReference.get();
    }

    @Override
    public void setAutoCancelEnabled(boolean autoCancelEnabled) {
        this.autoCancelEnabled = autoCancelEnabled;
    }

    /**
     * Only BitmapDrawable and ManagedStateListDrawable are inspected, so other or null drawables
     * never cause a reload. The isDownloading check keeps a recycled bitmap from starting a second
     * load while one is running.
     */
    protected void checkIfImageReleased() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                if (bitmap != null && bitmap.isRecycled() && !ImageDownloader.isDownloading(this)) {
                    reloadImage();
                }
            }
            else if (drawable instanceof ManagedStateListDrawable) {
                HashMap<int[], Drawable> stateMap = ((ManagedStateListDrawable)drawable).getStateImageMap();
                boolean reload = false;
                // Copied into a set so a drawable shared by several states is checked once; the
                // loop stops at the first recycled bitmap.
                Collection<Drawable> drawables = new HashSet<Drawable>(stateMap.values());
                for (Drawable stateDrawable: drawables) {
                    if (stateDrawable instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable)stateDrawable).getBitmap();
                        if (bitmap != null && bitmap.isRecycled() && !ImageDownloader.isDownloading(this)) {
                            reload = true;
                            break;
                        }
                    }
                }
                if (reload)
                    reloadImage();
            }
        }
    }

    /**
     * Picks the source in this order: the stored PooledRequest, then stateUrls, then url. If the
     * request already has a key, that key becomes url, the request is dropped and the plain URL
     * path reloads it; with no key, the request is run again.
     */
    protected void reloadImage() {
        if (downloadUrlTask != null) {
            url = downloadUrlTask.getKey();
            if (url == null) {
                //Not loaded so reload again
                download(downloadUrlTask, downloadBackgroundColor, listener, sampleSize);
                return;
            }
            else {
                downloadUrlTask = null;
            }
        }
        else if (stateUrls != null) {
            //We now regenerate any state drawables
            download(stateUrls, downloadBackgroundColor, listener, sampleSize);
            return;
        }
        //Bitmap has been destroyed so reload again
        download(url, downloadBackgroundColor, listener, sampleSize, 0, 0);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Runs first, so even a drawable later rejected as recycled ends GIF playback.
        stop(decodeStatus);
        if (autoCancelEnabled)
            ImageDownloader.cancelDownload(this); //Cancel any downloads as we are setting an image directly
        // A recycled bitmap is treated as no image: it falls to the missing-image placeholder or
        // clears the view.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            if (bitmap != null && bitmap.isRecycled()) {
                drawable = null; //do not set this drawable as its bitmap has been recycled
            }
        }
        if (drawable == null && showMissingImage) {
            setImageResource(R.drawable.missing_image);
        }
        else {
            try {
                super.setImageDrawable(drawable);
            }
            catch (StackOverflowError ex) {
                // The retry runs on a new thread that does not share this nearly full stack; this
                // thread returns without setting the drawable itself.
                final Drawable finalDrawable = drawable;
                //retry on a separate thread to get out of the recursion
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadedImageView.super.setImageDrawable(finalDrawable);
                    }
                }, "SetImageDrawable");
                t.start();
                try {
                    DebugLog.log(getClass(), "Stack overflow when setting image drawable");
                }
                catch (StackOverflowError ex1) {
                    //safe guard if ever the debug log statement happens to infinity loop
                }
            }
            catch (RuntimeException e) {
                // The exception is not rethrown; if the failure came from a recycled bitmap, the
                // check starts a reload.
                checkIfImageReleased();
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        internalSetImageBitmap(bitmap, GifDecoderWrapper.DECODE_STATUS_UNDECODE);
    }

    /**
     * The status holds only for this call. super.setImageBitmap ends in setImageDrawable, which
     * reads it, and it is reset on both branches afterwards. With auto-cancel on, each GIF frame
     * set here also cancels any download for this view.
     */
    void internalSetImageBitmap(Bitmap bitmap, int status) {
        decodeStatus = status;
        if (bitmap == null && showMissingImage) {
            setImageResource(R.drawable.missing_image);
        }
        else {
            super.setImageBitmap(bitmap);
        }
        decodeStatus = GifDecoderWrapper.DECODE_STATUS_UNDECODE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Checks before measuring, so a recycled bitmap triggers a reload; if the superclass still
        // throws, the exception is swallowed after a second check. Layout, matrix, draw, alpha and
        // color filter calls follow the same pattern.
        checkIfImageReleased();
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        catch (RuntimeException e) {
            checkIfImageReleased();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        checkIfImageReleased();
        try {
            super.onLayout(changed, left, top, right, bottom);
        }
        catch (RuntimeException e) {
            checkIfImageReleased();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        checkIfImageReleased();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels whether or not auto-cancel is enabled, and does so before the superclass
        // detaches.
        ImageDownloader.cancelDownload(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        checkIfImageReleased();
        try {
            super.setImageMatrix(matrix);
        }
        catch (RuntimeException e) {
            checkIfImageReleased();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        checkIfImageReleased();
        try {
            super.onDraw(canvas);
        }
        catch (RuntimeException e) {
            checkIfImageReleased();
        }
        // Runs after the current image is drawn, so the wrapper can push the frame that replaces
        // it for the following draw.
        if (gifWrapper!=null) {
            gifWrapper.onDraw(canvas);
        }

    }

    @Override
    @Deprecated
    public void setAlpha(int alpha) {
        checkIfImageReleased();
        try {
            super.setAlpha(alpha);
        }
        catch (RuntimeException e) {
            checkIfImageReleased();
        }
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        checkIfImageReleased();
        try {
            return super.onSetAlpha(alpha);
        }
        catch (RuntimeException e) {
            checkIfImageReleased();
            return false;
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        checkIfImageReleased();
        try {
            super.setColorFilter(cf);
        }
        catch (RuntimeException e) {
            checkIfImageReleased();
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Steps a GifDecoder from the host view's onDraw and pushes the current frame with the decoded
     * status, so the view does not stop the wrapper for its own frames.
     */
    private static class GifDecoderWrapper {
        private static final int IMAGE_TYPE_UNKNOWN = 0;
        private static final int IMAGE_TYPE_STATIC = 1;
        private static final int IMAGE_TYPE_DYNAMIC = 2;
        private int imageType = IMAGE_TYPE_UNKNOWN;

        private static final int DECODE_STATUS_UNDECODE = 0;
        private static final int DECODE_STATUS_DECODING = 1;
        private static final int DECODE_STATUS_DECODED = 2;
        /**
         * Kept apart from the view's own decodeStatus field.
         */
        private int decodeStatus = DECODE_STATUS_UNDECODE;
        private DownloadedImageView imageView;
        private GifDecoder decoder;
        private boolean playFlag = false;
        private long time;
        private long currentTime;
        private int frameCount;

        public GifDecoderWrapper(GifDecoder decoder, DownloadedImageView imageView){
            this.decoder = decoder;
            this.imageView = imageView;
            init();
        }

        //For the first frame, we should reset flag, status and time.
        void init() {
            // A null decoder or zero frames leaves the wrapper inert: the decoder is dropped and
            // onDraw does nothing. One frame counts as static and more than one as animated;
            // either case invalidates the view so the first frame is drawn.
            frameCount = decoder == null ? 0 : decoder.getFrameCount();
            if (frameCount > 0) {
                decodeStatus = DECODE_STATUS_DECODED;
                if (frameCount == 1) {
                    imageType = IMAGE_TYPE_STATIC;
                }
                else {
                    imageType = IMAGE_TYPE_DYNAMIC;
                }
                playFlag = true;
                time = System.currentTimeMillis();
                imageView.invalidate();
            }
            else {
                decoder = null;
                decodeStatus = DECODE_STATUS_UNDECODE;
                playFlag = false;
            }
        }

        public void onDraw(Canvas canvas) {
            if (this.decoder != null) {
                if (decodeStatus == DECODE_STATUS_DECODED) {
                    if (imageType == IMAGE_TYPE_DYNAMIC && playFlag) {
                        currentTime = System.currentTimeMillis();
                        // time holds when the next frame is due. With a 100 ms delay, a draw at
                        // 1000 with time 900 advances once and sets time to 1100; draws up to and
                        // including 1100 repeat the current frame.
                        if (time < currentTime) {
                            decoder.advance();
                            time = currentTime+decoder.getDelay();
                        }
                    }
                    imageView.internalSetImageBitmap(decoder.getFrame(), decodeStatus);
                }
                else if (decodeStatus == DECODE_STATUS_DECODING) {
                    imageView.invalidate();
                }
                else {
                    if (decodeStatus == DECODE_STATUS_UNDECODE && playFlag) {
                        imageView.invalidate();
                    }
                }
            }
        }

        /**
         * Dropping the decoder makes onDraw do nothing; the wrapper stays attached until
         * setGifDecoder replaces it.
         */
        void stop() {
            //clear the resources
            if (this.decoder != null) {
                this.decoder = null;
            }
        }
    }

    private int decodeStatus;
    private GifDecoderWrapper gifWrapper;

    /**
     * Only status 0 (undecoded) stops the GIF wrapper. Frames the wrapper pushes carry the decoded
     * status while they are set, so showing them does not end playback. The status is undecoded
     * again once a frame is set, so any other image set stops the wrapper.
     */
    private void stop(int decodeStatus) {
        if (decodeStatus == GifDecoderWrapper.DECODE_STATUS_UNDECODE && gifWrapper != null) {
            gifWrapper.stop();
        } 
    }

    /**
     * Goes through setImageDrawable, so it also stops the GIF, cancels any download when
     * auto-cancel is on, and shows the placeholder when that is enabled.
     */
    public void clear() {
        setImageDrawable(null);
    }

    /**
     * Replaces any earlier wrapper without stopping it; the old one is simply no longer reached
     * from onDraw.
     */
    public void setGifDecoder(GifDecoder decoder) {
        gifWrapper = new GifDecoderWrapper(decoder, this);
    }
}
