// Stand-in for the CombineBitmap group-avatar library, which no registry serves: loads the URLs on a
// background thread and tiles them into one bitmap with the layout manager.
package com.othershe.combinebitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.othershe.combinebitmap.layout.ILayoutManager;
import com.othershe.combinebitmap.layout.WechatLayoutManager;
import com.othershe.combinebitmap.listener.OnProgressListener;

import java.io.InputStream;
import java.net.URL;

public class CombineBitmap {

    public static Builder init(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private ILayoutManager layoutManager = new WechatLayoutManager();
        private int size, gap, gapColor, placeholder;
        private String[] urls = new String[0];
        private ImageView imageView;
        private OnProgressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setLayoutManager(ILayoutManager layoutManager) {
            this.layoutManager = layoutManager;
            return this;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setGap(int gap) {
            this.gap = gap;
            return this;
        }

        public Builder setGapColor(int gapColor) {
            this.gapColor = gapColor;
            return this;
        }

        public Builder setPlaceholder(int placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public Builder setUrls(String... urls) {
            this.urls = urls;
            return this;
        }

        public Builder setImageView(ImageView imageView) {
            this.imageView = imageView;
            return this;
        }

        public Builder setOnProgressListener(OnProgressListener listener) {
            this.listener = listener;
            return this;
        }

        public void build() {
            if (listener != null) listener.onStart();
            // Each URL is fetched straight from the network on one new thread, with no cache, and
            // any failure falls back to the placeholder resource.
            new Thread(() -> {
                Bitmap[] bitmaps = new Bitmap[Math.min(urls.length, 9)];
                for (int i = 0; i < bitmaps.length; i++) bitmaps[i] = load(urls[i]);
                Bitmap result = layoutManager.combine(size, gap, gapColor, bitmaps);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (imageView != null) imageView.setImageBitmap(result);
                    if (listener != null) listener.onComplete(result);
                });
            }).start();
        }

        private Bitmap load(String url) {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
            }
            return bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), placeholder);
        }
    }
}
