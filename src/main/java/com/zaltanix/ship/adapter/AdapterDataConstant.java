/*
 * Caches user areas by id in a static SparseArray, so each area is read from the database only
 * once per process.
 */
package com.zaltanix.ship.adapter;

import android.util.SparseArray;

import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.area.UserArea;

import org.xutils.ex.DbException;

public class AdapterDataConstant {
    private static SparseArray<UserArea> userAreaMap = new SparseArray<>();
    public static UserArea getArea(int userAreaId){
        UserArea userArea = userAreaMap.get(userAreaId);
        if(userArea == null){
            try {
                userArea = DBHelper.getDbManager().selector(UserArea.class)
                        .where("id","=",userAreaId)
                        .findFirst();
                // A lookup that finds no row caches null, so later calls for that id miss again
                // and query again.
                userAreaMap.put(userAreaId,userArea);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return userArea;
    }
}
