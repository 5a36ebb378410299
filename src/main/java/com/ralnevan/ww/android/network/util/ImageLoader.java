/*
 * Loads a bitmap from a URL on a new background thread, scales it, and posts the result to the
 * main thread to set it on the view. The view's tag holds the last URL asked for it. That tag is
 * how a finished download knows whether it is still wanted.
 */
package com.ralnevan.ww.android.network.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ralnevan.global.android.image.ImageOptions;
import com.ralnevan.global.android.support.Logger;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows an image from a URL in an ImageView: the placeholder at once, the downloaded image,
 * scaled to the options' size, when it arrives. A view that was given another URL meanwhile (a
 * recycled list row) keeps that one.
 */
public class ImageLoader {

    /**
     * Touches target before starting the thread, so it must be called on the main thread. A null
     * placeholder leaves whatever the view already showed.
     */
    public void load(String url, ImageView target, Bitmap placeholder, ImageOptions options) {
        if (placeholder != null) {
            target.setImageBitmap(placeholder);
        }
        // Set before the download starts, so a later load on the same view overwrites it. If A is
        // requested, then B, and A finishes last, A's tag check fails and B stays.
        target.setTag(url);
        // Views may only be changed on the main thread, so the result is posted through a Handler
        // on the main looper.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap image;
                try {
                    final InputStream in = new URL(url).openStream();
                    try {
                        image = scale(BitmapFactory.decodeStream(in), options);
                    } finally {
                        // Closed even when decoding or scaling throws.
                        in.close();
                    }
                } catch (Exception e) {
                    // Any failure, including a malformed URL, is only logged. The placeholder
                    // stays and nothing is posted.
                    Logger.error("ImageLoader", "Could not load " + url, e);
                    return;
                }
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // decodeStream gives null for data it cannot decode, so a null result is
                        // skipped as well as a stale URL.
                        if (image != null && url.equals(target.getTag())) {
                            target.setImageBitmap(image);
                        }
                    }
                });
            }
        }, "ralnevan-image").start();
    }

    /** A width of 0 keeps the image's size; a height of 0 keeps its aspect ratio. */
    private static Bitmap scale(Bitmap image, ImageOptions options) {
        if (image == null || options == null || options.getWidth() <= 0) {
            return image;
        }
        // Height keeps the aspect ratio in integer math. A 200x100 image at width 50 gets
        // 100*50/200 = 25. Math.max keeps at least 1, as for a 1000x1 image at width 10, which
        // would give 0.
        final int height = options.getHeight() > 0 ? options.getHeight()
                : Math.max(1, image.getHeight() * options.getWidth() / image.getWidth());
        return Bitmap.createScaledBitmap(image, options.getWidth(), height, true);
    }
}
