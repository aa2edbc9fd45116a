/*
 * Runs the third and last step of adding a course: it gathers photos, a syllabus and detail text
 * into one shared Course and posts them to the server. onClick is the hub: it opens the photo
 * picker, opens the syllabus or detail editor fragments that write into mCourse, or starts a
 * submit. course_type "2" uses One2Onesubmit, which builds the syllabus from listDagang; every
 * other value uses MoreSubmit, which sends syllabu as it is. Both submits base64-encode the picked
 * images, post through the shared Volley queue and then call backToWhere. The inProgress flag
 * guards the submits, and each onResume redraws the labels through showDetail from mCourse and the
 * picker result.
 */
package cn.lanvevia.org.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.Course;
import cn.lanvevia.org.bean.Dagang;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.NormalPostRequest;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.upload.Bimp;
import cn.lanvevia.org.util.T;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.muzhi.camerasdk.CamerSDKActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCourseThreeFragment extends YXBaseFragment implements BackHandledInterface, View.OnClickListener {

    public static final String TAG = AddCourseThreeFragment.class.getSimpleName();

    /**
     * Request code for the photo picker; onActivityResult accepts a result only when it comes back
     * with this same code.
     */
    private static final int REQUESTCODE_ADD_COURSE = 0x64;

    public static final String EXTRA_ID = "EXTRA_ID";
    public static final String EXTRA_COURSE_TYPE = "EXTRA_COURSE_TYPE";
    public static final String EXTRA_WHERE = "EXTRA_WHERE";
    public static final String EXTRA_NUMBER = "EXTRA_NUMBER";
    private View view;
    private FrameLayout noScrollgridview;
    private RelativeLayout add_dagang;
    private RelativeLayout add_xiangxi;
    private TextView tv_add_photo;
    private TextView tv_xiangxi;
    private TextView tv_clickadd;
    private TextView tv_save;
    private TextView tv_save_fabu;
    private String id;
    private String where;
    private String course_type;
    /**
     * Expected number of syllabus entries. Publishing is refused unless the edited syllabus list
     * has exactly this many items.
     */
    private int number;
    /**
     * One Course object shared by reference with the editor fragments, which fill its syllabus,
     * dagang and detail fields while this screen waits on the back stack.
     */
    private Course mCourse = new Course();
    private CameraSdkParameterInfo mCameraSdkParameterInfo = new CameraSdkParameterInfo();
    /**
     * Set once a submit has built its request, and cleared by both the success and the error
     * callback, so only one add request is in flight at a time.
     */
    private boolean inProgress;

    /**
     * Packs the values into arguments that initView reads on the first onCreateView. The course_id
     * parameter is not put into the bundle.
     */
    public static AddCourseThreeFragment newInstance(String id, int number, String course_type, String course_id, String where) {
        final Bundle args = new Bundle();
        args.putString(EXTRA_ID, id);
        args.putInt(EXTRA_NUMBER, number);
        args.putString(EXTRA_COURSE_TYPE, course_type);
        args.putString(EXTRA_WHERE, where);
        AddCourseThreeFragment fragment = new AddCourseThreeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across back-stack returns, so labels and listeners are built
        // only once. A reused view is detached from its old parent first, because adding a view
        // that still has a parent throws IllegalStateException.
        if (view == null) {
            view = inflater.inflate(R.layout.activity_add_course03, container, false);
            initView();
        } else {
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null) vg.removeView(view);
        }
        return view;
    }

    private void initView() {
        Bundle args = getArguments();
        id = args.getString(EXTRA_ID);
        where = args.getString(EXTRA_WHERE);
        course_type = args.getString(EXTRA_COURSE_TYPE);
        number = args.getInt(EXTRA_NUMBER);
        initTitleBar();
        add_dagang = (RelativeLayout) view.findViewById(R.id.add_dagang);
        add_xiangxi = (RelativeLayout) view.findViewById(R.id.add_xiangxi);
        tv_add_photo = (TextView) view.findViewById(R.id.tv_add_photo);
        tv_xiangxi = (TextView) view.findViewById(R.id.tv_xiangxi);
        tv_clickadd = (TextView) view.findViewById(R.id.tv_clickadd);
        tv_save = (TextView) view.findViewById(R.id.tv_save);
        tv_save_fabu = (TextView) view.findViewById(R.id.tv_save_fabu);
        // Preference flag with false as default; the publish button stays hidden unless it is
        // true, while the plain save button is always shown.
        boolean card = (boolean) SPUtils.get(YXApplication.getAppContext(), "FUZERENZHENG", false);
        if (!card) {
            tv_save_fabu.setVisibility(View.GONE);
        }
        tv_save.setOnClickListener(this);
        tv_save_fabu.setOnClickListener(this);
        add_dagang.setOnClickListener(this);
        add_xiangxi.setOnClickListener(this);
        tv_add_photo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is dismissed both before and after the switch, so it closes even when an
        // early return cuts the click short.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        // When NetWorkHelper.breakViewClick returns true, the click is dropped before any action
        // runs.
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_add_photo:
                Intent intent = new Intent(getActivity(), CamerSDKActivity.class);
                intent.setAction("ACTION_PHOTO_PICK");
                intent.putExtra("extra_camerasdk_parameter", mCameraSdkParameterInfo);
                startActivityForResult(intent, REQUESTCODE_ADD_COURSE);
                break;
            case R.id.add_dagang:
                // Only the exact string "2" picks the one-to-one editor; any other value, null
                // included, opens the multi-entry editor.
                if ("2".equals(course_type)) {
                    addCourseDaGangOne2One();
                } else {
                    addCourseDaGangMore();
                }
                break;
            case R.id.add_xiangxi:
                // The detail editor receives the shared mCourse and the current label text. It
                // replaces the whole content area under back-stack tag TAG, so going back returns
                // here and onResume shows the new detail.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new AddCourseDetailFragment(mCourse, tv_xiangxi.getText().toString()))
                        .addToBackStack(TAG).commit();
                break;
            case R.id.tv_save:
                // save_type "1" saves without any checks; publishing sends "2" only after the
                // checks below pass.
                if ("2".equals(course_type)) {
                    One2Onesubmit("1");
                } else {
                    MoreSubmit("1");
                }
                break;
            case R.id.tv_save_fabu:
                if ("2".equals(course_type)) {
                    // Publish needs at least one photo, a syllabus with exactly number entries and
                    // non-empty detail. For example, with number 3 and only two entries filled,
                    // the second check shows a toast and nothing is sent.
                    if (mCameraSdkParameterInfo.getImage_list().size() <= 0) {
                        T.showShort(YXApplication.getAppContext(), "请先添加照片,至少一张");
                        return;
                    }
                    if (mCourse.listDagang.size() != number) {
                        T.showShort(YXApplication.getAppContext(), "课程大纲填写不完整,不能发布");
                        return;
                    }
                    if (TextUtils.isEmpty(mCourse.detail)) {
                        T.showShort(YXApplication.getAppContext(), "详细信息填写不完整,不能发布");
                        return;
                    }
                    One2Onesubmit("2");
                } else {
                    if (mCameraSdkParameterInfo.getImage_list().size() <= 0) {
                        T.showShort(YXApplication.getAppContext(), "请先添加照片,至少一张");
                        return;
                    }
                    // The multi-entry path checks syllabu, while the one-to-one path above checks
                    // listDagang; each matches the list its submit method serializes.
                    if (mCourse.syllabu.size() != number) {
                        T.showShort(YXApplication.getAppContext(), "课程大纲填写不完整,不能发布");
                        return;
                    }
                    if (TextUtils.isEmpty(mCourse.detail)) {
                        T.showShort(YXApplication.getAppContext(), "详细信息填写不完整,不能发布");
                        return;
                    }
                    MoreSubmit("2");
                }
                break;

            // The title bar's back icon is wired to this listener in initTitleBar and pops one
            // back-stack entry.
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;

        }
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
    }

    /**
     * The multi editor gets the shared Course, the current syllabus label text, the expected entry
     * count and false as its last argument.
     */
    private void addCourseDaGangMore() {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new AddCourseDaGangMoreFragment(mCourse, tv_clickadd.getText().toString(), number, false))
                .addToBackStack(TAG).commit();
    }

    /**
     * The one-to-one editor reports back through OnSaveListener, which stores the entry list and
     * summary in mCourse; onResume then shows the summary in tv_clickadd.
     */
    private void addCourseDaGangOne2One() {
        AddCourseDaGangOneFragment addCourseDaGangOneFragment = AddCourseDaGangOneFragment.newInstance(mCourse, tv_clickadd.getText().toString(), number);
        addCourseDaGangOneFragment.setOnSaveListener(new AddCourseDaGangOneFragment.OnSaveListener() {
            @Override
            public void onSave(List<Dagang> syllabu, String info) {
                mCourse.listDagang = syllabu;
                mCourse.dagang = info;
            }
        });
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, addCourseDaGangOneFragment)
                .addToBackStack(TAG).commit();
    }

    /**
     * Both buttons are disabled before the inProgress check. A call made while a request is
     * pending therefore leaves them disabled until that request's callback turns them back on.
     */
    private void MoreSubmit(final String save_type) {
        tv_save.setClickable(false);
        tv_save_fabu.setClickable(false);
        if (!inProgress) {
            Gson gson = new Gson();
            // The syllabu list is sent as Gson JSON with no reshaping, unlike the one-to-one path.
            String json = gson.toJson(mCourse.syllabu);
            Map<String, String> map = new HashMap<String, String>();
            map.put("token", CompressUrl.getToken());
            map.put("step", "3");
            // The course id comes from preferences with an empty-string default and is only
            // removed after a success code, so a failed attempt resubmits against the same id.
            map.put("course_id", SPUtils.get(YXApplication.getAppContext(), "course_id", "").toString());
            map.put("id", SPUtils.getUid(YXApplication.getAppContext()));
            map.put("save_type", save_type);
            map.put("intro", mCourse.dagang == null ? "" : mCourse.dagang);
            map.put("info", mCourse.detail == null ? "" : mCourse.detail);
            map.put("syllabus", json);
            inProgress = true;
            // Each picked image is resized through Bimp and encoded as JPEG at quality 100. The
            // bitmap is recycled right after compressing, so it must not be used later. A path
            // that raises IOException is skipped, and the rest still upload. The list is emptied
            // first, so a retry sends each photo once.
            mCourse.pics.clear();
            for (String path : mCameraSdkParameterInfo.getImage_list()) {
                try {
                    Bitmap bitmap = Bimp.revitionImageSize(path);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    bitmap.recycle();
                    byte[] bs = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
                    mCourse.pics.add(new String(bs));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Sent as a JSON array of base64 strings. Base64.DEFAULT wraps its output with line
            // breaks, and those stay inside each string.
            String pics = gson.toJson(mCourse.pics);
            map.put("pics", pics);
            RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
            // Volley delivers these callbacks on the main thread, so they can touch the views
            // directly.
            Request<JSONObject> request = new NormalPostRequest(CompressUrl.getAddCourse(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Flag and buttons are reset before parsing, so a response without a
                            // code key still leaves the screen usable.
                            AddCourseThreeFragment.this.inProgress = false;
                            tv_save.setClickable(true);
                            tv_save_fabu.setClickable(true);
                            try {
                                // getString throws JSONException when code is missing; that case
                                // is only logged, with no toast and no navigation.
                                String code = response.getString("code");
                                // Only code "0" counts as success; the stored course_id is
                                // cleared then, and kept for a retry after a failure code.
                                if ("0".equals(code)) {
                                    SPUtils.remove(YXApplication.getAppContext(), "course_id");
                                    T.showShort(YXApplication.getAppContext(), "添加成功");
                                    EventBus.getDefault().post(RefreshEvent.newInstance(CourseManagerFragment.class));
                                    backToWhere();
                                } else {
                                    T.showShort(YXApplication.getAppContext(), "添加失败,请重试");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure shows the Volley message and still unwinds the screens
                    // through backToWhere, but the stored course_id is kept.
                    AddCourseThreeFragment.this.inProgress = false;
                    tv_save.setClickable(true);
                    tv_save_fabu.setClickable(true);
                    T.showShort(YXApplication.getAppContext(), error.getMessage());
                    backToWhere();
                }
            }, map);
            requestQueue.add(request);
        }
    }

    /**
     * Unwinds the back stack to the screen named by where. Any other value pops nothing, and a
     * null where throws on equals. A screen the user already left (back pressed while saving) has
     * no manager and unwinds nothing.
     */
    public void backToWhere() {
        if (!isAdded()) return;
        final FragmentManager fragmentManager = getFragmentManager();
        // Pops every entry down to and including the one tagged CourseFragment.
        if (where.equals("CourseFragment")) {
            fragmentManager.popBackStack("CourseFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (where.equals("IndexFragment")) {
            // The IndexFragment inclusive pop is requested twice in a row before the tab switch
            // below.
            fragmentManager.popBackStack("IndexFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStack("IndexFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Both tab changes are posted with delays so that the queued back-stack pops run
            // first. The tab is selected at 50 ms, then at 100 ms the course fragment is looked up
            // in the main fragment's child manager and switched to page 1. That order lets the
            // tab's child fragment exist before it is looked up, and a missing one is skipped.
            final FragmentMainFragment fragmentMainFragment = (FragmentMainFragment) fragmentManager.findFragmentByTag(FragmentMainFragment.TAG);
            if (fragmentMainFragment != null) {
                YXHelper.HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fragmentMainFragment.setTabSelection(1);
                    }
                }, 50);
                YXHelper.HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CourseFragment courseFragment = (CourseFragment) fragmentMainFragment.getChildFragmentManager().findFragmentByTag(CourseFragment.TAG);
                        if (courseFragment != null) {
                            courseFragment.switchTo(1);
                        }
                    }
                }, 100);

            }
        }
    }

    /**
     * Same request flow as MoreSubmit, with the same disabled-button and inProgress rules, but the
     * syllabus is rebuilt from listDagang, and a toast is shown before encoding starts.
     */
    public void One2Onesubmit(final String save_type) {
        tv_save.setClickable(false);
        tv_save_fabu.setClickable(false);

        if (!inProgress) {
            T.showShort(YXApplication.getAppContext(), "正在上传数据...");
            List<Map<String, String>> list = new ArrayList<>();
            // Each Dagang turns into a period/title map. An entry with jie "1" and des "Intro"
            // becomes {"period":"1","title":"Intro"} inside the syllabus JSON array.
            for (int i = 0; i < mCourse.listDagang.size(); i++) {
                Map<String, String> map = new HashMap<String, String>();
                // Each entry keeps its own lesson number (jie), so a blank lesson leaves a gap.
                map.put("period", mCourse.listDagang.get(i).jie);
                map.put("title", mCourse.listDagang.get(i).des);
                list.add(map);
            }

            Gson gson = new Gson();
            String json = gson.toJson(list);
            Map<String, String> map = new HashMap<String, String>();
            map.put("token", CompressUrl.getToken());
            map.put("step", "3");
            map.put("course_id", SPUtils.get(YXApplication.getAppContext(), "course_id", "").toString());
            map.put("id", SPUtils.getUid(YXApplication.getAppContext()));
            map.put("save_type", save_type);
            map.put("intro", mCourse.dagang == null ? "" : mCourse.dagang);
            map.put("info", mCourse.detail == null ? "" : mCourse.detail);
            map.put("syllabus", json);
            // Cleared before encoding, like in MoreSubmit; a path that throws IOException is left
            // out while the rest are still sent.
            mCourse.pics.clear();
            for (String path : mCameraSdkParameterInfo.getImage_list()) {
                try {
                    Bitmap bitmap = Bimp.revitionImageSize(path);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    bitmap.recycle();
                    byte[] bs = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
                    mCourse.pics.add(new String(bs));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String pics = gson.toJson(mCourse.pics);
            map.put("pics", pics);
            RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
            // Same endpoint and response handling as MoreSubmit: code "0" clears the stored
            // course_id, posts a refresh event for CourseManagerFragment and unwinds the stack.
            Request<JSONObject> request = new NormalPostRequest(CompressUrl.getAddCourse(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            tv_save.setClickable(true);
                            tv_save_fabu.setClickable(true);
                            AddCourseThreeFragment.this.inProgress = false;
                            try {
                                String code = response.getString("code");
                                if ("0".equals(code)) {
                                    SPUtils.remove(YXApplication.getAppContext(), "course_id");
                                    T.showShort(YXApplication.getAppContext(), "添加成功");
                                    EventBus.getDefault().post(RefreshEvent.newInstance(CourseManagerFragment.class));
                                    backToWhere();
                                } else {
                                    T.showShort(YXApplication.getAppContext(), "添加失败,请重试");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // As in MoreSubmit, an error re-enables the buttons, shows Volley's message
                    // and still calls backToWhere.
                    tv_save.setClickable(true);
                    tv_save_fabu.setClickable(true);
                    AddCourseThreeFragment.this.inProgress = false;
                    T.showShort(YXApplication.getAppContext(), error.getMessage());
                    backToWhere();
                }
            }, map);
            requestQueue.add(request);
        }
    }

    @Override
    public void setSelectedFragment(YXBaseFragment selectedFragment) {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from an editor fragment or the photo picker,
        // so the three labels always match the current data.
        showDetail();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned parameter object replaces the old one entirely,
        // so the image list becomes whatever the picker returned. onResume then refreshes the
        // photo count.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_ADD_COURSE) {
            // Only a RESULT_OK result from this request code replaces the stored picker state;
            // cancelled results go to the superclass and keep the earlier selection.
            mCameraSdkParameterInfo = (CameraSdkParameterInfo) data.getSerializableExtra("extra_camerasdk_parameter");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Empty or null detail and summary fall back to the "click to edit/add" placeholder texts. The
     * photo label shows the picked count, for example "3张" for three images, and "0张" when nothing
     * was picked or the parameter object is null.
     */
    private void showDetail() {
        if (mCourse.detail != null && !mCourse.detail.isEmpty()) {
            tv_xiangxi.setText(mCourse.detail);
        } else {
            tv_xiangxi.setText("点击编辑");
        }
        if (mCourse.dagang != null && !mCourse.dagang.isEmpty()) {
            tv_clickadd.setText(mCourse.dagang);
        } else {
            tv_clickadd.setText("点击添加");
        }
        if (mCameraSdkParameterInfo == null || mCameraSdkParameterInfo.getImage_list().size() == 0) {
            tv_add_photo.setText("0张");
        } else {
            tv_add_photo.setText(mCameraSdkParameterInfo.getImage_list().size() + "张");
        }
    }

    @Override
    public void initTitleBar() {
        TextView tv_action_title = (TextView) view.findViewById(R.id.action_title);
        tv_action_title.setText("添加课程(3/3)");
        ImageView iv_action_back = (ImageView) view.findViewById(R.id.action_back);
        iv_action_back.setOnClickListener(this);
    }


}
