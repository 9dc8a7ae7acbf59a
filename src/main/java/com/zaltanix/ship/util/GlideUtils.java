/*
 * Loads a URL, a drawable resource or a bitmap into an ImageView with Glide, each through the same
 * options. The corners are rounded by a radius given in dp, and one default head image shows while
 * loading and on failure.
 */
package com.zaltanix.ship.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.zaltanix.ship.R;

public class GlideUtils {

    /**
     * 加载圆角图片，radius单位dp
     */
    public static void loadFilletImage(Context context, String url, int radius, ImageView imageView) {
        Glide.with(context).load(url).apply(filletOptions(context, radius)).into(imageView);
    }

    public static void loadFilletForId(Context context, @DrawableRes int resId, int radius, ImageView imageView) {
        Glide.with(context).load(resId).apply(filletOptions(context, radius)).into(imageView);
    }

    public static void loadImageForBitmap(Context context, Bitmap bitmap, int radius, ImageView imageView) {
        Glide.with(context).load(bitmap).apply(filletOptions(context, radius)).into(imageView);
    }

    private static RequestOptions filletOptions(Context context, int radius) {
        // dip2px turns the dp radius into pixels, so 8dp at density 2 rounds the corners by 16px.
        return RequestOptions.bitmapTransform(new RoundedCorners(AndroidUtil.dip2px(context, radius)))
                .placeholder(R.mipmap.ic_default_shore_head).error(R.mipmap.ic_default_shore_head);
    }
}
