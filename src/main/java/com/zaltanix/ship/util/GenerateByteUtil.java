/*
 * Serialises an object into one message byte array by reflection. Fields marked @GenerateByte on
 * the class and its superclasses are gathered, sorted by order and written one after another. Each
 * value's type decides its encoding, and size gives the width of numbers and of fixed byte arrays.
 */
package com.zaltanix.ship.util;

import com.zaltanix.ship.annotation.GenerateByte;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 按@GenerateByte的order（含父类字段）依次生成报文字节
 */
public class GenerateByteUtil {

    public static byte[] getBytes(Object object) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> clz = object.getClass(); clz != Object.class; clz = clz.getSuperclass()) {
            for (Field field : clz.getDeclaredFields()) {
                if (field.getAnnotation(GenerateByte.class) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        // The sort is stable, so fields with equal orders keep collection order, which puts
        // subclass fields before superclass ones.
        Collections.sort(fields, (a, b) -> a.getAnnotation(GenerateByte.class).order() - b.getAnnotation(GenerateByte.class).order());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Field field : fields) {
                int size = field.getAnnotation(GenerateByte.class).size();
                Object value = field.get(object);
                byte[] bytes;
                if (value == null) {
                    // A null field writes nothing, not size zeros, so every later field moves
                    // forward.
                    continue;
                } else if (value instanceof Byte) {
                    bytes = new byte[]{(Byte) value};
                } else if (value instanceof Number) {
                    long v = ((Number) value).longValue();
                    bytes = new byte[size];
                    // Writes big-endian into size bytes and drops the higher bytes: 0x1234 with
                    // size 3 gives 00 12 34, and with size 1 gives 34.
                    for (int i = size - 1; i >= 0; i--, v >>= 8) {
                        bytes[i] = (byte) v;
                    }
                } else if (value instanceof String) {
                    bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
                } else {
                    bytes = (byte[]) value;
                    // Arrays are padded with zeros or cut to size only when size exceeds 1;
                    // Strings ignore size altogether.
                    if (size > 1) {
                        bytes = Arrays.copyOf(bytes, size);
                    }
                }
                out.write(bytes, 0, bytes.length);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
