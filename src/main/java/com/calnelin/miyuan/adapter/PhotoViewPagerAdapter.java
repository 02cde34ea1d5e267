/*
 * Shows a swipeable full-screen gallery of image URLs. Each page first checks Fresco's disk cache
 * for its URL and, on a hit, loads the cached file instead through Universal Image Loader. The
 * progress bar is hidden once the bitmap arrives, and tapping the photo closes the hosting
 * activity.
 */
package com.calnelin.miyuan.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.material.widget.CircularProgress;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewPagerAdapter extends PagerAdapter {

	private List<String> imageUrls;
	private Activity activity;

	public PhotoViewPagerAdapter(Activity activity, List<String> imageUrls) {
		this.imageUrls = imageUrls;
		this.activity = activity;
	}

	/**
	 * Returns the cached file only when the cache entry is file-backed. An empty URL, a cache miss
	 * or any exception returns null, and the caller then uses the original URL.
	 */
	private File getCachedFile(String url) {
		try {
			if (TextUtils.isEmpty(url))
				return null;
			ImageRequest request = ImageRequest.fromUri(url);
			// Uses the same encoded cache key that Fresco computes for this request, so entries
			// written by Fresco are found.
			CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(request, activity);
			BinaryResource resource = Fresco.getImagePipelineFactory().getMainFileCache().getResource(cacheKey);
			if (resource instanceof FileBinaryResource) {
				return ((FileBinaryResource) resource).getFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {
		@Override
		public void onPhotoTap(View view, float x, float y) {
			activity.finish();
		}
	}

	public View createPageView(final ViewGroup container, final int position) {
		View v = LayoutInflater.from(container.getContext()).inflate(R.layout.item_photo_view,
				container, false);

		String url = imageUrls.get(position);

		final PhotoView mImageView = (PhotoView) v.findViewById(R.id.iv_photo);
		final CircularProgress mProgressBar = (CircularProgress) v.findViewById(R.id.progress_bar);

		File localFile = getCachedFile(url);
		if (localFile != null) {
			url = "file://" + localFile.getPath();
		}

		MyApplication.getInstance().imageLoader.displayImage(url, mImageView, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String s, View view) {

			}

			@Override
			public void onLoadingComplete(String s, View view, Bitmap bitmap) {
				// Only success hides the progress bar. Nothing changes on failure or cancel.
				mProgressBar.setVisibility(View.GONE);
				mImageView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

			}

			@Override
			public void onLoadingCancelled(String s, View view) {

			}
		});

		// Any tap on the photo finishes the activity, which closes the gallery.
		mImageView.setOnPhotoTapListener(new PhotoTapListener());

		// Added here because instantiateItem must attach the page itself. destroyItem removes the
		// same view.
		container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return imageUrls == null ? 0 : imageUrls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return createPageView(container, position);
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return view == o;
	}
}
