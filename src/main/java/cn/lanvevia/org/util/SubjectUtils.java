/*
 * Helpers that convert subject selections between a two-level form, where each group Subject holds
 * its children in data, and a flat list, where each child points to its group through parent. They
 * also add the no-limit and other entries, build display text and upload a selection. upload
 * flattens the two-level selection with toAddMode into parent/son name pairs and posts it as JSON.
 * list2Level and level2List convert between the two shapes, and the other helpers edit or read
 * group data lists in place.
 */
package cn.lanvevia.org.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.bean.DataResp;
import cn.lanvevia.org.bean.Subject;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXHelper;

import com.google.gson.Gson;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubjectUtils {
    /**
     * One element of the uploaded list; Gson writes the field names as the JSON keys parent_name
     * and son_name.
     */
    public static class SubjectHolder {
        public String parent_name;
        public String son_name;
    }

    /**
     * Posts the selected subjects as JSON of id, token and a flat parent/son name list; on success
     * shows a toast, otherwise shows the server message. The subject screen has closed itself
     * already (SubjectFragment.onRightButtonClicked), so nothing is popped here.
     */
    public static void upload(Fragment fragment, List<Subject> result, String url) {
        final Activity context = fragment.getActivity();
        // Indeterminate and not cancelable, so the user waits until afterAll dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(context, "正在保存...", null, true, false);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", SPUtils.getUid(context));
        params.put("token", CompressUrl.getToken());
        // Each selected child becomes one parent/son name pair, so a group with three children
        // adds three entries.
        params.put("list", toAddMode(result));
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(params));
        Request request = new Request.Builder().url(url).post(body).build();
        // enqueue sends the request off the calling thread and reports back through this callback.
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<List<SubjectHolder>>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<List<SubjectHolder>> listDataResp) {
                if (listDataResp.success()) {
                    Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, listDataResp.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int code, Request request, Exception e) {

            }

            @Override
            protected void afterAll(boolean successful) {
                // Dismisses the dialog on the success and error paths alike, since afterAll
                // receives the outcome as a flag.
                dialog.dismiss();
            }
        });

    }

    /***
     * 将二级列表转换为一个无上下级关系的列表
     */
    public static List<Subject> level2List(List<Subject> level) {
        // The result holds clones only; children of one group all get the same group clone as
        // parent.
        List<Subject> list = new ArrayList<>();
        if (level != null) {
            for (Subject group : level) {
                if (group != null && group.data != null) {
                    Subject clone = group.clone();
                    for (Subject child : group.data) {
                        if (child != null) {
                            child = child.clone();
                            child.parent = clone;
                            list.add(child);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Scans groups from last to first and removes from each group's data every entry of child that
     * the data contains, as judged by contains/equals. It then sets that child's parent to the
     * group. Null groups are only noted during the scan and are removed after it, so removal does
     * not disturb the indexes still being visited.
     */
    public static void deduplicationFromLevel(List<Subject> level, List<Subject> child) {
        if (child != null && level != null) {
            boolean isHasNull = false;
            for (int i = level.size() - 1; i >= 0; i--) {
                Subject subject = level.get(i);
                if (subject == null) {
                    isHasNull = true;
                } else if (subject.data != null) {

                    for (Subject childSubject : child) {
                        if (subject.data.contains(childSubject)) {
                            subject.data.remove(childSubject);
                            childSubject.parent = subject;
                        }
                    }
                }
            }
            if (isHasNull) {
                level.remove(null);
            }
        }
    }

    /***
     * 一个列表转一个二级列表
     */
    public static List<Subject> list2Level(List<Subject> list) {
        // Groups flat children by parent, matched with indexOf and so with equals. For example,
        // [A1(A), A2(A), B1(B)] becomes [A{A1, A2}, B{B1}], and subjects with no parent are
        // skipped.
        List<Subject> result = new ArrayList<>();
        if (list != null) {
            for (Subject subject : list) {
                if (subject.parent != null) {
                    Subject level;
                    int i = result.indexOf(subject.parent);
                    if (i < 0) {
                        // The first child of a parent adds a clone of that parent; later children
                        // reuse it.
                        level = subject.parent.clone();
                        result.add(level);
                    } else {
                        level = result.get(i);
                    }
                    if (level.data == null) {
                        level.data = new ArrayList<>();
                    }

                    i = level.data.indexOf(subject);
                    // A new child is added as a clone; a child already in the group only has its
                    // parent cleared.
                    if (i < 0) {
                        level.data.add(subject.clone());
                    } else {
                        level.data.get(i).parent = null;
                    }
                }
            }
        }

        return result;
    }

    /**
     * 给 List 添加 不限 其他
     */
    public static void addAbsSubject(List<Subject> list, boolean noLimit, boolean other) {
        // For every non-null group, puts a NO_LIMIT entry first and an OTHER entry last in its
        // data. Both carry the group's id as id and pid. Calling this twice adds each entry again.
        if (list != null) {
            for (Subject subject : list) {
                if (subject != null) {
                    if (noLimit) {
                        Subject noLimitSubject = new Subject();
                        noLimitSubject.name = "不限";
                        noLimitSubject.id = subject.id;
                        noLimitSubject.pid = subject.id;
                        noLimitSubject.type = Subject.Type.NO_LIMIT;
                        subject.data.add(0, noLimitSubject);
                    }

                    if (other) {
                        Subject otherSubject = new Subject();
                        otherSubject.name = "其它";
                        otherSubject.id = subject.id;
                        otherSubject.pid = subject.id;
                        otherSubject.type = Subject.Type.OTHER;
                        subject.data.add(otherSubject);
                    }
                }
            }
        }
    }

    /**
     * 返回  科目1-2 科目2-2 ...
     *
     * @param result 大->小
     */
    public static String getString(List<Subject> result) {
        StringBuilder sb = new StringBuilder();
        if (result != null) {
            for (Subject subject : result) {
                if (subject != null && subject.data != null) {
                    for (Subject child : subject.data) {
                        // Each child adds a separator plus the group name, and a NO_LIMIT child
                        // shows only the group name. Group Math with [NO_LIMIT, Algebra] gives
                        // "Math、Math-Algebra" once the leading separator is removed.
                        sb.append("、").append(subject.name);
                        if (child.type != Subject.Type.NO_LIMIT) {
                            sb.append("-").append(child.name);
                        }
                    }
                }
            }
        }
        // Removes the separator written before the first item; an empty or null input returns "".
        if (sb.length() > 0) {
            sb.deleteCharAt(0);
        }
        return sb.toString();
    }

    public static List<SubjectHolder> toAddMode(List<Subject> subjects) {
        List<SubjectHolder> result = new ArrayList<>();
        if (subjects != null) {
            for (Subject parent : subjects) {
                for (Subject son : parent.data) {
                    SubjectHolder e = new SubjectHolder();
                    e.parent_name = parent.name;
                    e.son_name = son.name;
                    result.add(e);
                }
            }
        }
        return result;
    }

    /**
     * Inserts child at the front of parent's data, but after a leading NO_LIMIT entry. [NO_LIMIT,
     * X] plus Y gives [NO_LIMIT, Y, X], and [X] plus Y gives [Y, X].
     */
    public static void addChild2Parent(Subject parent, Subject child) {
        if (parent.data == null) {
            parent.data = new ArrayList<>();
        }
        if (parent.data.isEmpty()) {
            parent.data.add(child);
        } else {
            Subject endNode = parent.data.get(0);
            if (endNode.type == Subject.Type.NO_LIMIT) {
                parent.data.add(1, child);
            } else {
                parent.data.add(0, child);
            }
        }
    }
}
