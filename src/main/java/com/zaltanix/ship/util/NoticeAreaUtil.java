/*
 * Fetches the user's notice areas from the server and stores them in the local database, reporting
 * progress through a SyncListener. update posts one request. A successful HTTP reply calls
 * onResponse, then parses the body with GsonUtil and saves the areas, ending in either onEnd or
 * onError. Transport errors and cancellation call only onError.
 */
package com.zaltanix.ship.util;

import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.model.area.UserArea;
import com.zaltanix.ship.model.request.UserNoticeAreaResponse;

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;

/**
 * 用户通知区域更新
 */
public class NoticeAreaUtil {
    /**
     * 用户通知区域更新
     * @param syncListener   回调
     */
    public static void update(final String longitude, final long timestamp, final SyncListener syncListener) {

        // The timestamp appears twice, followed by the longitude: timestamp 1000 and longitude
        // "120.5" give "1000|1000|120.5".
        String buffers = timestamp + "|" + timestamp + "|" + longitude;
        BaseRequestParams requestParams = BaseRequestParams.getRequestParams("000058");
        requestParams.addBodyParameter("v", buffers);
        HttpClient.getHttpClient().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                // onResponse fires before parsing. A body that cannot be parsed, or a failed
                // save, is reported through onError instead of onEnd.
                if (syncListener != null) {
                    syncListener.onResponse();
                }

                //解析内容出来之后
                UserNoticeAreaResponse userNoticeAreaResponse = GsonUtil.getObject(s, UserNoticeAreaResponse.class);
                if (userNoticeAreaResponse != null) {
                    //保存数据到数据库
                    if(AndroidUtil.isNotEmpty(userNoticeAreaResponse.getUserAreaList())) {
                        try {
                            save(userNoticeAreaResponse.getUserAreaList());
                        } catch (RuntimeException e) {
                            if (syncListener != null) {
                                syncListener.onError(e.getMessage());
                            }
                            return;
                        }
                    }
                } else {
                    if (syncListener != null) {
                        syncListener.onError("Unparseable response");
                    }
                    return;
                }

                if (syncListener != null) {
                    syncListener.onEnd();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                if (syncListener != null){
                    // Throwable.getMessage can be null, and it is passed on unchanged.
                    syncListener.onError(throwable.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException e) {
                if (syncListener != null) {
                    syncListener.onError(e.getMessage());
                }
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 保存用户区域到数据库
     * @param userAreas
     */
    private static void save(List<UserArea> userAreas) {
        try {
            // A database failure is logged and rethrown so the caller can report it.
            DBHelper.getDbManager().saveOrUpdate(userAreas);
        } catch (DbException e) {
            e.printStackTrace();
            // RuntimeException(e) takes e.toString() as its message, so the listener's onError
            // receives the DbException class name and text.
            throw new RuntimeException(e);
        }

    }
}
