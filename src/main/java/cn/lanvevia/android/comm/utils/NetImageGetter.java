/*
 * Loads images with Picasso, either straight into an ImageView through display or into a Target
 * that passes the bitmap to an OnNotifyBitmap listener. Each Target is kept in a static map keyed
 * by its toString until it loads or fails, keeping it strongly reachable while Picasso holds
 * targets only weakly. setRect and setTag configure later getNetImage calls: with both sizes
 * nonzero the image is resized and centre-cropped, and with the tag flag set the request is tagged
 * with the Context so it can be paused or cancelled as a group. The listener is one field shared
 * by all targets of an instance, so results go to the listener from the most recent call.
 */
package cn.lanvevia.android.comm.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;

/**
 * 通过网络路径获取图片,通过回调返回结果
 */
public class NetImageGetter {
    /**
     * Created lazily by the first getNetImage call and shared by all instances.
     */
    private static HashMap<String, Target> mTargetMap;
    private OnNotifyBitmap listener;

    private int imgHeight;
    private int imgWidth;
    private boolean isTag = false;

    /**
     * A zero width or height turns resizing off for later calls; setRect(200, 0), for example,
     * loads at full size.
     */
    public void setRect(int imgWidth, int imgHeight) {
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
    }

    /**
     * Throws for a null view; resId shows while loading and errId if loading fails.
     */
    public static void display(Context context, ImageView imgv, String url, int resId, int errId) {
        if (imgv == null)
            throw new IllegalArgumentException("argument error");
        Picasso.with(context).load(url).placeholder(resId).error(errId).into(imgv);
    }

    public void setTag(boolean isTag) {
        this.isTag = isTag;
    }

    /**
     * res_id serves as both the placeholder and the error image.
     */
    public void getNetImage(Context context, String img_url, int res_id, OnNotifyBitmap listener) {
        if (mTargetMap == null) {
            mTargetMap = new HashMap<>();
        }
        this.listener = listener;
        CancelableTarget target = new CancelableTarget(context);
        // Must precede the load; otherwise the target could be collected before Picasso calls
        // back.
        mTargetMap.put(target.toString(), target);
        if (imgHeight == 0 || imgWidth == 0) {
            if (isTag) {
                Picasso.with(context).load(img_url).tag(context).placeholder(res_id).error(res_id).into(target);
            } else {
                Picasso.with(context).load(img_url).placeholder(res_id).error(res_id).into(target);
            }
        } else {
            if (isTag) {
                Picasso.with(context).load(img_url).resize(imgWidth, imgHeight).placeholder(res_id).error(res_id).centerCrop().tag(context).into(target);
            } else {
                Picasso.with(context).load(img_url).resize(imgWidth, imgHeight).placeholder(res_id).error(res_id).centerCrop().into(target);
            }
        }
    }

    /**
     * Same flow as the other overload but with no placeholder or error image.
     */
    public void getNetImage(Context context, String img_url, OnNotifyBitmap listener) {
        if (mTargetMap == null) {
            mTargetMap = new HashMap<>();
        }
        this.listener = listener;
        CancelableTarget target = new CancelableTarget(context);
        mTargetMap.put(target.toString(), target);
        if (imgHeight == 0 || imgWidth == 0) {
            if (isTag) {
                Picasso.with(context).load(img_url).tag(context).into(target);
            } else {
                Picasso.with(context).load(img_url).into(target);
            }
        } else {
            if (isTag) {
                Picasso.with(context).load(img_url).resize(imgWidth, imgHeight).centerCrop().tag(context).into(target);
            } else {
                Picasso.with(context).load(img_url).resize(imgWidth, imgHeight).centerCrop().into(target);
            }
        }
    }

    public interface OnNotifyBitmap {
        void notifyBitmap(Bitmap bitmap);
    }


    /**
     * Inner, not static, so it reaches the instance's listener and the shared map.
     */
    class CancelableTarget implements Target {
        private Context mContext;

        public CancelableTarget(Context context) {
            mContext = context;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // Removing the map entry releases the strong reference; cancelling detaches this
            // target from any request still tied to it.
            mTargetMap.remove(toString());
            Picasso.with(mContext).cancelRequest(this);
            listener.notifyBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            mTargetMap.remove(this.toString());
            // Failure is reported as a null bitmap, so the listener must handle null.
            listener.notifyBitmap(null);
            Picasso.with(mContext).cancelRequest(this);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    }
}
