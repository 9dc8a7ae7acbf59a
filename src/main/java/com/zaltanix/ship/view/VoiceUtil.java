/*
 * Wraps one Baidu SpeechSynthesizer in a lazily created singleton that reads text aloud in mixed
 * online and offline mode. The constructor first copies the two offline model files from the app
 * assets into a baiduTts folder under a cache directory. It then sets credentials, speaker and
 * model paths, authenticates, starts the engine and installs one forwarding listener. speak stores
 * the caller's listener in a shared field, and the forwarding listener logs each engine callback
 * and passes it on to whichever listener was stored last.
 */
package com.zaltanix.ship.view;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.zaltanix.ship.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 百度语音合成播放;
 */

public class VoiceUtil {

    /**
     * Set by the first getInstance call; every later call returns this same object.
     */
    private static VoiceUtil voiceUtil = null;
    //APPID,APP_KEY,APP_SECRET 3件套
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String TAG = "VoiceUtil";
    private static final String BAIDU_TTS_DIR_NAME = "baiduTts";
    private static final String TEXT_MODEL_NAME = "bd_etts_text.dat";
    private static final String SPEECH_FEMALE_MODE_NAME = "bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat";
    //实例化SpeechSynthesizer
    private SpeechSynthesizer mSpeechSynthesizer;
    /**
     * Caller's listener from the most recent speak call; while it is null, engine callbacks are
     * only logged. Because each speak replaces it, callbacks still arriving for an earlier
     * utterance reach the newer listener.
     */
    private SpeechSynthesizerListener listener = null;

    /**
     * Runs in a fixed order: the model files are copied before their paths are handed to the
     * engine, and every parameter is set before initTts.
     */
    private VoiceUtil() {
        //离线文件配置
        initFileConfig(MyApplication.getContext());
        //获取单例
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        //设置 appid
        mSpeechSynthesizer.setContext(MyApplication.getContext());
        mSpeechSynthesizer.setAppId(APP_ID);
        //设置 approiKey,secretKey
        mSpeechSynthesizer.setApiKey(APP_KEY, APP_SECRET);
        //权限验证
        mSpeechSynthesizer.auth(TtsMode.MIX);
        //设置人声音
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
        //初始化离线资源
        File baseDir = getDirFile(MyApplication.getContext());
        // Both paths point into the folder that initFileConfig fills; if a copy failed there, the
        // path still names a file that does not exist.
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, getFilePath(baseDir, TEXT_MODEL_NAME));
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, getFilePath(baseDir, SPEECH_FEMALE_MODE_NAME));
        try {
            MyApplication.getContext().getAssets().list("");
            System.out.println(123);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //设置播报模式
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE);
        // 授权结果
        if (isAuthSuccess()) {
            Log.i(TAG, "VoiceUtil:验证成功");
        } else {
            Log.i(TAG, "VoiceUtil:验证失败");
        }
        mSpeechSynthesizer.initTts(TtsMode.MIX);
        //开启播放监听器
        mSpeechSynthesizer.setSpeechSynthesizerListener(new SpeechSynthesizerListener() {
            @Override
            public void onSynthesizeStart(String s) {
                Log.i(TAG, "onSynthesizeStart: " + s);
                if (listener != null)
                    listener.onSynthesizeStart(s);
            }

            @Override
            public void onSynthesizeDataArrived(String s, byte[] bytes, int i) {
                Log.i(TAG, "onSynthesizeDataArrived: " + s);
                if (listener != null)
                    listener.onSynthesizeDataArrived(s, bytes, i);
            }

            @Override
            public void onSynthesizeFinish(String s) {
                Log.i(TAG, "onSynthesizeFinish: " + s);
                if (listener != null)
                    listener.onSynthesizeFinish(s);
            }

            @Override
            public void onSpeechStart(String s) {
                Log.i(TAG, "onSpeechStart: " + s);
                if (listener != null)
                    listener.onSpeechStart(s);
            }

            @Override
            public void onSpeechProgressChanged(String s, int i) {
                Log.i(TAG, "onSpeechProgressChanged: " + s);
                if (listener != null)
                    listener.onSpeechProgressChanged(s, i);
            }

            @Override
            public void onSpeechFinish(String s) {
                Log.i(TAG, "onSpeechFinish: " + s);
                if (listener != null)
                    listener.onSpeechFinish(s);
            }

            @Override
            public void onError(String s, SpeechError speechError) {
                Log.i(TAG, "onError: " + speechError.description);
                if (listener != null)
                    listener.onError(s, speechError);
            }
        });
    }

    /**
     * Builds the instance lazily, so the first call does the asset copy and engine setup on the
     * calling thread.
     */
    public static VoiceUtil getInstance() {
        if (voiceUtil == null)
            voiceUtil = new VoiceUtil();
        return voiceUtil;
    }

    public void stop() {
        mSpeechSynthesizer.stop();
    }

    private boolean isAuthSuccess() {
        return mSpeechSynthesizer.auth(TtsMode.MIX).isSuccess();
    }

    /**
     * The listener is swapped before msg is queued, so this utterance's callbacks reach the new
     * listener.
     */
    public void speak(String msg, SpeechSynthesizerListener listener) {
        this.listener = listener;
        mSpeechSynthesizer.speak(msg);
    }


    /**
     * Copies when the directory or either model file is missing, so a copy that failed earlier is
     * tried again.
     */
    private void initFileConfig(Context context) {
        File baseDir = getDirFile(context);
        // getCacheFile returns a non-null File whenever it returns, so in practice the three
        // existence checks decide; when any one is missing, both model files are copied again, and
        // mkdir just returns false if the folder already exists.
        if (baseDir != null && (!baseDir.exists() || !new File(getFilePath(baseDir, SPEECH_FEMALE_MODE_NAME)).exists()
                || !new File(getFilePath(baseDir, TEXT_MODEL_NAME)).exists())) {
            baseDir.mkdir();

            copyFromAssertsToSDCard(context, SPEECH_FEMALE_MODE_NAME, getFilePath(baseDir, SPEECH_FEMALE_MODE_NAME));
            copyFromAssertsToSDCard(context, TEXT_MODEL_NAME, getFilePath(baseDir, TEXT_MODEL_NAME));
        }

    }


    private File getDirFile(Context context) {
        //文件路径
        File sdcardPrivateFilesDir = getCacheFile(context, BAIDU_TTS_DIR_NAME);
        return sdcardPrivateFilesDir;
    }

    /**
     * Joins the folder's absolute path and a file name with the platform separator, for example
     * <cache>/baiduTts/bd_etts_text.dat.
     */
    private String getFilePath(File baseDir, String fileName) {
        return baseDir.getAbsolutePath() + File.separator + fileName;
    }

    private static File getCacheFile(Context context, String dirName) {
        String cacheDir;
        //环境
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cacheDir = context.getExternalCacheDir().getPath();
        } else {
            cacheDir = context.getCacheDir().getPath();
        }
        return new File(cacheDir + File.separator + dirName);
    }

    /**
     * Copies in 1 KB chunks. Errors are printed and swallowed, and a failed copy removes the
     * partial file at dest.
     */
    private void copyFromAssertsToSDCard(Context context, String source, String dest) {
        FileOutputStream os = null;
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open(source);
            String path = dest;
            File file = new File(path);
            //在SD卡中复制文件
            os = new FileOutputStream(file);
            byte[] b = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read into b.
            while ((length = is.read(b)) > 0) {
                os.write(b, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new File(dest).delete();
        } finally {
            // Either stream can still be null here if opening failed, hence the null checks before
            // closing.
            try {
                if (os != null)
                    os.close();
                if (is != null)
                    is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
