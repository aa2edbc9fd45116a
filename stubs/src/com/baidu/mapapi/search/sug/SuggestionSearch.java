/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.search.sug.SuggestionSearch. There is no
 * search service behind it: a request gives the places of the small fixed list below whose name
 * contains the keyword (none for an empty keyword), delivered to the listener on the main thread.
 */
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
    /** name, city, district, latitude, longitude (bd09ll) */
    private static final Object[][] PLACES = {
            {"天安门广场", "北京市", "东城区", 39.908722, 116.397499},
            {"故宫博物院", "北京市", "东城区", 39.916345, 116.397155},
            {"王府井大街", "北京市", "东城区", 39.914866, 116.410784},
            {"北京站", "北京市", "东城区", 39.902967, 116.427196},
            {"西单大悦城", "北京市", "西城区", 39.910590, 116.373218},
            {"中央音乐学院", "北京市", "西城区", 39.903457, 116.354848},
            {"中关村大街", "北京市", "海淀区", 39.983424, 116.316230},
            {"北京大学", "北京市", "海淀区", 39.992806, 116.305526},
            {"清华大学", "北京市", "海淀区", 40.003016, 116.326443},
            {"北京舞蹈学院", "北京市", "海淀区", 39.951507, 116.312824},
            {"颐和园", "北京市", "海淀区", 39.999982, 116.275475},
            {"国贸大厦", "北京市", "朝阳区", 39.908724, 116.459728},
            {"三里屯太古里", "北京市", "朝阳区", 39.933475, 116.454307},
            {"798艺术区", "北京市", "朝阳区", 39.984187, 116.495128},
            {"中央美术学院", "北京市", "朝阳区", 39.985305, 116.462682},
            {"北京南站", "北京市", "丰台区", 39.865195, 116.378618},
            {"北京西站", "北京市", "丰台区", 39.894914, 116.321812},
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;

    private SuggestionSearch() {
    }

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    /**
     * The option's city is ignored: the keyword is matched only by substring against PLACES, with
     * no network call, unlike the Baidu service, which looks places up online within that city.
     */
    public void requestSuggestion(SuggestionSearchOption option) {
        final List<SuggestionResult.SuggestionInfo> found = new ArrayList<>();
        String keyword = option.keyword;
        if (keyword != null && keyword.length() > 0) {
            for (Object[] place : PLACES) {
                if (((String) place[0]).contains(keyword)) {
                    found.add(new SuggestionResult.SuggestionInfo((String) place[0], (String) place[1],
                            (String) place[2], new LatLng((Double) place[3], (Double) place[4])));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetSuggestionResult(new SuggestionResult(found));
                }
            }
        });
    }
}
