/*
 * Shows a form for adding a new classroom or editing an existing one, and posts it to the server.
 * With an id, the form first fetches the classroom in getNetData and unlocks editing only once the
 * fetch succeeds, through updatedFromNet. Each row opens an editor fragment that writes into the
 * shared classRoom object, and onResume shows the values again through updateData when the form
 * comes back. Save and release both go through doRequest, which checks the fields, encodes new
 * local photos as Base64 JPEG text and posts everything as one form.
 */
package cn.lanvevia.org.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.dalnozo.okcallback.JSONObjectCallBack;
import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.adapter.GalleryAdapter;
import cn.lanvevia.org.adapter.ImageViewPagerAdapter;
import cn.lanvevia.org.bean.ClassRoom;
import cn.lanvevia.org.bean.ClassRoomFind;
import cn.lanvevia.org.bean.DataResp;
import cn.lanvevia.org.bean.Photo;
import cn.lanvevia.org.bean.Subject;
import cn.lanvevia.org.bean.TeachTimeBean;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.presenter.ClassRoomDevicesViewPresenter;
import cn.lanvevia.org.upload.Bimp;
import cn.lanvevia.org.util.SubjectOption;
import cn.lanvevia.org.util.SubjectUtils;
import cn.lanvevia.org.util.T;

import com.google.gson.Gson;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.muzhi.camerasdk.utils.FileUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * fragment 添加教室
 */
public class AddClassRoomFragment extends YXBaseFragment implements View.OnClickListener {
    /**
     * Request codes compared against requestCode in onActivityResult.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 1;
    public static final int REQUEST_CODE_SELECT_PHOTO = 2;
    public static final String TAG = AddClassRoomFragment.class.getSimpleName();

    /**
     * Value views of the form rows; updateData fills them from classRoom and photos.
     */
    private TextView tv_fn, tv_area, tv_rent_time, tv_price, tv_detail, tv_pics;
    private Button btn_preview, btn_save, btn_realse;


    /**
     * Root view kept across onCreateView calls, so the filled-in form survives going to an editor
     * and back.
     */
    private View view;
    //教室信息
    private ClassRoom classRoom;
    //true为修改
    private boolean isUpdate = false;

    private List<Photo> photos;
    //需要删除的图片的id
    private List<String> deletedPhotosId;
    private ImageView im_action_back;
    private TextView tv_action_title;
    private ClassRoomDevicesViewPresenter classRoomDevicesViewPresenter;
    private ClassRoomFind classRoomFind;

    /**
     * Becomes true only after getNetData has received a classroom; in edit mode it gates onClick
     * and onResume.
     */
    private boolean updatedFromNet;

    /**
     * Add mode: an empty classroom and empty, non-null photo and deletion lists.
     */
    public AddClassRoomFragment() {
        classRoom = new ClassRoom();
        photos = new ArrayList<Photo>();
        deletedPhotosId = new ArrayList<String>();
    }

    /**
     * Edit mode: only the classroom id is known here. It is kept in the arguments, so that the
     * fragment the system recreates through the empty constructor edits the same classroom.
     */
    public AddClassRoomFragment(String id) {
        this();
        Bundle args = new Bundle();
        args.putString("id", id);
        setArguments(args);
    }

