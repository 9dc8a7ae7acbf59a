// Stand-in for the CombineBitmap group-avatar library, which no registry serves: square grid of up to 9.
package com.othershe.combinebitmap.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class WechatLayoutManager implements ILayoutManager {

    @Override
    public Bitmap combine(int size, int gap, int gapColor, Bitmap[] bitmaps) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(gapColor);
        int n = bitmaps.length, cols = n < 2 ? 1 : n < 5 ? 2 : 3, rows = (n + cols - 1) / cols;
        int cell = (size - gap * (cols + 1)) / cols, top = (size - rows * cell - (rows - 1) * gap) / 2;
        for (int i = 0; i < n; i++) {
            // A row that is not full starts at the left edge, unlike the library, which centres
            // the leftover pieces in the top row.
            int x = gap + i % cols * (cell + gap), y = top + i / cols * (cell + gap);
            if (bitmaps[i] != null) canvas.drawBitmap(bitmaps[i], null, new Rect(x, y, x + cell, y + cell), null);
        }
        return result;
    }
}
