/*
 * Sends the app's social actions on art trends and users (like, repost, follow or unfollow,
 * delete, comment) as form-encoded POSTs through the shared OkHttp client, each carrying the token
 * constant and the uid read from SPUtils. Replies are parsed into DataResp by GsonCallBack on
 * completion, and results go back through ResultCallback or InnerResultCallback, while server-side
 * failures mostly surface as toasts. Like, report and delete switch off their trigger view before
 * enqueueing and switch it back on in afterAll, so a second tap cannot send a duplicate while one
 * request is pending. The three view-based follow methods delegate to the Context-based follow and
 * then update focusState and icons. afterLike updates the like count and icon locally and is
 * separate from like().
 */
package cn.lanvevia.android.comm.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.DataResp;
import cn.lanvevia.android.comm.base.YXLibConf;
import cn.lanvevia.android.comm.bean.ArtTrends;
import cn.lanvevia.android.comm.bean.ArtUserEntity;
import cn.lanvevia.android.comm.refreash.PullToRefreshBase;
import cn.lanvevia.android.comm.refreash.PullToRefreshListView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

public class ArtApiUtil {
    public static final String TAG = ArtApiUtil.class.getSimpleName();
    /**
     * Created eagerly when the class loads; the instance holds no fields of its own, so every
     * caller shares it with no setup.
     */
    private static ArtApiUtil ourInstance = new ArtApiUtil();

    public static ArtApiUtil getInstance() {
        return ourInstance;
    }

    private ArtApiUtil() {
    }

