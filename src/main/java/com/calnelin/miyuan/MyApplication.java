/*
 * Sets up app-wide services at startup. It stores itself as a static instance and hands itself to
 * AppConfig. It installs Fresco and Universal Image Loader with downloaders that pass each network
 * URL through rewriteUrl, and Volley requests take the same route through a queue built on first
 * use. An STS token is fetched at startup, and only that fetch's success callback builds the OSS
 * client. rewriteUrl reads the static serverAddress, so it relies on onCreate having set it.
 */
package com.calnelin.miyuan;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.HttpUrlConnectionNetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.calnelin.miyuan.api.StsTokenApi;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.StsToken;
import com.calnelin.miyuan.network.OssConfig;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the request queue, the image loader and the OSS client, and sets up AppConfig before any
 * activity runs.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    /**
     * Hosts the app calls, for data and images (Volley, Universal Image Loader, Fresco); each is
     * sent to the server that R.string.server_address names.
     */
    private static final String[] SERVER_HOSTS = {"https://www.api.appservice.example",
            "https://www.api.backend.example", "https://www.api.dating.example",
            "https://api.app-server.example", "http://restapi.amap.com", "http://www.oss.example",
            "http://img.example", "http://static.example"};

    /**
     * Read from resources in onCreate and used by rewriteUrl as the replacement prefix; null until
     * then.
     */
    private static String serverAddress;
    /**
     * Built on the first getRequestQueue call and reused afterwards.
     */
    private RequestQueue requestQueue;
    public ImageLoader imageLoader;
    /**
     * Stays null until the STS token fetch reports a non-null token, so callers must allow for a
     * null client.
     */
    public OSS ossClient;

    /**
     * Returns null until onCreate has run and stored the instance.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Set before the image pipelines are configured, because their fetchers call rewriteUrl,
        // which prefixes URLs with this value.
        serverAddress = getString(R.string.server_address);
        // The context is handed to AppConfig ahead of its server-config and user-restore calls.
        AppConfig.setContext(this);
        AppConfig.initServerConfig();
        AppConfig.restoreUser();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setNetworkFetcher(new HttpUrlConnectionNetworkFetcher() {
                    @Override
                    public FetchState createFetchState(Consumer<EncodedImage> consumer,
                                                       ProducerContext context) {
                        return new FetchState(consumer, context) {
                            @Override
                            public Uri getUri() {
                                // Only the URI the fetcher opens is rewritten; the image request
                                // keeps the URL the caller gave.
                                return Uri.parse(rewriteUrl(super.getUri().toString()));
                            }
                        };
                    }
                }).build());

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new BaseImageDownloader(this) {
                    @Override
                    protected InputStream getStreamFromNetwork(String imageUri, Object extra)
                            throws IOException {
                        // Only network downloads are rewritten; other URI schemes go through
                        // BaseImageDownloader's own handling.
                        return super.getStreamFromNetwork(rewriteUrl(imageUri), extra);
                    }
                }).build());

        new StsTokenApi() {
            @Override
            public void onSuccess(StsToken token) {
                if (token != null) {
                    AppConfig.setStsToken(token);
                    // The rewritten endpoint is an IP address: OSS then asks for <server>//<key>
                    // and names the bucket's host in the Host header, which it must be given.
                    ClientConfiguration conf = new ClientConfiguration();
                    conf.setIpWithHeader(OssConfig.bucketName + "." + OssConfig.endpoint);
                    ossClient = new OSSClient(MyApplication.this,
                            rewriteUrl("http://" + OssConfig.endpoint),
                            new OSSStsTokenCredentialProvider(token.accessKeyId,
                                    token.accessKeySecret, token.securityToken), conf);
                }
            }
        }.fetchStsToken();
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // HurlStack passes each request's URL through this rewriter before it opens the
            // connection.
            requestQueue = Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return MyApplication.rewriteUrl(originalUrl);
                }
            }));
        }
        return requestQueue;
    }

    /**
     * Points a URL on one of the app's servers, or on the OSS endpoint, at R.string.server_address,
     * keeping its path and query.
     */
    public static String rewriteUrl(String url) {
        // Hosts are tried in array order, and the first prefix match wins.
        for (String host : SERVER_HOSTS) {
            if (url.startsWith(host + "/")) {
                return serverAddress + url.substring(host.length());
            }
        }
        if (url.equals("http://" + OssConfig.endpoint)) {
            return serverAddress;
        }
        // Any URL on a host that is not listed is returned unchanged.
        return url;
    }
}
