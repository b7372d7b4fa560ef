/*
 * Loads bitmaps for image file paths into ImageViews through three tiers: an LRU memory cache, a
 * disk cache keyed by a hash of the path, and decoding the file itself, downsampled to the
 * requested size. displayImage tags the view with the path, then either posts a cached bitmap
 * straight to mainHandler or queues a LoadTask. A looper thread takes the newest queued task once
 * one of ten load permits is free and runs it on a ten-thread pool. Finished results return
 * through mainHandler, which sets the bitmap only if the view's tag still equals the key.
 */
package com.mirovio.holo.holo.album.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.album.DiskCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class ImageLoader {

    /**
     * Created lazily inside the synchronized getInstance, so only one instance is ever
     * constructed.
     */
    private static ImageLoader instance;

    private LruCache<String, Bitmap> memoryCache;

    // loadExecutor 用于执行读取图片任务
    private static final Executor loadExecutor = Executors.newFixedThreadPool(10);
    // saveExecutor 用于写图片到磁盘任务
    private static final Executor saveExecutor = Executors.newFixedThreadPool(10);

    /**
     * Tasks waiting for a load permit. addTask appends and pollTask removes from the end, so the
     * most recently requested image is loaded first.
     */
    private LinkedList<LoadTask> taskQueue;

    /**
     * Ten permits. The poll thread acquires one per dispatched task, and loadBitmap releases it
     * once the bitmap is read or decoded, so at most ten loads run at a time.
     */
    private volatile Semaphore loadSemaphore;

    public final static Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;

    private Thread pollThread;
    private Handler pollHandler;
    private Handler mainHandler;

    /**
     * Stays null if opening fails in initDiskCache.
     */
    DiskCache diskCache = null;

    /**
     * Overwritten with the width of each displayImage call. The poll thread passes it as both
     * width and height when it starts a task, so a task uses the size of the latest request at
     * that moment.
     */
    private int imageSize;

    /**
     * Starts with zero permits. The poll thread releases one after creating pollHandler, so
     * addTask can wait until the handler exists.
     */
    private volatile Semaphore initSemaphore = new Semaphore(0);

    private ImageLoader() {
        init();
    }

    /**
     * Rounds the larger of the width and height ratios. For example, a 4000x3000 image with a
     * 356x356 bound gives ratios 11.24 and 8.43, rounded to 11 and 8, so the result is 11. An
     * image within both bounds gets 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int w1, int h1) {
        int w = options.outWidth;
        int h = options.outHeight;
        if (w > w1 || h > h1) {
            float wRate = 1.0f * w / w1;
            float hRate = 1.0f * h / h1;
            return Math.max(Math.round(wRate), Math.round(hRate));
        }
        return 1;
    }

    private Bitmap getFromMemory(String key) {
        return memoryCache.get(key);
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and outHeight
     * without allocating pixels; the second decodes at the computed sample size.
     */
    private Bitmap decodeSampledBitmap(String path, int w, int h) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, w, h);

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);

    }


    public synchronized static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Synchronized together with pollTask so the queue is never changed from two threads at once.
     * It waits on initSemaphore only while pollHandler is still null, then sends one empty message
     * per task to wake the poll thread.
     */
    private synchronized void addTask(LoadTask task) {
        try {
            if (pollHandler == null)
                initSemaphore.acquire();
        } catch (InterruptedException e) {
        }
        taskQueue.add(task);
        pollHandler.sendEmptyMessage(0);
    }

    private void putToMemory(String key, Bitmap bitmap) {
        if (TextUtils.isEmpty(key) || bitmap == null)
            return;
        memoryCache.put(key, bitmap);
    }

    private boolean writeBitmap(Bitmap bitmap, OutputStream os) {
        boolean result = false;
        if (bitmap != null) {
            result = bitmap.compress(COMPRESS_FORMAT, 100, os);
        }
        return result;
    }

    /**
     * Returns null when the hashed key has no entry or reading fails; exceptions are printed, not
     * thrown.
     */
    private Bitmap getFromDisk(String key) {
        Bitmap bitmap = null;
        try {
            String diskKey = AlbumUtils.hashKeyForDisk(key);
            DiskCache.Snapshot snapShot = diskCache.get(diskKey);
            if (snapShot != null)
                bitmap = BitmapFactory.decodeStream(snapShot.getInputStream(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void init() {
        initMemoryCache();
        initDiskCache();
        // The no-argument Handler binds to the looper of the thread running init, which is the
        // thread that first called getInstance, so results are applied on that thread.
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LoadResult result = (LoadResult) msg.obj;
                String key = result.key;
                ImageView imageView = result.imageView;
                Bitmap bitmap = result.bitmap;
                // The tag comparison drops results for views that displayImage has since rebound
                // to another path.
                if (imageView != null && bitmap != null && !TextUtils.isEmpty(key) &&
                        key.equals(imageView.getTag().toString())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };

        pollThread = new Thread() {
            @Override
            public void run() {
                // Looper.prepare must come before creating pollHandler so the handler binds to
                // this thread; Looper.loop then blocks, processing messages.
                Looper.prepare();
                pollHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            // Blocks the poll thread until a load permit is free; each message
                            // dispatches at most one task.
                            loadSemaphore.acquire();
                        } catch (InterruptedException e) {
                        }
                        LoadTask task = pollTask();
                        if (task != null) {
                            // The two values become args[0] and args[1] in loadBitmap, the width
                            // and height bounds for decoding.
                            task.executeOnExecutor(loadExecutor, imageSize, imageSize);
                        }
                    }
                };
                initSemaphore.release();
                Looper.loop();
            }
        };
        pollThread.start();

        taskQueue = new LinkedList<LoadTask>();
        // 最多十个并发加载任务
        loadSemaphore = new Semaphore(10);
    }

    private void initDiskCache() {
        try {
            File cacheDir = AlbumUtils.getDiskCacheDir(WaoApplication.getAppContext(), "images");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            diskCache = DiskCache.open(cacheDir, AlbumUtils.getDiskCacheSize(WaoApplication.getAppContext()), 1, 15 * 1024 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private synchronized LoadTask pollTask() {
        // Removes the newest task, giving last-in, first-out order.
        return taskQueue.removeLast();
    }

    /**
     * The key is the image file path. It serves as the view tag, the memory-cache key, the input
     * to the hashed disk key and the file to decode. An empty key or null view throws.
     */
    public void displayImage(String key, ImageView imageView, int w, int h) {
        if (TextUtils.isEmpty(key) || imageView == null) {
            throw new IllegalArgumentException("args may not be null");
        }
        imageSize = w;

        // The tag is set before either branch, so only the path most recently requested for this
        // view can be applied to it.
        imageView.setTag(key);
        Bitmap bitmap = getFromMemory(key);
        if (bitmap == null) {
            // 加入队列（FILO）单独处理
            addTask(new LoadTask(key, imageView));
        } else {
            // 内存已有数据，发送消息
            LoadResult result = new LoadResult();
            result.bitmap = bitmap;
            result.imageView = imageView;
            result.key = key;

            Message msg = Message.obtain();
            msg.obj = result;
            // Even a memory hit goes through mainHandler, so the bitmap is set in a later message
            // on that handler's thread, not during this call.
            mainHandler.sendMessage(msg);
        }
    }


    public void initMemoryCache() {
        if (memoryCache != null) {
            try {
                clearMemory();
            } catch (Throwable e) {
            }
        }
        // One eighth of the maximum heap, in bytes; for example, a 256MB heap limit gives a 32MB
        // cache. sizeOf counts row bytes times height, so the limit is measured in bytes too.
        int maxMemroy = (int) Runtime.getRuntime().maxMemory();
        int cacheSize = maxMemroy / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            protected int bitmapSize(String key, Bitmap value) {
                return value == null ? 0 : value.getRowBytes() * value.getHeight();
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(key, value);
            }
        };
    }

    public void clearMemory() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    /**
     * Stores a decoded bitmap as PNG at quality 100 under the hashed key. The entry is committed
     * only when compress reports success, otherwise aborted, and the cache is flushed either way.
     * It is run as a Runnable on saveExecutor.
     */
    class DiskWriteThread extends Thread {
        String key;
        Bitmap bitmap;

        public DiskWriteThread(String key, Bitmap bitmap) {
            this.key = key;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            try {
                String diskKey = AlbumUtils.hashKeyForDisk(key);
                DiskCache.Editor editor = diskCache.edit(diskKey);
                if (editor != null) {
                    OutputStream os = editor.newOutputStream(0);
                    if (writeBitmap(bitmap, os)) {
                        editor.commit();
                    } else {
                        editor.abort();
                    }
                }
                diskCache.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public class LoadTask extends AsyncTask<Integer, Void, Bitmap> {

        /**
         * A weak reference, so a queued task does not keep the view alive. get() may return null,
         * which mainHandler checks.
         */
        private final WeakReference<ImageView> imageRef;

        private final String key;

        public LoadTask(String key, ImageView imageView) {
            if (imageView == null || key == null) {
                throw new IllegalArgumentException("args may not be null");
            }
            this.key = key;
            imageRef = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Integer... args) {
            return loadBitmap(args);
        }

        /**
         * Tries the disk cache first. If that misses, it decodes the file and schedules a disk
         * write. The load permit is released as soon as a bitmap result exists, before the
         * memory-cache insert. The returned value is re-read from the memory cache.
         */
        protected Bitmap loadBitmap(Integer... args) {
            Bitmap bitmap;
            // 从磁盘读取
            bitmap = getFromDisk(key);
            if (bitmap == null) {
                // 磁盘无数据，从原始文件获取
                bitmap = decodeSampledBitmap(key, args[0], args[1]);
                saveExecutor.execute(new DiskWriteThread(key, bitmap));
            }
            loadSemaphore.release();
            putToMemory(key, bitmap);
            return getFromMemory(key);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            postResult(bitmap);
        }

        protected void postResult(Bitmap bitmap) {
            LoadResult result = new LoadResult();
            result.bitmap = bitmap;
            result.imageView = imageRef.get();
            result.key = key;

            Message msg = Message.obtain();
            msg.obj = result;
            mainHandler.sendMessage(msg);
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            handleCancel(bitmap);
        }

        protected void handleCancel(Bitmap bitmap) {

        }
    }

    /**
     * Carried in Message.obj from both displayImage and LoadTask to mainHandler.
     */
    private class LoadResult {
        Bitmap bitmap;
        ImageView imageView;
        String key;
    }

}