    /** In edit mode, classRoom is built from an almost empty ClassRoomFind until getNetData replaces it. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the id constructor was used, so their presence alone switches
        // to edit mode.
        if (getArguments() != null) {
            isUpdate = true;
            classRoomFind = new ClassRoomFind();
            classRoomFind.classroom_id = getArguments().getString("id");
            classRoom = classRoomFind.toClassRoom();
        }
    }

    @Override
    public void initTitleBar() {
        tv_action_title = (TextView) view.findViewById(R.id.action_title);
        tv_action_title.setText((isUpdate ? "更新" : "添加") + "教室");
        im_action_back = (ImageView) view.findViewById(R.id.action_back);
        im_action_back.setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    @SuppressLint("CutPasteId")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView runs again when the form returns from the back stack. The cached view is
        // reused and removed from its old parent first, since a view that still has a parent
        // cannot be added to another.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_class_add, container, false);
            // The presenter owns the device checkboxes inside this view; onClick, updateData and
            // doRequest read or set its selection.
            classRoomDevicesViewPresenter = ClassRoomDevicesViewPresenter.newInstance(view);
            initTitleBar();
            View item = view.findViewById(R.id.vg_fn);
            ((TextView) item.findViewById(R.id.tv_name)).setText("教室功能");
            tv_fn = (TextView) item.findViewById(R.id.tv_value);
            tv_fn.setEllipsize(TextUtils.TruncateAt.END);
            item.setOnClickListener(this);

            item = view.findViewById(R.id.vg_rent_type);
            ((TextView) item.findViewById(R.id.tv_name)).setText("出租方式");
            // Rent type is fixed to hourly: the row gets no click listener and its arrow is
            // hidden, and doRequest always sends rent_type "1".
            TextView tv = (TextView) item.findViewById(R.id.tv_value);
            item.findViewById(R.id.iv_enter).setVisibility(View.INVISIBLE);
            tv.setText("按小时");

            item = view.findViewById(R.id.vg_area);
            ((TextView) item.findViewById(R.id.tv_name)).setText("面积");
            tv_area = (TextView) item.findViewById(R.id.tv_value);
            item.setOnClickListener(this);
            item = view.findViewById(R.id.vg_rent_time);
            ((TextView) item.findViewById(R.id.tv_name)).setText("可租时间");
            tv_rent_time = (TextView) item.findViewById(R.id.tv_value);
            item.setOnClickListener(this);
            item = view.findViewById(R.id.vg_price);
            ((TextView) item.findViewById(R.id.tv_name)).setText("单价（元/小时）");
            tv_price = (TextView) item.findViewById(R.id.tv_value);
            item.setOnClickListener(this);
            item = view.findViewById(R.id.vg_detail);
            ((TextView) item.findViewById(R.id.tv_name)).setText("详细介绍");
            tv_detail = (TextView) item.findViewById(R.id.tv_value);
            item.setOnClickListener(this);
            item = view.findViewById(R.id.vg_pics);
            ((TextView) item.findViewById(R.id.tv_name)).setText("教室图片");
            tv_pics = (TextView) item.findViewById(R.id.tv_value);
            item.setOnClickListener(this);


            btn_preview = (Button) view.findViewById(R.id.bt_preview);
            btn_save = (Button) view.findViewById(R.id.bt_save);
            btn_realse = (Button) view.findViewById(R.id.bt_realse);

            btn_preview.setOnClickListener(this);
            btn_save.setOnClickListener(this);
            btn_realse.setOnClickListener(this);

            mCameraSdkParameterInfo = new CameraSdkParameterInfo();
            // The fetch starts only on first inflation, not each time the form comes back from an
            // editor.
            if (isUpdate) {
                getNetData();
            }
        } else {
            ViewParent vp = view.getParent();
            if (vp != null) {
                ViewGroup vg = (ViewGroup) vp;
                vg.removeView(view);
            }
        }
        // The release button depends on a boolean preference stored under this key, false if
        // absent. It is read on every onCreateView, so a change is picked up when the form is
        // shown again.
        boolean show = (Boolean) SPUtils.get(YXApplication.getAppContext(), "FUZERENZHENG", false);
        btn_realse.setVisibility(show ? View.VISIBLE : View.GONE);
        return view;
    }

    public void showFn(List<Subject> subjects) {
        tv_fn.setText(SubjectUtils.getString(subjects));
    }

    /**
     * Joins the non-empty dates with "、". For example, dates "A", "" and "B" give "A、B": the empty
     * second entry is skipped and no separator follows the last index.
     */
    public void showRentTime(List<TeachTimeBean> rentTimes) {
        if (rentTimes != null && rentTimes.isEmpty() == false) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rentTimes.size(); i++) {
                String s = rentTimes.get(i).date;
                if (!TextUtils.isEmpty(s)) {
                    sb.append(s);
                    if (i != rentTimes.size() - 1) {
                        sb.append("、");
                    }
                }
            }
            tv_rent_time.setText(sb);
        } else {
            // A null or empty list clears the row.
            tv_rent_time.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before the click is handled, even for clicks that are ignored
        // afterwards.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        // Until the classroom to edit has arrived, its placeholder has nothing to edit or save; back still leaves.
        if (isUpdate && !updatedFromNet && v.getId() != R.id.action_back) return;
        // Clicks for which NetWorkHelper.breakViewClick returns true are dropped.
        if (!NetWorkHelper.breakViewClick(v)) {
            // The ticked devices are kept in classRoom, which onResume shows again after an editor.
            classRoom.devices = classRoomDevicesViewPresenter.getSelected();
            Fragment fragment = null;
            switch (v.getId()) {
                case R.id.action_back: {
                    getFragmentManager().popBackStack();
                    break;
                }
                case R.id.vg_fn: {
                    SubjectOption option = new SubjectOption.Builder()
                            .setTitle("教室功能")
                            .setType(SubjectOption.TYPE_USER_ALL)
                            .setShowSetting(false)
                            .setShowNoLimit(false)
                            .build();
                    // The editor starts from the current functions, and its save listener replaces
                    // classRoom.fn_android directly; onResume then shows the new list through
                    // showFn.
                    SubjectFragment subjectFragment = SubjectFragment.newInstance(option, classRoom.fn_android);
                    subjectFragment.setOnSaveListener(new SubjectFragment.OnSaveListener() {
                        @Override
                        public void onSave(List<Subject> subjects) {
                            classRoom.fn_android = subjects;
                        }
                    });
                    fragment = subjectFragment;
                    break;

                }
                case R.id.vg_area: {

                    // The area, price and detail editors are given classRoom itself and write
                    // their values into it.
                    fragment = AddClassArea.newInstance(classRoom);
                }
                break;
                case R.id.vg_rent_time: {
                    // The list is created here and stored in classRoom before being handed over,
                    // so KeZuTimeFragment edits the same list object that doRequest later sends.
                    if (classRoom.rentTime == null) {
                        classRoom.rentTime = new ArrayList();
                    }
                    fragment = new KeZuTimeFragment(classRoom.rentTime);
                    break;
                }
                case R.id.vg_price: {
                    fragment = new AddClassPrice(classRoom);
                    break;
                }
                //添加图片
                case R.id.vg_pics: {
                    onClickAddPic();
                    break;
                }
                case R.id.vg_detail: {
                    fragment = new AddClassDetailFragment(classRoom);
                    break;
                }
                case R.id.bt_preview: {
                    onPreview();
                    break;
                }
                case R.id.bt_save: {
                    onSave();
                    break;
                }
                case R.id.bt_realse: {
                    onRelease();
                    break;
                }
                default:
                    break;
            }
            // Each editor replaces the whole content area and goes on the back stack under TAG;
            // popping it brings this form back, and onResume refreshes the rows.
            if (fragment != null) {
                KeyBoardUtils.dismissSoftKeyboard(getActivity());
                getFragmentManager()
                        .beginTransaction()
                        .addToBackStack(TAG)
                        .replace(android.R.id.content, fragment)
                        .commit();
            }
        }
    }

    private void onClickAddPic() {
        // The gallery is opened with a title, a limit of 9 and a flag, and reads and changes
        // photos through these callbacks.
        GalleryFragment fragment = new GalleryFragment("教室相册", 9, true, new GalleryFragment.OnPhotoChangeListener() {

            @Override
            public void onPhotoDelete(ImageViewPagerAdapter adapter, int pos, List<Photo> photos, Photo photo) {
                // Only photos from the server, whose id is not "0", are recorded for del_img_ids;
                // a new local photo is just removed from the adapter.
                if (!"0".equals(photo.id)) {
                    deletedPhotosId.add(photo.id);
                }
                adapter.remove(photo);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onPhotoAdd(GalleryAdapter adapter, List<String> selectedPhoto) {
                if (selectedPhoto != null) {

                    // 跳过已经添加过的图片
                    nextPic:
                    for (String pic : selectedPhoto) {
                        Photo photo = new Photo();
                        photo.id = "0";
                        photo.path = "file://" + pic;
                        for (Photo item : photos) {
                            if (photo.path.equals(item.path)) {
                                continue nextPic;
                            }
                        }
                        if (!photos.contains(photo)) {
                            photos.add(photo);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onGetData(GalleryAdapter adapter) {
                // The gallery is given the fragment's own photos list to show.
                adapter.setDateSet(photos);
            }

            @Override
            public void onSubmit(List<Photo> photos) {

            }
        });
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        getFragmentManager()
                .beginTransaction()
                .addToBackStack(TAG)
                .replace(android.R.id.content, fragment, GalleryFragment.TAG)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // In edit mode the placeholder is not shown; getNetData calls updateData itself once the
        // classroom has arrived.
        if (!isUpdate || updatedFromNet) {
            updateData();
        }
    }

    CameraSdkParameterInfo mCameraSdkParameterInfo;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_TAKE_PHOTO: {
                    break;
                }
                case REQUEST_CODE_SELECT_PHOTO: {
                    // Keeps the parameter info returned by the photo picker.
                    mCameraSdkParameterInfo = (CameraSdkParameterInfo) data.getSerializableExtra("extra_camerasdk_parameter");
                    break;
                }
            }
        }
    }


    private void updateData() {
        showFn(classRoom.fn_android);
        // When the fetched classroom's publishState is "2", the same value doRequest sends for a
        // release, the save button is hidden.
        if (classRoomFind != null && "2".equals(classRoomFind.publishState)) {
            btn_save.setVisibility(View.GONE);
        }

        // "0" stands for an unset area or price: it is shown as an empty row, and doRequest also
        // counts it as not filled.
        tv_area.setText("0".equals(classRoom.area) ? "" : classRoom.area);
        showRentTime(classRoom.rentTime);
        tv_price.setText("0".equals(classRoom.price) ? "" : classRoom.price);
        tv_detail.setText("".equals(classRoom.detail) ? "" : classRoom.detail);
        // Shows the photo count, for example 3 photos as "3张".
        tv_pics.setText((photos == null ? 0 : photos.size()) + "张");

        // Restores the device ticks that onClick copied into classRoom.devices before an editor
        // was opened.
        classRoomDevicesViewPresenter.setSelected(classRoom.devices);

    }

    private void onPreview() {
    }

    private void onSave() {
        doRequest("1");
    }

    private void onRelease() {
        doRequest("2");
    }

    /**
     * type is sent as save_type: "1" saves and "2" releases, and it also chooses the checks and
     * the messages.
     */
    private void doRequest(final String type) {

        //发布（2）时所有信息都要填写，保存（1）时至少填写一项
        if ("2".equals(type)) {
            // Release needs every field, while save needs at least one. With only the area set to
            // "50", save passes and release is refused.
            if (classRoom.fn_android.size() == 0
                    || "0".equals(classRoom.area)
                    || "0".equals(classRoom.price)
                    || classRoom.detail.length() == 0
                    || classRoom.rentTime.size() == 0) {
                T.showShort(YXApplication.getAppContext(), "信息填写不完整");
                return;
            }

        } else if ("1".equals(type)) {
            if (classRoom.fn_android.size() == 0
                    && "0".equals(classRoom.area)
                    && "0".equals(classRoom.price)
                    && classRoom.detail.length() == 0
                    && classRoom.rentTime.size() == 0) {
                T.showShort(YXApplication.getAppContext(), "未填写任何信息！");
                return;

            }
        }
        // Both buttons stay unclickable until one of the request callbacks turns them back on, so
        // a second request cannot start while one is pending.
        btn_realse.setClickable(false);
        btn_save.setClickable(false);
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("token", CompressUrl.getToken());
        formEncodingBuilder.add("id", SPUtils.getUid(YXApplication.getAppContext()));
        Gson gson = new Gson();
        formEncodingBuilder.add("fn", gson.toJson(SubjectUtils.toAddMode(classRoom.fn_android)));
        formEncodingBuilder.add("rent_type", "1");
        formEncodingBuilder.add("area", classRoom.area);
        formEncodingBuilder.add("price", classRoom.price);

        List<String> newPics = new ArrayList<>();
        for (Photo photo : photos) {
            if (!TextUtils.isEmpty(photo.path) && !photo.path.startsWith("http")) {
                try {
                    if (photo.path.length() >= 7) {
                        String path = photo.path.substring(7);
                        // Bimp scales the image down, it is compressed as JPEG at quality 100 and
                        // recycled once its bytes are taken, and Base64.DEFAULT wraps the encoded
                        // text into lines.
                        Bitmap bitmap = Bimp.revitionImageSize(path);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                        bitmap.recycle();
                        byte[] bs = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
                        newPics.add(new String(bs));// 转成字符串上传
                    }

                } catch (IOException e) {
                    // A photo that fails to load is left out, and the other photos are still sent.
                    e.printStackTrace();
                }
            }
        }
        formEncodingBuilder.add("pics", gson.toJson(newPics));
        // Only an update sends the ids of deleted server photos and the classroom id; an add sends
        // neither.
        if (isUpdate) {

            formEncodingBuilder.add("del_img_ids", gson.toJson(deletedPhotosId));
            formEncodingBuilder.add("classroom_id", classRoom.id);
        }

        formEncodingBuilder.add("detail", classRoom.detail);
        formEncodingBuilder.add("rent_time", gson.toJson(classRoom.rentTime));
        formEncodingBuilder.add("save_type", type);
        // The devices are read from the presenter at send time, not from classRoom.devices.
        formEncodingBuilder.add("device", gson.toJson(classRoomDevicesViewPresenter.getSelected()));
        formEncodingBuilder.add("api_version", "1");

        Toast.makeText(YXApplication.getAppContext(), "保存中...", Toast.LENGTH_SHORT).show();

        // One form serves both modes; only the URL depends on isUpdate.
        Request request = new Request.Builder()
                .post(formEncodingBuilder.build())
                .url(isUpdate ? CompressUrl.getClassroomUpdate() : CompressUrl.getClassroomAdd())
                .build();
        YXHelper.OK_HTTP_CLIENT
                .newCall(request)
                .enqueue(new JSONObjectCallBack() {
                    @Override
                    public void onSuccess(Headers headers, JSONObject jsonObject) {
                        btn_save.setClickable(true);
                        btn_realse.setClickable(true);
                        Log.i("添加教室返回值", jsonObject.toString());
                        // A code of "0" means success, and a refresh event for
                        // ClassroomManageFragment tells the classroom list to reload.
                        if ("0".equals(jsonObject.optString("code"))) {
                            //刷新教室列表
                            EventBus.getDefault().post(RefreshEvent.newInstance(ClassroomManageFragment.class));

                            // Save reports "保存成功"; release reports "更新成功" in edit mode and "添加成功"
                            // otherwise.
                            T.show(YXApplication.getAppContext(), ("1".equals(type) ? "保存" : isUpdate ? "更新" : "添加") + "成功", Toast.LENGTH_SHORT);
                        } else {

                            // Shows the server message and code as "msg|code"; the form stays open
                            // with its data so it can be corrected.
                            T.show(YXApplication.getAppContext(), jsonObject.optString("msg") + "|" + jsonObject.optString("code"), Toast.LENGTH_SHORT);
                            return;
                        }
                        // Temporary files are cleared and the screen is popped only on success; a
                        // refused form stays to be corrected. A form that is no longer shown (left,
                        // or under an editor opened meanwhile) pops nothing, or it would pop another screen.
                        FileUtils.deleteTmpFiles(YXApplication.getAppContext());

                        // The manager is fetched before the isAdded check, and only an added
                        // fragment pops it at once.
                        FragmentManager fm = getFragmentManager();
                        if (isAdded()) {

                            fm.popBackStackImmediate();
                        }
                    }

                    @Override
                    public void onError(int i, Request request, Exception e) {
                        btn_save.setClickable(true);
                        btn_realse.setClickable(true);
                        T.show(YXApplication.getAppContext(), ("1".equals(type) ? "保存" : isUpdate ? "更新" : "添加") + "失败", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Asks for the classroom using the id that the placeholder built in onCreate carries.
     */
    public void getNetData() {
        RequestBody body = new FormEncodingBuilder()
                .add("token", CompressUrl.getToken())
                .add("classroom_id", classRoom.id)
                .build();
        Request request = new Request.Builder().post(body).url(CompressUrl.getClassRoomFind()).build();

        YXHelper.OK_HTTP_CLIENT
                .newCall(request)
                .enqueue(new GsonCallBack<DataResp<ClassRoomFind>>() {

                    @Override
                    public void onSuccess(Headers headers, DataResp<ClassRoomFind> response) {
                        //请求成功
                        if ("0".equals(response.code)) {
                            // A successful reply replaces classRoom and photos entirely.
                            // updatedFromNet is set only after updateData, and null data leaves it
                            // false, so the form stays locked except for back.
                            classRoomFind = response.data;
                            if (classRoomFind != null) {
                                classRoom = classRoomFind.toClassRoom();
                                photos = classRoomFind.imgs;
                                updateData();
                                updatedFromNet = true;
                            }
                        } else {
                            // A refused classroom is left too, as on a network failure.
                            T.showShort(YXApplication.getAppContext(), response.msg);
                            if (isAdded()) getFragmentManager().popBackStack();
                        }
                    }

                    @Override
                    public void onError(int i, Request request, Exception e) {
                        // The form is left, so that its placeholders are not saved over the classroom.
                        T.showShort(YXApplication.getAppContext(), "网络异常，请检查网络");
                        if (isAdded()) getFragmentManager().popBackStack();
                    }
                });
    }
}
