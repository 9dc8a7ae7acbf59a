/*
 * Uploads a local file to one OSS bucket through the Alibaba Cloud Android SDK and reports the
 * outcome to optional listeners. The constructor only stores the context, key pair, endpoint and
 * bucket. initOSSClient then builds the client from them, and it must run before beginupload,
 * which calls the client directly. beginupload sends one asynchronous put, forwarding SDK progress
 * as a percentage and the end result as a boolean. Both listener fields are read only when the SDK
 * calls back, so whichever listener is set at that moment gets the event.
 */
package com.zaltanix.ship.service;

import android.content.Context;
import android.net.Uri;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

/**
 * 阿里云OSS上传
 */
public class OssService {
    private Context context;
    private String accessKeyId;
    private String accessKeySecret;
    private String endpoint;
    private String bucket;
    private OSS oss;
    private UploadListener uploadListener;
    private ProgressCallback progressCallback;

    public interface UploadListener {
        void onResult(boolean isSuccess);
    }

    public interface ProgressCallback {
        /**
         * @param progress 0~100
         */
        void onProgress(double progress);
    }

    public OssService(Context context, String accessKeyId, String accessKeySecret, String endpoint, String bucket) {
        this.context = context;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.endpoint = endpoint;
        this.bucket = bucket;
    }

    public void initOSSClient() {
        // The header value is the bucket, a dot and the endpoint's host: bucket photos with
        // endpoint host oss-host gives photos.oss-host.
        ClientConfiguration conf = new ClientConfiguration();
        // An endpoint given as an IP address (the server_host setting) names the bucket in the Host header.
        conf.setIpWithHeader(bucket + "." + Uri.parse(endpoint).getHost());
        oss = new OSSClient(context, endpoint, new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret), conf);
    }

    /**
     * 异步上传，监听可在调用后设置
     */
    public void beginupload(Context context, String objectKey, String localFilePath) {
        // The object is read from localFilePath and stored under objectKey in the bucket given to
        // the constructor.
        PutObjectRequest request = new PutObjectRequest(bucket, objectKey, localFilePath);
        request.setProgressCallback((req, currentSize, totalSize) -> {
            if (progressCallback != null) {
                // Bytes sent over total bytes, scaled to 0–100: 512 of 2048 gives 25.0.
                progressCallback.onProgress(currentSize * 100.0 / totalSize);
            }
        });
        oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                if (uploadListener != null) {
                    uploadListener.onResult(true);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Client-side and service-side errors both end here and are reported alike as
                // false.
                if (uploadListener != null) {
                    uploadListener.onResult(false);
                }
            }
        });
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }
}
