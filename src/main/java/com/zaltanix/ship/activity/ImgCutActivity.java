/*
 * Lets the user crop an image that arrives as the intent's data URI, using a rectangular crop
 * area. On finish, the cropped bitmap is compressed to a file by Utils.compressImage. That file's
 * URI is returned as the result intent's data with result code 100, and the screen closes. Cancel
 * and back close the screen without setting a result.
 */
package com.zaltanix.ship.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.Utils;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

import org.xutils.view.annotation.ViewInject;

public class ImgCutActivity extends BaseAppCompatActivity implements View.OnClickListener
        , CropImageView.OnSetImageUriCompleteListener {

    private final static String TAG = "ImgCutActivity";

    @ViewInject(R.id.cropImageView)
    CropImageView cropImageView;

    @Override
    protected int getView() {
        return R.layout.activity_img_cut;
    }

    @Override
    protected void initLayout() {
        //初始化裁剪器配置
        cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        cropImageView.setFixedAspectRatio(false);
        cropImageView.setAspectRatio(1,1);
        cropImageView.setWillNotDraw(false);

        // The image loads asynchronously. The listener registered on the next line is called when
        // loading completes.
        cropImageView.setImageUriAsync(getIntent().getData());

        cropImageView.setOnSetImageUriCompleteListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    @Instrumented
    public void onClick(View view) {
        switch (view.getId()) {
            case  R.id.img_cut_cancel://取消
                finish();
                break;
            case R.id.img_cut_finish://完成
                // A tap that isFastDoubleClick reports as a rapid repeat is ignored, so cropping
                // and compression run once for a quick burst of taps.
                if (!AndroidUtil.isFastDoubleClick()) {
                    File img = Utils.compressImage(cropImageView.getCroppedImage());

                    Intent intent = new Intent();
                    // Callers read the cropped file's location from the data of the returned
                    // intent.
                    intent.setData(Uri.fromFile(img));
                    setResult(100, intent);
                    finish();
                }

                break;
            case R.id.app_back: //返回
                finish();
                break;
        }
    }

    /**
     * The load result and any error passed here are not acted on.
     */
    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {

    }
}
