/*
 * Posts token and role to the notice URL through the shared Volley queue and reports the outcome
 * through Readay. A parsed response with at least one data entry gives true; anything else,
 * including a network error, gives false. The parsed bean is kept in a static field, so the error
 * callback passes the bean from the most recent response, or null if none has arrived yet.
 */
package cn.lanvevia.org.fragment;

import cn.lanvevia.org.bean.NoticeBean;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.L;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 加载公告信息
 */
public class LoadNotice {
    private static NoticeBean mNoticeBean;
    public static void getNoticeMessage(final int role, final Readay mReaday){
        RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;

        StringRequest stringRequest = new StringRequest( Request.Method.POST,
                CompressUrl.getNoticeUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                L.d("response----------" + response);
                Gson gson = new Gson();
                mNoticeBean = gson.fromJson(response, NoticeBean.class);
                // an error object may carry a null data list, an empty body parses to null
                if (mNoticeBean != null && mNoticeBean.data != null && mNoticeBean.data.size() > 0) {
                    mReaday.isReaday(true,mNoticeBean);
                }else{
                    mReaday.isReaday(false,mNoticeBean);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mReaday.isReaday(false,mNoticeBean);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", CompressUrl.getToken());
                // The role is sent as its decimal string, so 2 becomes "2".
                params.put("role", role + "");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }
    /**
     * Callback for getNoticeMessage: isReady is true only when the bean holds data, and the bean
     * may be null in the false case.
     */
    public interface Readay {
        void isReaday(boolean isReady,NoticeBean noticeBean);
    }
}
