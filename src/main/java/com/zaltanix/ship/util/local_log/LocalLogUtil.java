/*
 * Appends text to a log file in a named folder under the public Downloads directory. setWrite
 * hands off to createFolder, which creates the folder if it is missing and then calls createFile.
 * createFile writes a header of user and device details only when it first creates the file, then
 * always appends the caller's text through xxFileWriteData. Each write opens the file in append
 * mode, starts with a newline, passes the text through EmojiFilter.filterEmoji and encodes it as
 * GBK. IOExceptions are printed and never reach the caller.
 */
package com.zaltanix.ship.util.local_log;

import android.os.Build;
import android.os.Environment;

import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.EmojiFilter;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalLogUtil {
    public LocalLogUtil() {

    }

    /**
     * 写文件
     * @param logDir
     * @param logFileName
     * @param logText
     */
    public static void setWrite(String logDir ,String logFileName ,String logText){
        createFolder(logDir,logFileName,logText);
    }


    /**
     * 创建文件夹
     * @param logDir
     * @param logFileName
     * @param logText
     */
    private static void createFolder(String logDir ,String logFileName ,String logText){
        // logDir is resolved under the Downloads directory; mkdirs also creates any missing parent
        // folders, so a nested path such as "a/b" works.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)/**此处创建在/storage/emulated/0/Download/的目录下*/

				,logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        createFile(dir,logDir,logFileName,logText);
    }


    /**
     * 创建文件
     * @param dir
     * @param logDir
     * @param logFileName
     * @param logText
     */
private static void createFile(File dir ,String logDir ,String logFileName ,String logText){
        // Builds the same path that xxFileWriteData rebuilds from dir and logFileName.
        File file = new File(dir.getPath()+"/"+logFileName);
        // The header is written only when the file is new; an existing file just gets the next
        // entry appended.
        if (!file.exists()){
            try {
                file.createNewFile();
                // Header values come from SharedPreferences keys plus Build fields and the app
                // version name, one labelled line each.
                xxFileWriteData(dir,logDir,logFileName,"id: " +SharedPreferencesUtils.getString(MyApplication.getContext(),"user_id")+"\n" +
                "mmsi : " + SharedPreferencesUtils.getString(MyApplication.getContext(),"ship_mmsi")+"\n" +
                "userName: " + SharedPreferencesUtils.getString(MyApplication.getContext(),"user_name")+"\n" +
                        "phone: " +SharedPreferencesUtils.getString(MyApplication.getContext(),"user_mail")+"\n"+
                "phoneModel: " +Build.BRAND+"\n" +
                "androidVersion: "+Build.VERSION.RELEASE+"\n" +
                "softwareVersion: "+ AndroidUtil.getAppVersionName(MyApplication.getContext()));//写入id  mmsi userName phone phoneModel androidVersion softwareVersion
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs whether or not a header was written, so the caller's text always follows the header
        // in the file.
        xxFileWriteData(dir,logDir,logFileName,logText);
    }


    /**
     * 写入文件
     *
     * @param dir
     * @param logDir
     * @param logFileName
     * @param logText
     */
    private static void xxFileWriteData(File dir ,String logDir ,String logFileName ,String logText){
        File file = new File(dir.getPath()+"/"+logFileName);
        logText = EmojiFilter.filterEmoji(logText);
        // The true flag opens the file in append mode, so earlier entries are kept.
        try (FileOutputStream stream = new FileOutputStream(file/*文件名称*/,true/*true为追加输入*/)) {
            // Every write starts with a newline, so the file begins with an empty line and each
            // entry starts on its own line.
            stream.write("\n".getBytes());//换行
            // Text is stored as GBK bytes, so readers must decode the file as GBK.
            stream.write(logText.getBytes("gbk"));//写入内容
            stream.flush();//释放缓存
            stream.close();//关闭流
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
