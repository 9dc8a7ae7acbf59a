/*
 * Fetches the items of one report template from the server and stores them in the local database.
 * syncReportTempItem posts request "800003" with the body value "mmsi|templetId" and reports
 * progress to an optional SyncListener. When the reply has error code "0" and a non-empty item
 * list, it hands the list to saveTempItem. saveTempItem maps each item to a DbReportTempItem with
 * a running order number and saves them all in one saveOrUpdate call.
 */
package com.zaltanix.ship.util.sync;

import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.model.db.DbReportTempItem;
import com.zaltanix.ship.model.request.ReportTempItemResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;

/**
 * 描述：同步报告消息
 */
public class SyncReportTempUtil {

    /**
     * 同步上报模板表
     * @param mmsi
     */
    public static void syncReportTemp(String mmsi){
    }
    /**
     * 同步上报模板单元
     * @param mmsi
     * @param templetId
     * @param syncListener
     */
    public static void syncReportTempItem(String mmsi, final int templetId, final SyncListener syncListener){

        // For example, mmsi "412345678" and templetId 7 give the value "412345678|7".
        final String values = mmsi + "|" + templetId;
        if (syncListener!=null){
            syncListener.onStart();
        }
        BaseRequestParams params = BaseRequestParams.getNewRequestParams("800003");
        params.addBodyParameter("v", values);
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                // onResponse fires before parsing, so the listener learns that a reply arrived
                // even when parsing fails.
                if (syncListener!=null){
                    syncListener.onResponse();
                }
                ReportTempItemResponse model = GsonUtil.getObject(s, ReportTempItemResponse.class);
                if (model!=null){
                    // A success code with an empty list also takes the else branch and reports the
                    // server's error message.
                    if ("0".equals(model.getErrorCode()) && AndroidUtil.isNotEmpty(model.getItemList())){
                        saveTempItem(templetId,model.getItemList());
                    }else if (syncListener!=null){
                        syncListener.onError(model.getErrorMessage());
                    }
                }else if (syncListener!=null){
                    syncListener.onError("Parse message error!");
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                if (syncListener!=null){
                    syncListener.onError(throwable.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException e) {
                if (syncListener!=null){
                    syncListener.onError(e.getMessage());
                }
            }

            @Override
            public void onFinished() {
                // xUtils calls onFinished after success, error or cancel, so onEnd is the
                // listener's last callback on every path.
                if (syncListener!=null){
                    syncListener.onEnd();
                }
            }
        });
    }

    /**
     * 处理并保存报告模板子项数据
     * @param templetId
     * @param list
     */
    private static void saveTempItem(int templetId,List<ReportTempItemResponse.ReportTempItem> list) {
        if (AndroidUtil.isNotEmpty(list)){
            // Order numbers follow the server's list order and start at 1, so the third item gets
            // order 3.
            int order=1;
            List<DbReportTempItem> itemList=new ArrayList<>();
            for (ReportTempItemResponse.ReportTempItem item:list){
                DbReportTempItem item2=new DbReportTempItem();
                item2.setTempId(templetId);
                // A non-numeric id hits the return below, so nothing from this list is saved, not
                // even items already mapped.
                if (AndroidUtil.isNumber(item.getId())) {
                    item2.setId(Integer.valueOf(item.getId()));
                    item2.setName(item.getName());
                    item2.setUnit(item.getUnit());
                    item2.setRequired(item.isRequired());
                    item2.setCatalog(item.getCatalog());
                    item2.setType(item.getType());
                    item2.setCode(item.getCode());
                    item2.setLength(item.getLength());
                    item2.setRegex(item.getRegex());
                    // A non-numeric default value is stored as 0.
                    if (AndroidUtil.isNumber(item.getDefaultValue())) {
                        item2.setDefaultValue(Integer.valueOf(item.getDefaultValue()));
                    } else {
                        item2.setDefaultValue(0);
                    }
                    // Options are stored as a JSON string and left unset when empty.
                    if (AndroidUtil.isNotEmpty(item.getOptions())) {
                        item2.setOptions(GsonUtil.toJson(item.getOptions()));
                    }
                    item2.setOrder(order);
                    order++;

                    itemList.add(item2);
                }else {
                    return;
                }
            }
            try {
                // saveOrUpdate replaces rows with matching ids; rows for items the server no
                // longer sends are not removed here.
                DBHelper.getDbManager().saveOrUpdate(itemList);
            } catch (DbException e) {
                e.printStackTrace();
            }

        }
    }
}
