/*
 * Collects step one of a new course, which is a name, a type picked in a single-choice dialog and
 * subject categories picked on a separate SubjectFragment screen, and posts it to the add-course
 * endpoint through the shared Volley queue. The view is inflated once and reused. The picked
 * subjects live in mCourse.fn_android and are redrawn into the category label on every onResume,
 * which runs again when the subject screen is popped. On a "0" reply the fragment posts a refresh
 * event, stores the returned insert id under "course_id" in shared preferences and opens one of
 * two step-two fragments, chosen by the course type.
 */
package cn.lanvevia.org.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.Course;
import cn.lanvevia.org.bean.Subject;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.NormalPostRequest;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.SubjectOption;
import cn.lanvevia.org.util.SubjectUtils;
import cn.lanvevia.org.util.T;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCourseOneFragment extends YXBaseFragment implements BackHandledInterface, View.OnClickListener {

    public static final String TAG = AddCourseOneFragment.class.getSimpleName();
    /**
     * Argument key under which newInstance stores the where value. onCreateView reads it back, and
     * save01 forwards it to the step-two fragment.
     */
    public static final String EXTRA_WHERE = "EXTRA_WHERE";


    private View view;


    private RelativeLayout next01;
    private RelativeLayout course_type;
    private RelativeLayout course_category;
    private EditText course_name;

    /**
     * Labels shown in the type dialog. save01 maps a label equal to the first entry to course_type
     * "1" and any other text to "2".
     */
    private String[] type = {"班课", "一对一"};
    private String where;

    /**
     * Keeps the dialog's last checked index so that reopening the dialog preselects it. It starts
     * at 0, so the first entry shows as checked even before the label has been set by a click.
     */
    private RadioOnClick OnClick = new RadioOnClick(0);

    private ListView areaListView;
    private TextView tx_coursetype;
    private TextView tx_coursecategory;
    private boolean inProgeress;
    /**
     * Only fn_android is used here. It is passed into SubjectFragment so that earlier picks are
     * kept when that screen reopens.
     */
    private Course mCourse = new Course();

    /**
     * Starts as "0" and is replaced by the server's insert_id on success. That value is what the
     * step-two fragment receives.
     */
    private String course_id = "0";

    @Deprecated
    public AddCourseOneFragment() {
    }

    /**
     * Use this instead of the deprecated constructor, so that the where value is kept in the
     * arguments bundle when the system re-creates the fragment.
     */
    public static AddCourseOneFragment newInstance(String where) {
        Bundle args = new Bundle();
        args.putString(EXTRA_WHERE, where);
        AddCourseOneFragment fragment = new AddCourseOneFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached view keeps typed text and label values when the fragment comes back
        // from the back stack. The cached view must first be detached from its old parent, because
        // adding a view that still has a parent throws.
        if (view == null) {
            view = inflater.inflate(R.layout.activity_add_course01, container, false);
            where = getArguments().getString(EXTRA_WHERE);
            initView();
        } else {
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null)
                vg.removeView(view);
        }
        return view;
    }

    private ImageView action_back;
    private TextView action_title;

    private void initView() {
        initTitleBar();
        course_name = (EditText) view.findViewById(R.id.course_name);
        course_type = (RelativeLayout) view.findViewById(R.id.course_type);
        course_category = (RelativeLayout) view.findViewById(R.id.course_category);
        tx_coursetype = (TextView) view.findViewById(R.id.tx_coursetype);
        tx_coursecategory = (TextView) view.findViewById(R.id.tx_coursecategory);
        next01 = (RelativeLayout) view.findViewById(R.id.next01);

        course_type.setOnClickListener(this);
        course_category.setOnClickListener(this);
        next01.setOnClickListener(this);
    }

    /**
     * Time of the last "fill in all fields" toast. It limits that toast to one per 2000 ms when
     * next is tapped repeatedly.
     */
    private long lastShowTostTime;

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        // If breakViewClick returns true for this view, the click is dropped after the keyboard
        // has been hidden.
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.course_type:

                // The dialog preselects OnClick's stored index. Clicking an item updates the index
                // and the label and dismisses the dialog, so no buttons are needed.
                AlertDialog ad = new AlertDialog.Builder(getActivity())
                        .setTitle("选择课程类型")
                        .setSingleChoiceItems(type, OnClick.getIndex(), OnClick).create();

                areaListView = ad.getListView();
                ad.show();
                break;
            case R.id.course_category:

                KeyBoardUtils.dismissSoftKeyboard(getActivity());

                SubjectOption option = new SubjectOption.Builder()
                        .setTitle("课程分类")
                        .setType(SubjectOption.TYPE_USER_SELECTED).build();
                // The save listener only replaces mCourse.fn_android. The category label is
                // redrawn later by onResume, not here.
                SubjectFragment fragment = SubjectFragment.newInstance(option, mCourse.fn_android);
                fragment.setOnSaveListener(new SubjectFragment.OnSaveListener() {
                    @Override
                    public void onSave(List<Subject> subjects) {
                        mCourse.fn_android = subjects;
                    }
                });
                // Replaces the whole activity content and keeps this fragment on the back stack,
                // so back returns here and onResume redraws the label.
                getFragmentManager().beginTransaction()
                        .addToBackStack(TAG)
                        .replace(android.R.id.content, fragment)
                        .commit();

                break;
            case R.id.next01:

                // All three fields must be non-blank. Type and category are checked through their
                // labels, so the category counts as filled only when SubjectUtils.getString
                // produced non-blank text.
                if (TextUtils.isEmpty(course_name.getText().toString().trim()) || TextUtils.isEmpty(tx_coursetype.getText().toString().trim()) || TextUtils.isEmpty(tx_coursecategory.getText().toString().trim())) {
                    // lastShowTostTime starts at 0, so the first incomplete tap always shows the
                    // toast. A second tap 1500 ms later is silent, and one at 2500 ms shows it
                    // again.
                    if ((System.currentTimeMillis() - lastShowTostTime) > 2000) {
                        T.showShort(YXApplication.getAppContext(), "请先完善信息后再进行下一步");
                        lastShowTostTime = System.currentTimeMillis();
                    }
                } else {
                        save01();
                }
                break;
            // action_back is bound in initTitleBar.
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first show and again when the subject screen pops back, so the label follows
        // mCourse.fn_android.
        showFn(mCourse.fn_android);
    }


    /**
     * Single-choice listener for the type dialog. whichButton is the clicked item's position and
     * is used as an index into type.
     */
    class RadioOnClick implements DialogInterface.OnClickListener {

        public RadioOnClick(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        private int index;

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            setIndex(whichButton);
            tx_coursetype.setText(type[index]);
            dialog.dismiss();
        }
    }

    public void showFn(List<Subject> subjects) {
        tx_coursecategory.setText(SubjectUtils.getString(subjects));
    }


    /**
     * Sends step 1 of course creation. The inProgeress flag blocks a second request until the
     * current one finishes. Both the response listener and the error listener clear it, except on a
     * screen already left.
     */
    private void save01() {
        if (!inProgeress) {

            // This local shadows the field. A trimmed name shorter than 2 characters only gets a
            // toast, and no request is sent.
            String course_name = this.course_name.getText().toString().trim();

            if (course_name.length() < 2) {
                T.showShort(YXApplication.getAppContext(), "课程名称不能少于2个字");
            } else {
                StringBuffer sb = new StringBuffer();
                // Only subjects returned by SubjectUtils.level2List are sent. Each id gets a
                // leading comma and the first comma is then removed, so ids 3, 7, 9 give ",3,7,9"
                // and then "3,7,9". With no subjects, cate_ids is an empty string.
                List<Subject> subjects = SubjectUtils.level2List(mCourse.fn_android);
                for (Subject sub : subjects) {
                    sb.append(",");
                    sb.append(sub.id);
                }


                if (sb.length() > 0)
                    sb.deleteCharAt(0);

                Map<String, String> map = new HashMap<>();
                map.put("token", CompressUrl.getToken());
                map.put("step", "1");

                // A stored course_id from an earlier successful step one is sent along. When none
                // is stored, the key is left out.
                if (SPUtils.contains(YXApplication.getAppContext(), "course_id")) {
                    map.put("course_id", SPUtils.get(YXApplication.getAppContext(), "course_id", "").toString());
                }
                map.put("id", SPUtils.getUid(YXApplication.getAppContext()));
                map.put("course_name", course_name);
                // A label equal to the first type entry gives "1", and anything else gives "2".
                map.put("course_type", "班课".equals(tx_coursetype.getText().toString().trim()) ? "1" : "2");
                map.put("cate_ids", sb.toString());


                RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
                // Set only once all parameters are built, just before queuing, so the short-name
                // path never sets it.
                inProgeress = true;


                Request<JSONObject> request = new NormalPostRequest(CompressUrl.getAddCourse(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Code "0" means success. Any other code shows the server's msg as a
                        // toast.
                        if ("0".equals(response.optString("code"))) {//添加成功刷新列表
                            EventBus.getDefault().post(RefreshEvent.newInstance(CourseManagerFragment.class));
                            // A screen the user already left (back pressed while saving) keeps no
                            // course id and has no manager to open the next step with.
                            if (!isAdded()) return;
                            try {
                                // If data or insert_id is absent, the JSONException is only
                                // printed. course_id then keeps its previous value, nothing new is
                                // stored, and step two still opens with that value.
                                course_id = (String) response.getJSONObject("data").get("insert_id");
                                SPUtils.put(YXApplication.getAppContext(), "course_id", course_id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The type label is read again at response time to pick the next
                            // screen. "1" opens AddCourseTwoMoreFragment, otherwise
                            // AddCourseTwoOneFragment. Both receive course_id and where, and both
                            // put this fragment on the back stack.
                            String course_type = "班课".equals(tx_coursetype.getText().toString().trim()) ? "1" : "2";

                            if ("1".equals(course_type)) {
                                KeyBoardUtils.dismissSoftKeyboard(getActivity());
                                AddCourseTwoMoreFragment fragment = AddCourseTwoMoreFragment.newInstance(course_id, where);
                                getFragmentManager().beginTransaction()
                                        .addToBackStack("AddCourseOneFragment")
                                        .replace(android.R.id.content, fragment)
                                        .commit();

                            } else {
                                KeyBoardUtils.dismissSoftKeyboard(getActivity());
                                AddCourseTwoOneFragment fragment = AddCourseTwoOneFragment.newInstance(course_id, where);
                                getFragmentManager().beginTransaction()
                                        .addToBackStack("AddCourseOneFragment")
                                        .replace(android.R.id.content, fragment)
                                        .commit();
                            }
                        } else {

                            T.show(YXApplication.getAppContext(), response.optString("msg"), Toast.LENGTH_SHORT);
                        }
                        // Reached both after navigating on success and after showing a failure
                        // message, so next can be tapped again.
                        inProgeress = false;

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure clears the flag and shows Volley's error message as a
                        // toast.
                        inProgeress = false;
                        T.showShort(YXApplication.getAppContext(), error.getMessage());
                    }
                }, map);
                requestQueue.add(request);
            }

        }
    }

    @Override
    public void initTitleBar() {
        action_back = (ImageView) view.findViewById(R.id.action_back);
        action_title = (TextView) view.findViewById(R.id.action_title);
        // The title marks this as step 1 of 3.
        action_title.setText("添加课程(1/3)");
        action_back.setOnClickListener(this);
    }


    /**
     * Intentionally empty; selection of a child fragment has no effect here.
     */
    @Override
    public void setSelectedFragment(YXBaseFragment selectedFragment) {


    }

    @Override
    public boolean onBackPressed() {
        // Always reports the back press as unhandled, so this fragment does no back processing of
        // its own.
        return false;
    }


}
