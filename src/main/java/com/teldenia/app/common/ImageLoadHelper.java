/*
 * Downloads bitmaps with Volley, serves repeat loads from a BitmapCache, and can show images
 * cropped round in an ImageView. initialize must be called before loading, because it creates the
 * cache and sets the request queue. loadBitmap checks the cache and queues a request on a miss. On
 * success it hands the bitmap to the caller first and caches it afterwards. loadRoundBitmap wraps
 * that callback to round the image and set it on the view.
 */
package com.teldenia.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.ilmen.commonlib.utils.ImageUtils;

/**
 * Volley 图片下载
 * 
 */
public class ImageLoadHelper {
    /**
     * The queue is static, so a later initialize call replaces it.
     */
    private static RequestQueue mQueue = null;
    private BitmapCache bitmapCache;
    private static ImageLoadHelper instance = null;

    public static ImageLoadHelper getInstance() {
        if (instance == null) {
            instance = new ImageLoadHelper();

        }
        return instance;
    }

    public void initialize(Context cxt) {
        // 初始化各个变量
        initialize(cxt, null);
    }

    /**
     * A supplied queue is used as given; otherwise a new Volley queue is created and started here.
     * Each call also replaces the cache with a new one.
     */
    public void initialize(Context cxt, RequestQueue queue) {
        // 初始化各个变量
        bitmapCache = new BitmapCache(cxt);
        if (queue == null) {
            mQueue = Volley.newRequestQueue(cxt);
            mQueue.start();
        } else {
            mQueue = queue;
        }
    }

    // 下载成功后的回调函数
    public interface ImageLoadRequest {
        void onFailed(VolleyError e);

        void onLoad(Bitmap bitmap);
    }

    // 通过图片的URL下载相应的图片
    public void loadBitmap(final String imageurl, final ImageLoadRequest request) {
        Bitmap pic = bitmapCache.getBitmap(imageurl);
        // An empty URL never makes a request; onLoad then receives whatever the cache returned for
        // it. A cache hit calls back at once on the caller's thread.
        if (pic == null && imageurl.length() > 0) {
            // A maximum width and height of 0 ask Volley for the full-size image, decoded as
            // RGB_565 with no alpha channel.
            ImageRequest imageRequest = new ImageRequest(
                    imageurl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            if (request != null)
                                request.onLoad(response);
                            bitmapCache.putBitmap(imageurl, response);
                        }
                    }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (request != null)
                                request.onFailed(error);
                        }
                    });
            mQueue.add(imageRequest);
        } else {
            if (request != null)
                request.onLoad(pic);
        }
    }

    public void loadRoundBitmap(String url, final ImageView iv) {
        this.loadRoundBitmap(url, iv, null);
    }

    public void loadRoundBitmap(String url, final ImageView iv,
            final ImageLoadRequest event) {
        loadBitmap(url, new ImageLoadRequest() {

            @Override
            public void onLoad(Bitmap bitmap) {
                // Runs for cache hits and network results alike, so rounding is redone on every
                // load rather than cached.
                Bitmap roundBitmap = ImageUtils.toRoundBitmap(bitmap);// 获取圆角
                iv.setImageBitmap(roundBitmap);
                if (event != null) {
                    event.onLoad(roundBitmap);
                }
            }

            @Override
            public void onFailed(VolleyError e) {
                if (event != null)
                    event.onFailed(e);
            }
        });
    }

    public BitmapCache getCache() {
        return bitmapCache;
    }
}