    /**
     * Collects trend ids in list order, keeping duplicates; a null or empty input returns a new
     * empty list, never null. For example, trends with ids "a" and "b" give ["a", "b"].
     */
    public List<String> addTrendsIDList(List<ArtTrends> trendsList) {
        List<String> list;
        if (trendsList == null || trendsList.size() <= 0) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>();
            for (int i = 0; i < trendsList.size(); i++) {
                list.add(trendsList.get(i).id);
            }
        }
        return list;
    }

    /**
     * Same pattern as addTrendsIDList but static and over user uids; null or empty input gives a
     * new empty list.
     */
    public static List<String> addUidHiList(List<ArtUserEntity> uidHiList) {
        List<String> list;
        if (uidHiList == null || uidHiList.size() <= 0) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>();
            for (int i = 0; i < uidHiList.size(); i++) {
                list.add(uidHiList.get(i).uid);
            }
        }
        return list;
    }


    /**
     * Posts a like or unlike for the trend; it changes neither zanState nor zanNum, which
     * afterLike does locally. The callback fires only on server success, with null data; a server
     * failure or network error shows a toast instead and never reaches the callback. Null view or
     * trend returns without any request.
     */
    public void like(final TextView textView, final ArtTrends artTrends, final ResultCallback callback) {
        if (artTrends == null || textView == null) {
            if (YXLibConf.DEBUG) {
                Log.d(TAG, "artTrends == null || textView == null");
                Log.d(TAG, "like() called with: " + "textView = [" + textView + "], artTrends = [" + artTrends + "], callback = [" + callback + "]");
            }
            return;
        }
        final Context mContext = textView.getContext();
        // Disabled until afterAll re-enables it, so repeated taps can't queue parallel like
        // requests.
        textView.setEnabled(false);
        String uid = SPUtils.getUid(mContext);
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("token", Constants.TOKEN)
                .add("uid", uid)
                .add("trendsId", artTrends.id);
        // A zanState of "0" sends actionType "1"; any other value, null included, sends "2".
        if ("0".equals(artTrends.zanState)) {
            builder.add("actionType", "1");
        } else {
            builder.add("actionType", "2");
        }
        RequestBody requestBody = builder.build();
        final Request request = new Request.Builder().url(Constants.URL_SNS_TRENDS_ADDZAN).post(requestBody).build();
        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<Object>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<Object> dataResp) {
                if (dataResp.success()) {
                    if (callback != null) {
                        callback.notify(dataResp.success(), null);
                    }
                } else {
                    Toast.makeText(mContext, dataResp.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int i, Request request, Exception e) {
                Toast.makeText(mContext, "网络异常，请重新点赞", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void afterAll(boolean success) {
                textView.setEnabled(true);
            }
        });
    }

    /**
     * Toggles the trend's like state and count locally and redraws the view's left icon. zanNum
     * must parse as an int or parseInt throws. Example: zanNum "5", zanState "0" gives state "1",
     * text "6", zanNum "6"; zanNum "1", state "1" gives 0, so the view shows the fixed label
     * rather than "0" and zanNum becomes "0".
     */
    public static void afterLike(TextView tv, ArtTrends trends) {
        Drawable[] drawables = tv.getCompoundDrawables();
        int number = Integer.parseInt(trends.zanNum);
        int favour_foucs;
        if ("0".equals(trends.zanState)) {
            trends.zanState = "1";
            favour_foucs = R.drawable.art_favour_foucs;
            tv.setText(String.valueOf(++number));
        } else {

            trends.zanState = "0";
            favour_foucs = R.drawable.art_favour_nofoucs;
            if (--number <= 0) {
                tv.setText("赞");
            } else {
                tv.setText(String.valueOf(number));
            }
        }
        trends.zanNum = "" + number;
        drawables[0].getBounds();
        Context context = tv.getContext();
        // Context.getDrawable(int) exists only from API 21, so older devices go through
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            drawables[0] = context.getDrawable(favour_foucs);
        else
            drawables[0] = context.getResources().getDrawable(favour_foucs);
        // setCompoundDrawables uses each drawable's bounds as given, and a freshly loaded drawable
        // has empty bounds, so without this the icon would not show. Only the left slot is
        // replaced; the other three are passed back unchanged.
        drawables[0].setBounds(0, 0, drawables[0].getMinimumWidth(), drawables[0].getMinimumHeight());
        tv.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * Reposts the trend with the typed text (trends): backId is the trend's id, and addr comes from
     * the current location.
     * getLocation must return a location with an address, or this throws before any request is
     * sent.
     */
    public void report(final TextView textView, final ArtTrends artTrends, final String trends, final ResultCallback callback) {
        // Null view or trend returns silently; the view stays unclickable from here until afterAll
        // runs.
        if (textView == null || artTrends == null) {
            if (YXLibConf.DEBUG) {
                Log.d(TAG, "textView == null || artTrends == null");
                Log.d(TAG, "report() called with: " + "textView = [" + textView + "], artTrends = [" + artTrends + "], callback = [" + callback + "]");
            }
            return;
        }
        textView.setClickable(false);
        final Context mContext = textView.getContext();
        String uid = SPUtils.getUid(mContext);
        String address = Location.getInstance().getLocation().getAddress().address;
        RequestBody requestBody = new FormEncodingBuilder().
                add("token", Constants.TOKEN)
                .add("uid", uid)
                .add("backId", artTrends.id)
                .add("trends", trends)
                .add("addr", address)
                .build();
        Request request = new Request.Builder().url(Constants.URL_SNS_TRENDS_ADD).post(requestBody).build();
        // On server success the callback receives the newly created trend; a server failure only
        // toasts, while a network error skips the toast and reports false with null data.
        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<ArtTrends>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<ArtTrends> artTrendsDataResp) {
                if (artTrendsDataResp.success()) {
                    if (callback != null) {
                        callback.notify(artTrendsDataResp.success(), artTrendsDataResp.data);
                    }
                } else {
                    Toast.makeText(mContext, artTrendsDataResp.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int i, Request request, Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.notify(false, null);
                }
            }

            @Override
            protected void afterAll(boolean success) {
                textView.setClickable(true);
            }
        });
    }


    /**
     * Unfollows through the Context-based follow with actionType "2". On success a focusState of
     * "2" becomes "1" and an empty one becomes "0"; any other value stays. The callback gets the
     * success flag and the entity whether or not the call worked, but it is not reached when the
     * view or entity is null.
     */
    public void unFollow(final TextView textView, final ArtUserEntity userEntity, final ResultCallback callback) {
        if (textView == null || userEntity == null) {
            if (YXLibConf.DEBUG) {
                Log.d(TAG, "unFollow: textView == null || userEntity == null");
                Log.d(TAG, "unFollow() called with: " + "textView = [" + textView + "], userEntity = [" + userEntity + "], callback = [" + callback + "]");
            }
            return;
        }

        // The application context is passed on, so the pending request's toasts and uid lookup
        // don't go through the view's Activity.
        follow(textView.getContext().getApplicationContext(), userEntity.uid, "2", new InnerResultCallback() {
            @Override
            public void notify(boolean isSuccess, Object data) {
                if (isSuccess) {
                    if ("2".equals(userEntity.focusState)) {
                        userEntity.focusState = "1";
                    } else if ("".equals(userEntity.focusState)) {
                        userEntity.focusState = "0";
                    }
                }
                if (callback != null) {
                    callback.notify(isSuccess, userEntity);
                }
            }
        });
    }

    /**
     * Always sends actionType "1". On success a focusState of "0" becomes "1" with the followed
     * icon, and any other value becomes "2" with the follow icon; on failure neither changes. The
     * callback gets the entity in both cases.
     */
    public void follow(final ImageView imageView, final ArtUserEntity userEntity, final ResultCallback callback) {
        if (imageView == null || userEntity == null) {
            if (YXLibConf.DEBUG) {
                Log.d(TAG, "imageView == null || artTrends == null");
                Log.d(TAG, "follow() called with: " + "imageView = [" + imageView + "], userEntity = [" + userEntity + "], callback = [" + callback + "]");
            }
            return;
        }

        follow(imageView.getContext().getApplicationContext(), userEntity.uid, "1", new InnerResultCallback() {
            @Override
            public void notify(boolean isSuccess, Object data) {
                if (isSuccess) {
                    if ("0".equals(userEntity.focusState)) {
                        userEntity.focusState = "1";
                        imageView.setImageResource(R.drawable.followed);
                    } else {
                        userEntity.focusState = "2";
                        imageView.setImageResource(R.drawable.follow);
                    }
                }
                if (callback != null) {
                    callback.notify(isSuccess, userEntity);
                }
            }
        });
    }


    /**
     * Same flow as the entity overload, but the target uid and the focusState that is switched
     * live on the trend itself, and the callback receives the trend.
     */
    public void follow(final ImageView imageView, final ArtTrends artTrends, final ResultCallback callback) {
        if (imageView == null || artTrends == null) {
            if (YXLibConf.DEBUG) {
                Log.d(TAG, "imageView == null || artTrends == null");
                Log.d(TAG, "follow() called with: " + "imageView = [" + imageView + "], artTrends = [" + artTrends + "], callback = [" + callback + "]");
            }
            return;
        }


        follow(imageView.getContext().getApplicationContext(), artTrends.uid, "1", new InnerResultCallback() {
            @Override
            public void notify(boolean isSuccess, Object data) {
                if (isSuccess) {
                    if ("0".equals(artTrends.focusState)) {
                        artTrends.focusState = "1";
                        imageView.setImageResource(R.drawable.followed);
                    } else {
                        artTrends.focusState = "2";
                        imageView.setImageResource(R.drawable.follow);
                    }
                }
                if (callback != null) {
                    callback.notify(isSuccess, artTrends);
                }
            }
        });
    }


    /**
     * Core follow request: focusUid is the stored user, byFocusUid the target. A null target or
     * actionType returns without calling innerCallback. Unlike the view-based methods it overrides
     * no afterAll, so nothing is re-enabled here.
     */
    public void follow(final Context context, final String byFocusUid, final String actionType, final InnerResultCallback innerCallback) {
        if (byFocusUid == null || actionType == null) {
            if (YXLibConf.DEBUG) {
                Log.d(TAG, "byFocusUid == null || actionType == null");
                Log.d(TAG, "follow() called with: " + "byFocusUid = [" + byFocusUid + "], actionType = [" + actionType + "]");
            }
            return;
        }

        // An actionType other than "1" or "2" is only logged in debug builds; the request is still
        // sent with it.
        if (!"1".equals(actionType) && !"2".equals(actionType)) {
            if (YXLibConf.DEBUG) {
                Log.d(TAG, "actionType 必须为 1或2");
            }
        }
        String uid = SPUtils.getUid(context);
        RequestBody requestBody = new FormEncodingBuilder()
                .add("token", Constants.TOKEN)
                .add("focusUid", uid)
                .add("byFocusUid", byFocusUid)
                .add("actionType", actionType)
                .build();
        Request request = new Request.Builder().url(Constants.URL_SNS_FOCUS_FOCUS).post(requestBody).build();
        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<Object>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<Object> objectDataResp) {
                if (objectDataResp.success()) {
                    // "1" gets the follow-success toast; any other actionType gets the
                    // unfollow-success toast.
                    if ("1".equals(actionType)) {
                        Toast.makeText(context, "关注成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "取消关注成功", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context, objectDataResp.msg, Toast.LENGTH_SHORT).show();
                }
                if (innerCallback != null) {
                    // Runs after the toast for both server success and failure, passing the
                    // reply's success flag and null data.
                    innerCallback.notify(objectDataResp.success(), null);
                }
            }

            @Override
            public void onError(int i, Request request, Exception e) {
                e.printStackTrace();
                if (innerCallback != null) {
                    innerCallback.notify(false, null);
                }
            }
        });
    }

    /**
     * Same shape as ResultCallback; the view-based follow methods use it to change state before
     * notifying their own ResultCallback.
     */
    public interface InnerResultCallback {
        void notify(boolean isSuccess, Object data);
    }

    /**
     * Deletes the trend stored as the view's tag, which must be an ArtTrends or null; a null tag
     * returns without a request. The callback is required here and receives the trend on success,
     * server failure and network error alike, so the caller can tell which item the result is for.
     */
    public void deleteArtTrends(final ImageView imageView, final ResultCallback callback) {
        if (imageView == null || callback == null) {
            if (YXLibConf.DEBUG) {
                Log.d(TAG, "deleteArtTrends: imageView == null || callback == null || imageView.getId() != R.id.art_delete");
                Log.d(TAG, "deleteArtTrends() called with: " + "imageView = [" + imageView + "], callback = [" + callback + "]");
            }
            return;
        }
        final ArtTrends artTrends = (ArtTrends) imageView.getTag();
        if (artTrends == null) {
            if (YXLibConf.DEBUG) {
                Log.d(TAG, "deleteArtTrends: imageView.getTag() == null");
            }
            return;
        }

        // Left unclickable until afterAll so a second tap can't send another delete for the same
        // trend.
        imageView.setClickable(false);
        final Context mContext = imageView.getContext().getApplicationContext();
        String uid = SPUtils.getUid(mContext);

        RequestBody body = new FormEncodingBuilder()
                .add("token", Constants.TOKEN)
                .add("uid", uid)
                .add("trendsId", artTrends.id)
                .build();
        Request request = new Request.Builder()
                .post(body)
                .url(Constants.URL_SNS_TRENDS_DEL)
                .build();
        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<Boolean>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<Boolean> booleanDataResp) {
                if (!booleanDataResp.success()) {
                    Toast.makeText(mContext, booleanDataResp.msg, Toast.LENGTH_SHORT).show();
                }
                if (callback != null) {
                    callback.notify(booleanDataResp.success(), artTrends);
                }
            }

            @Override
            public void onError(int i, Request request, Exception e) {
                if (callback != null) {
                    callback.notify(false, artTrends);
                }
            }

            @Override
            protected void afterAll(boolean success) {
                imageView.setClickable(true);
            }
        });
    }


    /**
     * Posts a comment on the trend with no checks on its arguments. The callback is notified only
     * on server success, with null data; server failures and network errors show a short toast
     * through T instead.
     */
    public void sendComment(final Context context, String trends_id, final String commentStr, final ResultCallback callback) {
        String uid = SPUtils.getUid(context);
        RequestBody requestBody = new FormEncodingBuilder()
                .add("token", Constants.TOKEN)
                .add("uid", uid)
                .add("trendsId", trends_id)
                .add("comment", commentStr)
                .build();
        Request request = new Request.Builder().url(Constants.URL_SNS_TRENDS_ADDCOMMENT).post(requestBody).build();

        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<String>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<String> stringDataResp) {
                if (stringDataResp.success()) {
                    callback.notify(stringDataResp.success(), null);
                } else {
                    T.showShort(context, stringDataResp.msg);
                }
            }

            @Override
            public void onError(int i, Request request, Exception e) {
                T.showShort(context, "网络错误，请重新发送");
            }

            @Override
            protected void afterAll(boolean success) {
            }
        });
    }


    /**
     * Swaps the list's adapter for a one-row adapter that shows desc in the tv view of
     * list_item_simple, then limits the list to pull-down refresh so the user can still reload
     * from the top.
     */
    public static void noEmptyRec( Context context, PullToRefreshListView listView,String desc) {
        List<String> list = new ArrayList<String>();
        list.add(desc);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_item_simple, R.id.tv, list);
        listView.setAdapter(adapter);
        listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
    }

    /**
     * The data argument depends on the caller: null for like and comment, the new trend for
     * report, and the entity or trend for follow and delete.
     */
    public interface ResultCallback {
        void notify(boolean isSuccess, Object data);
    }
}
