// Stand-in for the CombineBitmap group-avatar library, which no registry serves.
package com.othershe.combinebitmap.layout;

import android.graphics.Bitmap;

public interface ILayoutManager {
    /** size×size bitmap of the pieces (null pieces left blank), gaps in gapColor. */
    Bitmap combine(int size, int gap, int gapColor, Bitmap[] bitmaps);
}
