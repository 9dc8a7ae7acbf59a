/*
 * Receives connectivity broadcasts, writes each change to a local log file, and notifies
 * registered OnNetWorkChange listeners. Listeners get this class's own codes (wifi 2, mobile 1,
 * none 0), which differ from NetWorkUtil's. When a user id is stored, it then uses NetWorkUtil to
 * reconnect the ConnectionClient, upload one pending log file over plain WiFi, post a
 * NetworkStatus event, record the network type, and start the message sync that suits a satellite
 * or a normal network. Listeners and oldState belong to each object, so listeners registered on
 * the getInstance object are notified only by broadcasts delivered to that object.
 */
package com.zaltanix.ship.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.communication.connection.ConnectionClient;
import com.zaltanix.ship.model.network.NetworkStatus;
import com.zaltanix.ship.service.OssService;
import com.zaltanix.ship.util.local_log.LocalLogUtil;
import com.zaltanix.ship.util.log.LogUtil;
import com.zaltanix.ship.util.timer.EquipMessageTimer;
import com.zaltanix.ship.util.timer.MessageTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NetworkChange extends BroadcastReceiver {
    private static final String TAG = "NetworkChange";

    // 定义接口
    public interface OnNetWorkChange {

        /**
         * @param TYPE_WIFI 对应值为： 2  //wifi
         * @param TYPE_MOBILE 对应值为： 1    //gprs
         * @param TYPE_NONE 对应值为： 0    //无网
         * @param Nbefore 当时的状态
         * @param Nnew 当前的状态
         */
        void onChange(int TYPE_WIFI, int TYPE_MOBILE, int TYPE_NONE, int Nbefore, int Nnew);
    }

    /**
     * Created on the first getInstance call. The public constructor creates separate objects, each
     * with its own listener list and oldState.
     */
    private static NetworkChange networkChange;

    public final int wifi = 2;//wifi
    public final int mobile = 1;//gprs
    public final int none = 0;//无网

    /**
     * Starts at none and is replaced only after every listener has run, so each call passes the
     * previous state as Nbefore.
     */
    public int oldState = 0;

    public NetworkChange() { }

    public static NetworkChange getInstance() {
        if (networkChange == null) {
            networkChange = new NetworkChange();
        }
        return networkChange;
    }

    public List<OnNetWorkChange> onNetWorkChange = new ArrayList<>();

    /**
     * Registrations are compared with contains, so a listener already present is not added twice
     * and is called once per change.
     */
    public void setOnNetWorkChange(OnNetWorkChange change) {
        if (onNetWorkChange.contains(change))
            return;
        onNetWorkChange.add(change);
        Log.i("网络状态", "添加一个回调。已设置：" + onNetWorkChange.size());
    }

    public void delOnNetWorkChange(OnNetWorkChange change) {
        if (onNetWorkChange.contains(change)) {
            onNetWorkChange.remove(change);
            Log.i("网络状态", "删除一个回调。还有：" + onNetWorkChange.size());
        }
    }


    private void setChange(int nNew) {
        for (OnNetWorkChange change : onNetWorkChange) {
            change.onChange(wifi, mobile, none, oldState, nNew);
        }
        oldState = nNew;
    }

    /**
     * 接收网络广播，并做出对应的处理
     * @param context
     * @param intent
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo nwi = connectivityManager.getActiveNetworkInfo();
            // A missing or not-yet-connected active network is reported as none.
            if (null == nwi || !nwi.isConnected()) {                    //网络不可用：未接入网络
                //本地数据记录
                LocalLogUtil.setWrite("loongshiplog",AndroidUtil.getNowTime() + ".txt","NW : time: " + AndroidUtil.getNowTime2() + "  -0");
                setChange(none);
            } else {
                // Connection types other than mobile and WiFi match no case, so they produce no
                // log line and no listener call.
                switch (nwi.getType()) {                                //网络可用
                    case ConnectivityManager.TYPE_MOBILE:               //移动网络接入
                        //本地数据记录
                        LocalLogUtil.setWrite("loongshiplog",AndroidUtil.getNowTime() + ".txt","NW : time: " + AndroidUtil.getNowTime2() + "  1");
                        setChange(mobile);
                        break;
                    case ConnectivityManager.TYPE_WIFI:                 //无线接入
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        int wifiState = 1;
                        if(wifiManager != null){
                            wifiState = wifiManager.getWifiState();
                        }
                        //本地数据记录
                        LocalLogUtil.setWrite("loongshiplog",AndroidUtil.getNowTime() + ".txt","NW : time: " + AndroidUtil.getNowTime2() + "  -2  \nwifiState: " + wifiState + "ssid: " + AndroidUtil.getSSID()+ "\nip: " + AndroidUtil.getIPAddress() + "Connected: " + AndroidUtil.isWifiConnected(MyApplication.getContext()) + "\nrssi " + AndroidUtil.getRssi());
                        // Satellite links reached over WiFi are also reported as wifi here; only
                        // NetWorkUtil tells them apart.
                        setChange(wifi);
                        break;
                }
            }
        }

        //如果之前已经登录过，并且有userID
        String userId = SharedPreferencesUtils.getString(context, "user_id", null);
        if (AndroidUtil.isNotEmpty(userId)) {
            //尝试重连接部分
            //判断当前网络状态
            int currentNetWork = NetWorkUtil.getCurrentNetWork(context);

            LogUtil.addLog(TAG + "-网络状态切换:" + NetWorkUtil.getCurrentNetWorkStr(currentNetWork));

            //有网络时重新连接
            if (ConnectionClient.isInstance() && currentNetWork != NetWorkUtil.NONE_NETWORK) {
                ConnectionClient.getInstance().connect();
            }

            // Log uploading happens only on plain WiFi, never on cellular or satellite.
            if(currentNetWork == NetWorkUtil.WIFI){
                LogUtil.addLog("当前WIFI SSID:" + AndroidUtil.getWifiSSID(context));
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "loongshiplog");
                List<String> filesAllName = AndroidUtil.getFilesAllName(file.getAbsolutePath());
                if(filesAllName != null && filesAllName.size() >0) {

                    // Holds the list index of the last uploaded file, or -1 when none has been
                    // uploaded yet.
                    int file_number = SharedPreferencesUtils.getInteger(context, "upload_file_number", -1);
                    // The index sent next is file_number + 1, and it must be at most size - 2, so
                    // this check never sends the last file in the list. With 5 files and
                    // file_number 2, 3 > 2 holds and index 3 is sent; after that, 3 > 3 fails.
                    if(filesAllName.size() - 2 > file_number){//还有未上传的日志文件
                        String accessKeyId = "YOUR_ACCESS_KEY_ID";
                        String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
                        String endpoint = Constant.address("http://oss-cn-beijing.aliyuncs.com");
                        String bucket = "reportdata";
                        OssService ossService = new OssService(context, accessKeyId, accessKeySecret, endpoint, bucket);
                        ossService.initOSSClient();

                        // The object key keeps only the file name after the last '/', under the
                        // app_log/easy_shipping_ship_client/ prefix.
                        String[] split = filesAllName.get(file_number+1).split("/");
                        ossService.beginupload(context,"app_log/easy_shipping_ship_client/"+ split[split.length-1], filesAllName.get(file_number+1));


                        // One file is sent per broadcast. On success the stored index is set to
                        // the index of the file just uploaded, file_number + 1.
                        ossService.setUploadListener(isSuccess -> {
                            if(isSuccess){
                                //记录已上传的文件序号
                                SharedPreferencesUtils.setInteger(context, "upload_file_number", file_number + 1);
                                int first_file_number = SharedPreferencesUtils.getInteger(context, "upload_file_number", -1);
                                if( first_file_number + 2 < filesAllName.size()) {
                                    String[] split1 = filesAllName.get(first_file_number + 1).split("/");
                                }
                            }
                        });

                        ossService.setProgressCallback(value -> {
                        });

                    }

                }
            }

            //通知网络状态变化
            NetworkStatus networkStatus = new NetworkStatus();
            // The event carries -1 whatever the actual network type is.
            networkStatus.setNetworkType(-1);
            EventBus.getDefault().post(networkStatus);

            SharedPreferencesUtils.setInteger(context, "last_network_type", currentNetWork);//上一次的网络类型

            // isSatNetwork and isNetworkNormal each query connectivity again, so their answer can
            // differ from currentNetWork if the network changed in between.
            if (NetWorkUtil.isSatNetwork(context)) {    //卫星网络
                //同步设备通信状态
                EquipMessageTimer.syncMessage(context);
            } else if (NetWorkUtil.isNetworkNormal(context)) { //网络正常
                // Failures in the phone-info upload or the message sync are printed and do not
                // stop the receiver.
                try {
                    //上传手机的其它信息
                    Utils.uploadPhoneInfo(context, userId, OSUtil.getPhoneModal(), SharedPreferencesUtils.getString(context, "push_id", null), null);

                    //同步消息
                    MessageTimer messageTimer = MessageTimer.init();
                    messageTimer.syncMessage(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
