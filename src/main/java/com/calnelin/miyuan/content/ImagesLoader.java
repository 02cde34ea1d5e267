/*
 * Loads the file paths of all external images from MediaStore on a background thread and hands the
 * list to the loader's client. loadInBackground runs queryImages, and setData caches the result,
 * delivers it while started and clears the list it replaces. Cancelled results and the cache on
 * reset are cleared rather than kept.
 */
package com.calnelin.miyuan.content;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import com.calnelin.miyuan.im.model.ImageBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImagesLoader extends AsyncTaskLoader {
    private List<ImageBean> data = null;

    public ImagesLoader(Context context) {
        super(context);
    }

    public List<ImageBean> queryImages() {
        List<ImageBean> imageBeans = new ArrayList<>();
        // Each row's DATA column becomes an ImageBean with false as its second argument. No rows,
        // or a null cursor, gives an empty list.
        Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID }, null, null, MediaStore.Images.Media._ID);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                imageBeans.add(new ImageBean(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)), false));
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        // The query sorts by _ID ascending, so reversing puts the highest _ID first.
        Collections.reverse(imageBeans);

        return imageBeans;
    }

    @Override
    public void deliverResult(Object data) {
        setData((List<ImageBean>) data);
    }

    /**
     * When the loader is reset, the incoming list is emptied and not stored. Clearing a replaced
     * list also empties it for any consumer still holding it, so clients must copy what they keep.
     */
    public void setData(List<ImageBean> data) {
        if (isReset()) {
            if (data != null) {
                data.clear();
            }

            return;
        }

        List<ImageBean> oldData = this.data;
        this.data = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldData != null && oldData != this.data) {
            oldData.clear();
        }
    }

    @Override
    public void onCanceled(Object data) {
        clearList((List<ImageBean>) data);
    }

    public void clearList(List<ImageBean> list) {
        if (list != null) {
            list.clear();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (this.data != null) {
            clearList(this.data);
            this.data = null;
        }
    }

    @Override
    public Object loadInBackground() {
        return queryImages();
    }

    @Override
    protected void onStartLoading() {
        // An empty cached list is non-null, so it is neither redelivered nor reloaded unless
        // content has changed.
        if (data != null && data.size() > 0) {
            setData(data);
        }

        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
