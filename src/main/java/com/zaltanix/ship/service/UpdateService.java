/*
 * Runs as a started service that downloads an APK with xUtils from the URL in the app_update_url
 * extra and, on success, opens the system package installer on it. The file always goes to
 * update.apk in the app's external Downloads files directory, so each run replaces the last
 * download. The service stops itself once xUtils reports the request finished, whatever the
 * outcome.
 */
package com.zaltanix.ship.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

/**
 * 后台下载新版本APK，完成后打开安装界面
 */
public class UpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RequestParams params = new RequestParams(intent.getStringExtra("app_update_url"));
        params.setSaveFilePath(new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").getAbsolutePath());
        x.http().get(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File file) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(FileProvider.getUriForFile(UpdateService.this, "com.zaltanix.ship.fileprovider", file),
                        "application/vnd.android.package-archive");
                // NEW_TASK is needed to start an activity from a service context, and the read
                // grant lets the installer open the FileProvider URI.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(install);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }
}
