package com.calnelin.miyuan.api;

import com.a.a.a.a.a.a_2;
import com.a.a.a.a.d.k;
import com.a.a.a.a.d.l;
import com.a.a.a.a.e_2;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.api.request.ResultCallback;

/**
 * Uploads a local file to a bucket under objectKey and reports through the inherited callbacks.
 */
public class OssUploadTask extends ResultCallback<String> {

    public void uploadToOss(String bucket, final String objectKey, String filePath) {

        try {

            // Without a client the failure is reported at once, before any upload starts.
            if (MyApplication.getInstance().ossClient != null) {

                k putObjectRequest = new k(bucket, objectKey, filePath);

                putObjectRequest.a(new com.a.a.a.a.a.b_2<k>() {
                    @Override
                    public void a(final k request, final long currentSize, final long totalSize) {

                    }
                });

                MyApplication.getInstance().ossClient.a(putObjectRequest, new a_2<k, l>() {
                    @Override
                    public void a(k request, l result) {
                        onSuccess(request.b());
                    }

                    @Override
                    public void a(k request, com.a.a.a.a.b_2 clientExcepion, e_2 serviceException) {
                        // 请求异常。

                        if (clientExcepion != null) {
                            // 本地异常如网络异常等。
                            clientExcepion.printStackTrace();
                        }

                        // Client and service errors both end here with an empty message, so
                        // callers cannot tell them apart.
                        onFailure("");
                    }
                });

            } else {
                onFailure("");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
