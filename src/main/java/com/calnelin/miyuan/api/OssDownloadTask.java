package com.calnelin.miyuan.api;

import android.util.Log;

import com.a.a.a.a.a.a_2;
import com.a.a.a.a.d.e;
import com.a.a.a.a.d.f;
import com.a.a.a.a.e_2;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.preference.FileUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads an object into message.localPath and hands the same message back when done.
 */
public class OssDownloadTask extends ResultCallback<IMessage> {

    public void downloadFile(String bucket, String objectKey, final IMessage message) {

        try {

            if (MyApplication.getInstance().ossClient != null) {

                e getObjectRequest = new e(bucket, objectKey);

                MyApplication.getInstance().ossClient.a(getObjectRequest, new a_2<e, f>() {
                    @Override
                    public void a(e request, f result) {

                        InputStream inputStream = result.a();

                        // A read may fill fewer than 2048 bytes, so only the first len bytes are
                        // written each pass. A 5000-byte object arrives as 2048, 2048 and 904.
                        byte[] buffer = new byte[2048];
                        int len;
                        try {
                            // append each chunk to the message's local file
                            while ((len = inputStream.read(buffer)) != -1) {
                                Log.d("asyncGetObjectSample", "read length: " + len);
                                FileUtils.appendBytes(buffer, message.localPath, len);
                            }
                            Log.d("asyncGetObjectSample", "download success.");
                            // Success is reported only after read returns -1, once the whole
                            // stream has been written.
                            onSuccess(message);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void a(e request, com.a.a.a.a.b_2 clientExcepion, e_2 serviceException) {
                        // 请求异常。
                        if (clientExcepion != null) {
                            // 本地异常，如网络异常等。
                            clientExcepion.printStackTrace();
                        }
                        if (serviceException != null) {
                            // 服务异常。
                            Log.e("ErrorCode", serviceException.b());
                            Log.e("RequestId", serviceException.c());
                            Log.e("HostId", serviceException.d());
                            Log.e("RawMessage", serviceException.e());
                        }

                        // Failures are reported through onUpdate with the message, not through
                        // onFailure, so listeners must handle that path.
                        onUpdate(message);

                    }
                });

            } else {

                Log.d("test", "------------oss null----------------------------");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
