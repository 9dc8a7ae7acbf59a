/*
 * Shows the signed-in user's profile fields from shared preferences and lets the user replace the
 * head image. Tapping the head item opens a bottom dialog. The album or camera choice checks
 * runtime permissions, then starts a picker or a capture into a new file on external storage.
 * onActivityResult sends the picked or captured image to ImgCutActivity, and the cut result is
 * shown and uploaded by submitHeadImg. A successful upload saves the returned URL under
 * "user_head_image". The dialog, mImageFile and userId are shared between these steps, and onStart
 * must have set userId before an upload is sent.
 */
package com.zaltanix.ship.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.model.request.UploadHeadImgResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GlideUtils;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.io.File;
import java.io.IOException;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ViewInject;

/**
 * 修改个人信息
 */
public class PersonalInfoActivity extends BaseAppCompatActivity {
    /**
     * Filled by xUtils view injection from the matching ids; onStart and the upload callback write
     * into these views.
     */
    @ViewInject(R.id.item_head)
    private ImageView headImage;

    @ViewInject(R.id.item_iphone)
    private TextView phone;

    @ViewInject(R.id.item_mailbox)
    private TextView mail;

    @ViewInject(R.id.item_name)
    private TextView name;

    @ViewInject(R.id.item_department)
    private TextView department;

    @ViewInject(R.id.item_post)
    private TextView position;

    /**
     * Bottom sheet built by modifyHeadImage, replaced on every open and dismissed by the choice,
     * shot and cancel handlers; null until the head item is first tapped.
     */
    private Dialog dialog;
    /**
     * Last file made by createImageFile; the camera writes into it, and its URI goes to the cutter
     * after a camera result.
     */
    private File mImageFile;

    /**
     * Read in onStart and sent as the "userid" field of the upload.
     */
    private String userId;

    private static final String TAG = "PersonalInfoActivity";

