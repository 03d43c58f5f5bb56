package com.nordavex.apputils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from its URL off the main thread and shows it in an ImageView on the main
 * thread. A recycled view that was given another URL meanwhile keeps the newer image.
 */
public class ImageLoader extends AsyncTask<Void, Void, Bitmap> {

    private final String url;
    private final ImageView imageView;

    private ImageLoader(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
    }

    public static void load(String url, ImageView imageView) {
        imageView.setTag(url);
        new ImageLoader(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            InputStream in = new URL(url).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            L.e("image " + url + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && url.equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
