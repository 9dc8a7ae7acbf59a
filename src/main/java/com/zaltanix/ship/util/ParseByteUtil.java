/*
 * Builds an object of a given class from a byte message by reflection, filling each field marked
 * with @ParseByte from the byte range its annotation gives. Fields are visited from the given
 * class up through each superclass to Object. Values are converted by field type: a single byte,
 * an int or long through ByteUtil, boxed or raw byte arrays, or UTF-8 strings. Fields whose range
 * does not fit the message, or whose type is none of these, keep their default values.
 */
package com.zaltanix.ship.util;

import com.zaltanix.ship.annotation.ParseByte;

import java.lang.reflect.Field;

public class ParseByteUtil {

    private static final String TAG = "ParseByteUtil";

    public static <T> T getObject(byte[] bytes, Class<T> clz){

        T object = null;
        int start;
        int length;
        try {
            // Requires an accessible no-argument constructor; if creation fails, the exception is
            // printed and null is returned. Any later exception returns the partly filled object.
            object = clz.newInstance();
            // 循环遍历父类的成员变量
            while (clz != Object.class) {
                // 获取当前类声明的字段
                Field[] declaredFields = clz.getDeclaredFields();
                for (Field field : declaredFields) {
                    // 获取注解中的长度
                    ParseByte parse = field.getAnnotation(ParseByte.class);
                    if (parse != null) {
                        start = parse.start();
                        length = parse.length();
                        //如果长度小于0则默认就是从报文结束位置向前length个字节到start是当前字段的字节
                        if (length <= 0){
                            // 参数length为负数的情况
                            length = bytes.length + length - start;
                        }
                        // Skips ranges past the end and ranges of zero or negative length; the
                        // second test, start >= start + length, catches the latter.
                        if (start + length > bytes.length || start >= (start + length)) {
                            continue;
                        }
                        field.setAccessible(true);
                        //获取class对象Type
                        Class<?> type = field.getType();
                        // 私有属性访问权限
                        field.setAccessible(true);
                        field.setAccessible(true);
                        // 判断为指定的类型
                        //byte[] Long int String

                        if (type == Byte.class || type == byte.class) {
                            // A byte field takes only bytes[start], whatever the length.
                            field.set(object, bytes[start]);
                        } else {
                            byte[] fieldBytes = new byte[length];
                            // Copies bytes start to start+length-1 into fieldBytes in the same
                            // order, filling from the last index down.
                            for (int i = length; i > 0; i--) {
                                fieldBytes[i - 1] = bytes[start + i - 1];
                            }
                            if (type == Integer.class || type == int.class) {
                                field.set(object, ByteUtil.getInt(fieldBytes));
                            } else if (type == Long.class || type == long.class) {
                                field.set(object, ByteUtil.getLong(fieldBytes));
                            } else if (type == Byte[].class) {
                                // Needs element-by-element boxing because a byte[] cannot be
                                // assigned to a Byte[] field.
                                Byte[] boxedBytes = new Byte[length];
                                for (int i = 0; i < length; i++) {
                                    boxedBytes[i] = fieldBytes[i];
                                }
                                field.set(object, boxedBytes);
                            } else if (type == byte[].class) {
                                field.set(object, fieldBytes);
                            } else if (type == String.class) {
                                field.set(object, new String(fieldBytes, "UTF-8"));
                            }
                        }
                        // 私有属性访问权限
                        field.setAccessible(true);
                    }
                }
                // Moves to the superclass, so inherited annotated fields are filled after the
                // subclass's own fields.
                clz = (Class<T>) clz.getSuperclass();// 得到父类,然后赋给自己
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return object;
    }

}
