/*
 * Shows a grid of photos whose contents are managed entirely by the caller's
 * OnPhotoChangeListener, which receives the adapter and changes it. On the first view build,
 * onGetData lets the listener fill the adapter. Tapping the item with id −1 opens the camera SDK
 * picker for a result, and the returned image paths go to onPhotoAdd. Tapping any other item
 * replaces the full-screen container with GalleryPreviewFragment, which shares the same listener.
 * The optional confirm button passes the adapter's data set to onSubmit and closes the screen.
 */
package cn.lanvevia.android.comm.art;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.adapter.GalleryAdapter;
import cn.lanvevia.android.comm.adapter.ImageViewPagerAdapter;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.utils.NetWorkHelper;

import com.muzhi.camerasdk.CamerSDKActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.ninegridlayout.Image;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String TAG = GalleryFragment.class.getSimpleName();
    /**
     * onActivityResult acts only on results carrying this request code.
     */
    public static final int REQUESTCODE_GALLERY_ADDPHOTO = 108;
    private GridView scrollgridview;
    private GalleryAdapter adapter;
    private View viewRoot;

    private String title;
    /**
     * Null only after the no-arg constructor. That constructor leaves showSubmitButton false, so
     * the confirm button that calls listener.onSubmit is not wired in that case.
     */
    private OnPhotoChangeListener listener;
    private boolean showSubmitButton;

    /**
     * Every method receives an adapter or a list, so the implementer applies the change itself;
     * this fragment never edits photo data directly.
     */
    public interface OnPhotoChangeListener {
        void onPhotoAdd(GalleryAdapter adapter, List<String> data);

        void onPhotoDelete(ImageViewPagerAdapter adapter, int position,
                           List<? extends Image> list, Image data);

        void onSubmit(List<? extends Image> data);

        void onGetData(GalleryAdapter adapter);
    }

    /**
     * Used by the system when it recreates the fragment: the caller's listener is gone then, so
     * the grid stays empty and added photos go nowhere, as uploadPhotos does without a listener.
     */
    public GalleryFragment() {
        this.title = "相册";
    }

    /**
     * A null listener is rejected at construction. A null title falls back to a default.
     */
    public GalleryFragment(String title, boolean showSubmitButton, OnPhotoChangeListener l) {
        if (l == null) {
            throw new NullPointerException("OnPhotoChangeListener 不能为 null");
        }
        this.title = title == null ? "相册" : title;
        this.listener = l;
        this.showSubmitButton = showSubmitButton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once per instance and detached from its old parent on later calls; onGetData runs
        // only on that first build.
        if (viewRoot == null) {
            viewRoot = inflater.inflate(R.layout.fragment_gallery, container, false);
            adapter = new GalleryAdapter(getActivity(), true);
            initTitleBar();
            initView();
            if (listener != null) {
                listener.onGetData(adapter);
            }
        } else {
            ViewGroup vg = (ViewGroup) viewRoot.getParent();
            if (vg != null) {
                vg.removeView(viewRoot);
            }
        }
        return viewRoot;
    }

    private void initView() {
        scrollgridview = (GridView) viewRoot.findViewById(R.id.scrollgridview);
        scrollgridview.setOnItemClickListener(this);
        scrollgridview.setAdapter(adapter);
    }

    public void initTitleBar() {
        viewRoot.findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        ((TextView) viewRoot.findViewById(R.id.action_title)).setText(title);

        // The confirm button is shown and wired only when showSubmitButton is set; otherwise
        // action_next stays as the layout defines it.
        if (showSubmitButton) {
            TextView tv = (TextView) viewRoot.findViewById(R.id.action_next);
            tv.setText("确定");
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_back) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.action_next) {
            // A click that breakViewClick rejects is dropped. Otherwise the current data set is
            // submitted and the screen is popped.
            if (!NetWorkHelper.breakViewClick(v)) {
                listener.onSubmit(adapter.getDateSet());
                getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (!NetWorkHelper.breakViewClick(view)) {
            // An item id of −1 opens the picker; any other id opens the preview.
            if (id == -1) {
                toAddPhoto();
            } else {
                toPreview(position);
            }
        }
    }

    private void toPreview(int position) {
        // The preview index is position − 1, so tapping grid position 3 opens the photo at index 2
        // of the data set.
        getFragmentManager()
                .beginTransaction()
                .addToBackStack(TAG)
                .replace(Constants.FULL_SCREEN_ID, new GalleryPreviewFragment("图片", adapter.getDateSet(), position - 1, listener, true))
                .commit();
    }

    private void toAddPhoto() {
        Intent addPhoto = new Intent(getActivity(), CamerSDKActivity.class);
        addPhoto.setAction("ACTION_PHOTO_PICK");
        startActivityForResult(addPhoto, REQUESTCODE_GALLERY_ADDPHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops without calling the listener if the intent, the camera SDK parameter extra or its
        // image list is missing, or if the list is empty.
        if (resultCode == Activity.RESULT_OK && REQUESTCODE_GALLERY_ADDPHOTO == requestCode) {
            if (data == null)
                return;
            CameraSdkParameterInfo cameraSdkParameterInfo = (CameraSdkParameterInfo) data
                    .getSerializableExtra("extra_camerasdk_parameter");
            if (cameraSdkParameterInfo == null)
                return;
            ArrayList<String> files = cameraSdkParameterInfo.getImage_list();
            if (files == null || files.size() == 0)
                return;
            uploadPhotos(files);
        }
        // super runs for every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadPhotos(List<String> files) {
        // Without a listener, the picked paths are dropped.
        if (listener != null) {
            listener.onPhotoAdd(adapter, files);
        }
    }

}
