// Stand-in for Android-Image-Cropper 2.x, which no registry serves: shows the image and crops its
// centre to the aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends FrameLayout {

    private final ImageView imageView = new ImageView(getContext());
    private Bitmap bitmap;
    private int aspectX = 1, aspectY = 1;
    private OnSetImageUriCompleteListener listener;

    {
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This setter and setFixedAspectRatio store nothing, so an oval setting still gives a
     * rectangular crop.
     */
    public void setCropShape(CropShape cropShape) {
    }

    public void setFixedAspectRatio(boolean fixed) {
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        this.listener = listener;
    }

    public void setImageUriAsync(Uri uri) {
        new Thread(() -> {
            Bitmap result = null;
            Exception error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                result = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                error = e;
            }
            Bitmap loaded = result;
            Exception failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                bitmap = loaded;
                imageView.setImageBitmap(loaded);
                if (listener != null) listener.onSetImageUriComplete(this, uri, failure);
            });
        }).start();
    }

    /**
     * Always cuts the largest centred area of the aspect ratio, because there is no crop window to
     * move, unlike the library, which returns the area the user framed.
     */
    public Bitmap getCroppedImage() {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int cw = Math.min(w, h * aspectX / aspectY), ch = cw * aspectY / aspectX;
        return Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
    }

    public enum CropShape {
        RECTANGLE, OVAL
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }
}
