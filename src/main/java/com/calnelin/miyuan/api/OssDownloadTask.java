/*
 * Downloads one object from OSS storage into the local file named by an IMessage and reports back
 * with that same message. downloadFile checks the application's shared ossClient and starts an
 * asynchronous get. On completion the object content is streamed in 2048-byte chunks to
 * message.localPath before onSuccess is called. The message is the only state the call shares with
 * its callbacks, and its localPath is read inside them, so it has to stay valid until one of them
 * runs.
 */
package com.calnelin.miyuan.api;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.preference.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class OssDownloadTask extends ResultCallback<IMessage> {

    public void downloadFile(String bucket, String objectKey, final IMessage message) {

        try {

            // The client is checked on each call. If it has not been set up, no request is made
            // and onError fires at once on the calling thread.
            if (MyApplication.getInstance().ossClient != null) {

                GetObjectRequest getObjectRequest = new GetObjectRequest(bucket, objectKey);

                MyApplication.getInstance().ossClient.asyncGetObject(getObjectRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest request, GetObjectResult result) {

                        InputStream inputStream = result.getObjectContent();

                        // For example, a 5000-byte object could be read as 2048, 2048 and 904
                        // bytes. A read may return fewer bytes than the buffer holds, which is why
                        // len, not buffer.length, bounds each append.
                        byte[] buffer = new byte[2048];
                        int len;
                        try {
                            // append each chunk to the message's local file
                            while ((len = inputStream.read(buffer)) != -1) {
                                Log.d("asyncGetObjectSample", "read length: " + len);
                                FileUtils.appendBytes(buffer, message.localPath, len);
                            }
                            Log.d("asyncGetObjectSample", "download success.");
                            // The qualifier is needed because an unqualified onSuccess would
                            // resolve to this callback's own two-argument onSuccess and would not
                            // compile with one argument.
                            OssDownloadTask.this.onSuccess(message);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A partial file would be shown in place of the remote one.
                            new File(message.localPath).delete();
                            // The unqualified onError resolves to the enclosing task, since the
                            // callback class declares no method of that name.
                            onError(message);
                        } finally {
                            // Closes the stream on both the success path and the IOException path.
                            // An error while closing is ignored because the outcome has already
                            // been reported.
                            try {
                                inputStream.close();
                            } catch (IOException ignored) {
                            }
                        }

                    }

                    @Override
                    public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        // 请求异常。
                        if (clientExcepion != null) {
                            // 本地异常，如网络异常等。
                            clientExcepion.printStackTrace();
                        }
                        // The service exception fields go only to the log, and none of them reach
                        // the listener.
                        if (serviceException != null) {
                            // 服务异常。
                            Log.e("ErrorCode", serviceException.getErrorCode());
                            Log.e("RequestId", serviceException.getRequestId());
                            Log.e("HostId", serviceException.getHostId());
                            Log.e("RawMessage", serviceException.getRawMessage());
                        }

                        // Every failure of the task is reported through onError with the message,
                        // not through onFailure, so listeners must handle that path.
                        onError(message);

                    }
                });

            } else {

                Log.d("test", "------------oss null----------------------------");
                onError(message);
            }

        } catch (Exception e) {
            // An exception thrown while the request is built or started is reported through
            // onError as well, with the same message.
            e.printStackTrace();
            onError(message);
        }

    }

}
