/*
 * Converts objects to JSON strings, and JSON text, streams or files back to objects, using Gson.
 * Every call builds a new Gson instance, so no configuration is shared between calls. The toJson
 * overloads differ in whether only @Expose fields are written, whether HTML characters are
 * escaped, and how Date fields are rendered. The getObject overloads chain from File to
 * InputStream. The String and File forms turn any failure into a printed stack trace and a null
 * result.
 */
package com.zaltanix.ship.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;

public class GsonUtil {

    /**
     * 返回JSON对象的字符串
     */
    public static String toJson(Object object){
        Gson gson = new Gson();
        String json = gson.toJson(object);
        return json;
    }

    public static String toJson(Object object, boolean exposeOnly){
        Gson gson;
        if(exposeOnly == true) {
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();
        } else {
            gson = new Gson();
        }
        String json = gson.toJson(object);
        return json;
    }

    /**
     * Unlike the two-argument form, both branches here disable HTML escaping. dateAsTimestamp
     * takes priority over dateFormat. Otherwise a non-empty pattern is applied, and a null or
     * empty one leaves Gson's default date text.
     */
    public static String toJson(Object object, boolean exposeOnly, boolean dateAsTimestamp, String dateFormat)
    {
        GsonBuilder gsonBuilder;
        if(exposeOnly == true) {
            gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping();
        } else {
            gsonBuilder = new GsonBuilder().disableHtmlEscaping();
        }

        //返回Timestamp（即默认的long格式）
        if(dateAsTimestamp == true)
        {
            // Dates are written by DateSerializer as plain millisecond numbers, so a Date 1500 ms
            // past the epoch becomes 1500.
            gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer()).setDateFormat(DateFormat.LONG);
            gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer()).setDateFormat(DateFormat.LONG);
        }
        else
        {
            if (dateFormat != null && dateFormat.length()>0)
            {
                //按指定的格式输出时间
                gsonBuilder.setDateFormat(dateFormat);
            }

        }
        Gson gson = gsonBuilder.create();
        String json = gson.toJson(object);
        return json;
    }
    /**
     * 处理Date类型，输出为毫秒时间戳
     */
    private static class DateSerializer implements JsonSerializer<Date> {
        @Override
        public JsonElement serialize(Date t, Type type,
                                     JsonSerializationContext jsc) {
            return new JsonPrimitive(t.getTime());
        }
    }

    private static class DateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeofT,
                                JsonDeserializationContext context) throws JsonParseException {
            // Expects the element to be a JSON number holding epoch milliseconds; other element
            // kinds make getAsJsonPrimitive or getAsLong throw.
            return new Date(json.getAsJsonPrimitive().getAsLong());
        }
    }

    /**
     * Any parse or type error is printed and turned into null, so callers cannot tell bad JSON
     * from a JSON null.
     */
    public static <T> T getObject(String json, Class<T> clazz){
        try{
            return new Gson().fromJson(json, clazz);
        } catch ( Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Decodes the stream as UTF-8 and leaves it open for the caller to close. Only the encoding
     * exception is caught here, so malformed JSON reaches the caller as a Gson exception.
     */
    public static<T> T getObject(InputStream inputStream, Class<T> clazz) {
        Gson gson = new Gson();
        T t = null;
        try {
            t = gson.fromJson(new JsonReader(new InputStreamReader(inputStream, "utf-8")), clazz);
            return t;
        } catch (UnsupportedEncodingException e) {
        }
        return t;
    }

    /**
     * 将文件转成对象
     * @param file 文件
     * @param clazz 对象的Class
     * @param <T>  对象的Class
     * @return clazz对应的对象
     */
    public static<T> T getObject(File file, Class<T> clazz){
        // try-with-resources closes the file after parsing. A missing file, or a parse error
        // thrown by the stream overload, is caught here and yields null.
        try (FileInputStream in = new FileInputStream(file)) {
            return getObject(in,clazz);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
