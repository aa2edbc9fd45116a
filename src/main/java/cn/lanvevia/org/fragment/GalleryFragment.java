/*
 * Shows a grid of photos whose contents are managed by an OnPhotoChangeListener. The fragment
 * hands its GalleryAdapter to onGetData for filling, passes picked image paths to onPhotoAdd, and
 * reports the adapter's list through onSubmit. Tapping the item with id -1 opens the camera SDK
 * picker, limited by max. Any other tap replaces the screen with a GalleryPreviewFragment that
 * receives the same listener. The inflated root is kept across view recreation, so the adapter and
 * its data survive a return from the preview.
 */
package cn.lanvevia.org.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.adapter.GalleryAdapter;
import cn.lanvevia.org.adapter.ImageViewPagerAdapter;
import cn.lanvevia.org.bean.Photo;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;

import com.muzhi.camerasdk.CamerSDKActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends YXBaseFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    public static final String TAG = GalleryFragment.class.getSimpleName();

    private View viewRoot;
    private GridView scrollgridview;
    private GalleryAdapter adapter;
    private String title;
    private boolean showSubmitButton;
    /**
     * Upper bound on photos; zero or below means no limit is applied in toAddPhoto.
     */
    private int max;

    /**
     * Set only by the four-argument constructor and not stored in the arguments, so it is null
     * after the system recreates the fragment; each call on it checks for null first.
     */
    private OnPhotoChangeListener listener;

    /**
     * Request code matched in onActivityResult to the picker launched by toAddPhoto.
     */
    public static final int REQUESTCODE_GALLERY_ADDPHOTO = 108;

    public static interface OnPhotoChangeListener {

        /**
         * 提交
         */
        void onSubmit(List<Photo> photoList);

        void onPhotoDelete(ImageViewPagerAdapter adapter, int pos, List<Photo> photoList, Photo p);

        void onPhotoAdd(GalleryAdapter adapter, List<String> files);

        void onGetData(GalleryAdapter adapter);
    }

    /**
     * The system recreates the fragment through this constructor; title, max and showSubmitButton
     * come back from the arguments, the listener does not.
     */
    public GalleryFragment() {
    }

    /**
     * @param title            标题
     * @param max              最大照片数 -1 为无限大
     * @param showSubmitButton 是否显示提交按钮
     * @param listener         信息修改监听
     */
    public GalleryFragment(String title, int max, boolean showSubmitButton, OnPhotoChangeListener listener) {
        // A null listener is rejected here because this is the only place it can be supplied; a
        // null title falls back to "相册".
        if (listener == null) throw new NullPointerException("OnPhotoChangeListener 不能为 null");
        Bundle args = new Bundle();
        args.putInt("max", max);
        args.putString("title", title == null ? "相册" : title);
        args.putBoolean("showSubmitButton", showSubmitButton);
        setArguments(args);
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings are read back from the arguments rather than kept in constructor fields, so
        // they survive recreation through the empty constructor.
        max = getArguments().getInt("max");
        title = getArguments().getString("title");
        showSubmitButton = getArguments().getBoolean("showSubmitButton");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once. On later calls the cached root is first detached from its old
        // parent, since a view can have only one parent and adding it again while still attached
        // throws.
        if (viewRoot == null) {
            viewRoot = inflater.inflate(R.layout.fragment_gallery, container, false);
            adapter = new GalleryAdapter(YXApplication.getAppContext(), true);
            initTitleBar();
            initView();
            if (listener != null) listener.onGetData(adapter);
        } else {
            ViewGroup vg = (ViewGroup) viewRoot.getParent();
            if (vg != null) vg.removeView(viewRoot);
        }
        return viewRoot;
    }

    private void initView() {
        scrollgridview = (GridView) viewRoot.findViewById(R.id.scrollgridview);
        scrollgridview.setOnItemClickListener(this);
        scrollgridview.setAdapter(adapter);
    }

    @Override
    public void initTitleBar() {
        viewRoot.findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        ((TextView) viewRoot.findViewById(R.id.action_title)).setText(title);
        if (showSubmitButton) {
            TextView tv = (TextView) viewRoot.findViewById(R.id.action_next);
            tv.setText("确定");
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        switch (v.getId()) {
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.action_next:
                // The adapter's current list is passed to onSubmit before the fragment pops
                // itself.
                if (listener != null) listener.onSubmit(adapter.getDateSet());
                getFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (NetWorkHelper.breakViewClick(view)) {
            return;
        }
        // An item id of -1 is treated as the add cell and opens the picker; any other id previews
        // that photo.
        if (id == -1) {
            toAddPhoto();
        } else {
            toPreview(position);
        }
    }

    /**
     * The preview index is the grid position minus one, so grid position 1 opens the first photo
     * of getDateSet().
     */
    private void toPreview(int position) {
        getFragmentManager().beginTransaction()
                .addToBackStack(TAG)
                .replace(android.R.id.content, new GalleryPreviewFragment(title, adapter.getDateSet(), position - 1, listener))
                .commit();
    }

    private void toAddPhoto() {
        Intent intent;
        if (max > 0) {
            // getCount includes the add cell, so the grid is full at max + 1.
            if (adapter.getCount() > max) {
                Toast.makeText(getActivity(), "最多只可以添加" + max + "张", Toast.LENGTH_SHORT).show();
                return;
            } else {
                CameraSdkParameterInfo cameraSdkParameterInfo = new CameraSdkParameterInfo();
                // Example: with max 9 and four grid cells, the picker allows 9 + 1 - 4 = 6 more
                // images; at ten cells the toast above fires instead.
                cameraSdkParameterInfo.setMax_image(max + 1 - adapter.getCount());
                intent = new Intent(YXApplication.getAppContext(), CamerSDKActivity.class);
                intent.setAction("ACTION_PHOTO_PICK");
                intent.putExtra("extra_camerasdk_parameter", cameraSdkParameterInfo);
            }
        } else {
            // With no positive max, no parameter object is attached, so the picker gets no image
            // limit from here.
            intent = new Intent(YXApplication.getAppContext(), CamerSDKActivity.class);
            intent.setAction("ACTION_PHOTO_PICK");
        }
        startActivityForResult(intent, REQUESTCODE_GALLERY_ADDPHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing intent, a missing parameter object or an empty image list ends here without
        // reaching the listener; otherwise the paths go to uploadPhotos.
        if (Activity.RESULT_OK == resultCode) {
            if (REQUESTCODE_GALLERY_ADDPHOTO == requestCode) {
                if (null == data) {
                    return;
                }
                CameraSdkParameterInfo info = (CameraSdkParameterInfo) data
                        .getSerializableExtra("extra_camerasdk_parameter");
                if (info == null) return;
                ArrayList<String> imagePathList = info.getImage_list();
                if (imagePathList == null || imagePathList.size() == 0) return;
                uploadPhotos(imagePathList);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adding is left entirely to the listener, which receives the adapter so it can update the
     * grid itself.
     */
    private void uploadPhotos(final List<String> files) {
        if (listener != null) listener.onPhotoAdd(adapter, files);
    }


}