    /**
     * Activity result codes; the permission request codes NEED_CAMERA and RESULT_PICK are declared
     * further down with different values.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_ALBUM = 2;
    public static final String IMAGE_UNSPECIFIED = "image/*";
    public static final int REQUEST_CUT = 4;

    @Override
    protected int getView() {
        return R.layout.activity_personal_info;
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read in onStart, not initData, so the profile is reloaded whenever the screen becomes
        // visible again; missing keys come back as "".
        String user_image = SharedPreferencesUtils.getString(this, "user_head_image", "");
        String user_phone = SharedPreferencesUtils.getString(this, "user_mobile", "");
        String user_mail = SharedPreferencesUtils.getString(this, "user_mail", "");
        String user_name = SharedPreferencesUtils.getString(this, "user_name", "");
        String user_department = SharedPreferencesUtils.getString(this, "user_department", "");
        String user_position = SharedPreferencesUtils.getString(this, "user_position", "");
        userId = SharedPreferencesUtils.getString(this, "user_id", "");

        // An empty stored URL skips the image load and leaves the current image in place.
        if (AndroidUtil.isNotEmpty(user_image)) {
            GlideUtils.loadFilletImage(this, user_image, 10, headImage);
        }
        phone.setText(user_phone);
        mail.setText(user_mail);
        name.setText(user_name);
        department.setText(user_department);
        position.setText(user_position);
    }


    @Instrumented
    public void onClick(View view) {
        // VdsAgent records the click before the double-click filter runs, so filtered taps are
        // still recorded.
        VdsAgent.onClick(this, view);
        if (!AndroidUtil.isFastDoubleClick()) {  // 防止快速重复点击
            switch (view.getId()) {
                case R.id.app_back:
                    finish();
                    break;

                case R.id.personal_data_head: // 修改头像
                    // With no usable network the dialog is not opened and nothing is shown to the
                    // user.
                    if (!NetWorkUtil.isNetworkNormal(this)) { // 如果网络不好或者网络没有链接
                        return;
                    }
                    modifyHeadImage();
                    break;

                case R.id.choice: // 从相册中去获取

                    // The sheet is dismissed before any permission prompt or picker appears.
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    // Runtime checks apply only from Android 6.0; older versions grant permissions
                    // at install, so they go straight to the picker.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int i = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (i != PackageManager.PERMISSION_GRANTED) { // 没有读写权限
                            // The picker is not started on this path; the tap only raises a
                            // permission request with code RESULT_PICK.
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, RESULT_PICK);
                        } else {
                            selectAlbum();
                        }

                    } else {
                        selectAlbum();
                    }

                    break;

                case R.id.shot: // 打开相机
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int i = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
                        int j = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // Both permissions are needed because the capture is written to a file on
                        // external storage; if either is missing, both are requested with
                        // NEED_CAMERA.
                        if (i == PackageManager.PERMISSION_GRANTED && j == PackageManager.PERMISSION_GRANTED) {
                            selectCamera();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, NEED_CAMERA);
                        }
                    } else {
                        selectCamera();
                    }

                    break;

                case R.id.cancel:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    }

    /**
     * 修改头像
     */
    private void modifyHeadImage() {
        dialog = new Dialog(PersonalInfoActivity.this, R.style.ActionSheetDialogStyle);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_select_head_image, null);
        dialog.setContentView(inflate);
        Window dialogWindow = dialog.getWindow();
        // With bottom gravity, lp.y below is the offset from the screen's bottom edge, so the
        // sheet sits 20 pixels above it.
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = 20;
        dialogWindow.setAttributes(lp);
        VdsAgent.showDialog(dialog);
    }

    /**
     * 相机获取照片
     */
    private void selectCamera() {
        createImageFile();
        // createImageFile reports failure only through a toast, so a file that does not exist
        // means creation failed and the camera is not launched.
        if (!mImageFile.exists()) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A FileProvider content URI is handed to the camera app, since Android 7.0 rejects file
        // URIs passed to other apps.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(getApplicationContext(), "com.zaltanix.ship.fileprovider", mImageFile));
        startActivityForResult(intent, REQUEST_CAMERA);
    }


    /**
     * 创建图片文件
     */
    private void createImageFile() {
        // The name is the current millisecond time plus ".jpg", so each call makes a new file in
        // the external storage root.
        mImageFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
        try {
            // The boolean result is ignored; on IOException mImageFile still points at a path that
            // does not exist, which callers detect with exists().
            mImageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(this, "出错啦", Toast.LENGTH_SHORT);
            VdsAgent.showToast(toast);
        }
    }

    private final int NEED_CAMERA = 101;
    private final int RESULT_PICK = 201;


    /**
     * 相册获取照片
     */
    private void selectAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Restricts the pick to images in the shared external media store.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CAMERA:
                // Any result other than RESULT_CANCELED counts as success; the returned intent is
                // not used, because the photo is already in mImageFile.
                if (mImageFile != null && resultCode != Activity.RESULT_CANCELED) {
                    Intent intent = new Intent();
                    intent.setClass(this, ImgCutActivity.class);
                    // A file URI is used here because the cutter is an activity of this app.
                    intent.setData(Uri.fromFile(mImageFile));
                    startActivityForResult(intent, REQUEST_CUT);
                }
                break;

            case REQUEST_ALBUM:
                // An album result also requires a new file to be created; if creation fails the
                // pick is dropped. resultCode is not checked, so only a null data intent stops the
                // cut.
                createImageFile();
                if (!mImageFile.exists()) {
                    return;
                }
                if (data != null) {
                    Intent intent = new Intent();
                    intent.setClass(this, ImgCutActivity.class);
                    intent.setData(data.getData());
                    startActivityForResult(intent, REQUEST_CUT);
                }
                break;

            case REQUEST_CUT:
                // The cutter returns the cut image as the intent's data URI; it is shown right
                // away and uploaded, before the server confirms.
                if (data != null && !"".equals(data.getDataString())) {
                    //  设置图片
                    GlideUtils.loadFilletImage(this, data.getDataString(), 10, headImage);

                    // 文件上传服务器
                    submitHeadImg(data.getData());
                }
                break;
        }
    }

    // 提交 头像
    public void submitHeadImg(Uri uri) {
        // The content or file URI is turned into a file system path by
        // AndroidUtil.getRealFilePath, which the file body needs.
        File imageFile = new File(AndroidUtil.getRealFilePath(getApplication(), uri));
        // Builds the request through getNewRequestParams with the code "800304".
        BaseRequestParams params = BaseRequestParams.getNewRequestParams("800304");

        // xUtils 3.8 sends a file among other fields as a form only when told to send parts.
        params.setMultipart(true);
        params.addBodyParameter("userid", userId);
        params.addBodyParameter("avatar", imageFile);

        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                UploadHeadImgResponse response = GsonUtil.getObject(result, UploadHeadImgResponse.class);
                // Success needs a parsed response, error code "0" and a non-null result. The
                // server URL is stored first, so the next onStart loads it, and then shown.
                if (response != null && "0".equals(response.getErrorCode()) && response.getResult() != null) {
                    // 头像 地址存储
                    SharedPreferencesUtils.setString(PersonalInfoActivity.this,
                            "user_head_image", response.getResult().getUrl());
                    GlideUtils.loadFilletImage(PersonalInfoActivity.this,
                            response.getResult().getUrl(), 10, headImage);
                } else {
                    // The locally shown cut image stays in the view after a failed upload; only a
                    // toast reports the failure.
                    Toast toast = Toast.makeText(PersonalInfoActivity.this, R.string.submit_head_img_error, Toast.LENGTH_SHORT);
                    VdsAgent.showToast(toast);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network or server errors give the same toast as a rejected response.
                Toast toast = Toast.makeText(PersonalInfoActivity.this, R.string.submit_head_img_error, Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
