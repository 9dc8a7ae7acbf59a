// Stand-in for the CombineBitmap group-avatar library, which no registry serves: grid of up to 4 in a circle.
package com.othershe.combinebitmap.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.Arrays;

public class DingLayoutManager extends WechatLayoutManager {

    @Override
    public Bitmap combine(int size, int gap, int gapColor, Bitmap[] bitmaps) {
        // Clips the square grid into a circle, unlike the library, which splits the circle itself
        // into segments.
        Bitmap grid = super.combine(size, gap, gapColor, Arrays.copyOf(bitmaps, Math.min(bitmaps.length, 4)));
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(grid, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }
}
