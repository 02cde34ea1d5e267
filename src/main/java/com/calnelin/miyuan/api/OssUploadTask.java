/*
 * Uploads a local file to an OSS bucket under a given object key and reports the key back on
 * success. uploadToOss needs the application's shared ossClient. It attaches a progress callback
 * and starts an asynchronous put whose completion callbacks forward to this task's onSuccess or
 * onFailure.
 */
package com.calnelin.miyuan.api;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.api.request.ResultCallback;

public class OssUploadTask extends ResultCallback<String> {

    public void uploadToOss(String bucket, final String objectKey, String filePath) {

        try {

            if (MyApplication.getInstance().ossClient != null) {

                PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, objectKey, filePath);

                putObjectRequest.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                    @Override
                    public void onProgress(final PutObjectRequest request, final long currentSize, final long totalSize) {

                    }
                });

                MyApplication.getInstance().ossClient.asyncPutObject(putObjectRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        // The key is read back from the request, so it equals the objectKey passed
                        // to uploadToOss. The qualifier is needed because this callback has its
                        // own two-argument onSuccess.
                        OssUploadTask.this.onSuccess(request.getObjectKey());
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        // 请求异常。

                        if (clientExcepion != null) {
                            // 本地异常如网络异常等。
                            clientExcepion.printStackTrace();
                        }

                        // Client and service errors both end here with an empty message, so a
                        // listener cannot tell the cause from the text. The qualifier again avoids
                        // the callback's own onFailure.
                        OssUploadTask.this.onFailure("");
                    }
                });

            } else {
                // A missing client is reported the same way as a failed upload, with an empty
                // message, and no request is made.
                onFailure("");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
