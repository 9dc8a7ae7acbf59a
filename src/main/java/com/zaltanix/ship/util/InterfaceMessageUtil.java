/*
 * Turns a model object into a pipe-separated string by reflection. It walks the class and each
 * superclass up to Object and stores the value of every InterfaceParam-annotated field at that
 * annotation's order in a SparseArray. It then joins the slots from 0 to the highest order with
 * "|".
 */
package com.zaltanix.ship.util;

import android.util.Log;
import android.util.SparseArray;

import com.zaltanix.ship.annotation.InterfaceParam;

import java.lang.reflect.Field;

/**
 * @Title: InterfaceMessageUtil
 * @Description: 解析数据模型
 */
public class InterfaceMessageUtil {

    private static final String TAG = "InterfaceMessageUtil";

    public static String getMessage(Object model) {
        String message = "";
        SparseArray<String> mapValues = new SparseArray<>();
        try {
            Class<?> cls = model.getClass();
            int maxOrder = 0;
            // Inherited fields are included. If a subclass and a superclass use the same order,
            // the superclass value is read later and replaces the subclass value.
            while (cls != Object.class) {
                Field[] fields = cls.getDeclaredFields();
                for (Field field : fields) {
                    //获取field上的注解
                    InterfaceParam column = field.getAnnotation(InterfaceParam.class);
                    //取得注解描述
                    if (column != null) {
                        //设置可以访问private字段值
                        field.setAccessible(true);
                        //字段顺序
                        int order = column.order();
                        //获取该类型的属性值
                        Object object = field.get(model);
                        if (object != null) {
                            mapValues.put(order, String.valueOf(object));
                        } else {
                            // A null field becomes an empty slot, so the pipe count stays the
                            // same.
                            mapValues.put(order, "");
                        }
                        //恢复字段访问权限
                        field.setAccessible(false);
                        // maxOrder starts at 0, so fields with a negative order are stored but
                        // never written out.
                        if (order > maxOrder) {
                            maxOrder = order;
                        }
                    }
                }
                cls = cls.getSuperclass();
            }

            if (mapValues.size() > 0) {
                StringBuilder builder = new StringBuilder();
                // Missing orders are written as empty strings. For example, values "a" at order 0
                // and "c" at order 2 give "a||c".
                for (int i = 0; i <= maxOrder; i++) {
                    builder.append(mapValues.get(i, ""));
                    if (i < maxOrder) {
                        builder.append("|");
                    }
                }
                message = builder.toString();
                Log.i(TAG, "getMessage: " + message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns "" when no field is annotated or when any exception occurs, including a null
        // model.
        return message;
    }

}
