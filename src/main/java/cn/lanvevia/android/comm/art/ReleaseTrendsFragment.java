package cn.lanvevia.android.comm.art;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.adapter.GalleryAdapter;
import cn.lanvevia.android.comm.adapter.ImageViewPagerAdapter;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.DataResp;
import cn.lanvevia.android.comm.bean.ArtHomePage;
import cn.lanvevia.android.comm.bean.CircleEvent;
import cn.lanvevia.android.comm.bean.Photo;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.Location;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.muzhi.camerasdk.CamerSDKActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.ninegridlayout.Image;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 发布动态
 *
 */
public class ReleaseTrendsFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{

	public static final String TAG = ReleaseTrendsFragment.class.getSimpleName();
	/**
	 * Request code for the photo picker; onActivityResult only acts on results carrying it.
	 */
	public static final int REQUESTCODE_GALLERY_ADDPHOTO = 108;
	
	private TextView tv_remainder,tv_release_trends;
	private EditText et_trends;
	private List<Photo> photos;

	private GridView scrollgridview;
	
	/**
	 * Plain file paths of the chosen photos, sent in the upload and handed to the picker as its
	 * starting selection.
	 */
	private ArrayList<String> selectedPhotos;
	private GalleryFragment.OnPhotoChangeListener listener;
	private GalleryAdapter adapter;
	
	@Override
	protected int getLayoutId() {
		return R.layout.release_trends_fragment;
	}

	@Override
	protected void initView(View rootView) {
		et_trends = (EditText) rootView.findViewById(R.id.et_trends);
		tv_remainder = (TextView) rootView.findViewById(R.id.tv_remainder);
		tv_release_trends = (TextView) rootView.findViewById(R.id.tv_release_trends);
		tv_release_trends.setOnClickListener(this);
		scrollgridview = (GridView) rootView.findViewById(R.id.scrollgridview);
		
		et_trends.addTextChangedListener(new TrendsTextWatcher());
		
		selectedPhotos=new ArrayList<String>();
		
		// Shared by the picker result and the preview screen, so both routes update selectedPhotos
		// the same way.
		listener=new GalleryFragment.OnPhotoChangeListener() {
			
			@Override
			public void onSubmit(List<? extends Image> photos) {
				
			}
			
			@Override
			public void onPhotoDelete(ImageViewPagerAdapter adapter, int pos, List<? extends Image> photos, Image photo) {
				photos.remove(photo);
				
				selectedPhotos.clear();
				
				for (int i = 0; i < photos.size(); i++) {
					selectedPhotos.add( photos.get(i).getPath().replace("file://", ""));
				}
				adapter.remove(photo);
				adapter.notifyDataSetChanged();
			}
			

			@Override
			public void onGetData(GalleryAdapter adapter) {
			}
			
			@Override
			public void onPhotoAdd(GalleryAdapter adapter,List<String> pickedPhotos) {
				// The picked list replaces the previous selection instead of being appended; the
				// picker started from selectedPhotos, so earlier picks come back in it.
				selectedPhotos.clear();
				selectedPhotos.addAll(pickedPhotos);

				
				List<Photo> pl = new ArrayList<Photo>();

				for (int i = 0; i < pickedPhotos.size(); i++) {
					Photo p = new Photo();
					p.path = "file://" + pickedPhotos.get(i);
					p.id = "0";
					pl.add(p);
				}
				photos.clear();
				photos.addAll(pl);
				
				adapter.notifyDataSetChanged();
			}
		};
		
		photos=new ArrayList<Photo>();
		adapter = new GalleryAdapter(getActivity(),true,photos);
		scrollgridview.setOnItemClickListener(this);
		scrollgridview.setAdapter(adapter);
		
	}

	@Override
	public void onClick(View v) {
		// When breakViewClick returns true the click is dropped and nothing is sent.
		if (NetWorkHelper.breakViewClick(v))
			return;

		switch (v.getId()) {
		case R.id.tv_release_trends:
			uploadPhotos(selectedPhotos);
			break;	
		default:
			break;
		}
		
	}

	@Override
	protected boolean showActionBar() {
		return true;
	}

	@Override
	protected String getActionBarTitle() {
		return "发布动态";
	}

	@Override
	protected boolean showRightButton() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if (NetWorkHelper.breakViewClick(view)) {
			return;
		}
		
		// An item id of -1 opens the picker; other cells open the preview at position − 1, e.g.
		// position 1 shows index 0 of the adapter's data set.
		if (id==-1) {
			toAddPhoto();
		}else {
			toPreview(position);	
		}
	}
	
	private void toPreview(int position) {
		// The preview replaces the full-screen container and is pushed on the back stack under
		// TAG, so Back returns here.
		getFragmentManager()
				.beginTransaction()
				.addToBackStack(TAG)
				.replace(Constants.FULL_SCREEN_ID,
						new GalleryPreviewFragment("图片 ", adapter.getDateSet(),
								position -1, listener, true)).commit();
	}

	private void toAddPhoto() {
		CameraSdkParameterInfo mCameraSdkParameterInfo = new CameraSdkParameterInfo();
		// The current selection is sent to the picker under the same extra key that
		// onActivityResult reads back.
		mCameraSdkParameterInfo.setImage_list(selectedPhotos);

		Intent addPhoto = new Intent(getActivity(), CamerSDKActivity.class);
		addPhoto.putExtra("extra_camerasdk_parameter", mCameraSdkParameterInfo);
		addPhoto.setAction("ACTION_PHOTO_PICK");

		startActivityForResult(addPhoto, REQUESTCODE_GALLERY_ADDPHOTO);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results, other request codes, and a missing or empty selection all leave the
		// current photos unchanged.
		if(resultCode == Activity.RESULT_OK){
			if (REQUESTCODE_GALLERY_ADDPHOTO == requestCode) {
				if(data == null){
					return;
				}
				CameraSdkParameterInfo info = (CameraSdkParameterInfo) data.getSerializableExtra("extra_camerasdk_parameter");
				if(info == null){
					return;
				}
				
				ArrayList<String> files = info.getImage_list();
				if(files == null || files.size() == 0){
					return;
				}
				if(listener != null){
					listener.onPhotoAdd(adapter,files);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	private void uploadPhotos(final List<String> files){
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		// Nothing is sent when there are no files and the text is empty; a trend with only text or
		// only photos is accepted.
		if (files.size()==0&&TextUtils.isEmpty(et_trends.getText().toString())) {

			new Handler().post(new Runnable() {
				@Override
				public void run() {
					SVProgressHUD.showInfoWithStatus(getActivity(), "您还没有添加任何动态");
				}
			});
		}else {
			
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					SVProgressHUD.showWithStatus(getActivity(), "正在上传...");
				}
			});
			
			String address = Location.getInstance().getLocation().getAddress().address;
			String uid = SPUtils.getUid(mContext);
	                                                                                   
			MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
	        builder.addFormDataPart("uid", uid);
	        builder.addFormDataPart("token", Constants.TOKEN);
	        builder.addFormDataPart("trends", et_trends.getText().toString());
	        builder.addFormDataPart("addr", address);
	        // Each file becomes its own imgs[] part named by its lower-cased file name, e.g.
	        // /sd/IMG_1.PNG is sent as img_1.png with type image/png.
	        for (int i = 0; i < files.size(); i++) {
	            String fileName = files.get(i);
	            MediaType mediaType = getImageType(fileName);  // gif png jpg优先
	            File file = new File(fileName);
	            builder.addFormDataPart("imgs[]", file.getName().toLowerCase(), RequestBody.create(mediaType, file));
	        }
	        RequestBody requestBody = builder.build();
	        Request request = new Request.Builder().url(Constants.URL_SNS_TRENDS_ADD).post(requestBody).build();
	        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new  GsonCallBack<DataResp<ArtHomePage>>() {
				
				@Override
				public void onSuccess(Headers headers, final DataResp<ArtHomePage> resp) {
					if (resp.success()) {
						// The form is reset and the success notice shown through a Handler;
						// message 0 two seconds later pops this screen off the back stack.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								et_trends.setText("");
								photos.clear();
								adapter.notifyDataSetChanged();
								SVProgressHUD.showSuccessWithStatus(getActivity(), "发布成功");
								mHandler.sendEmptyMessageDelayed(0, 2000);
							}
						});
						// Status 4 tagged with TAG reaches other list screens, which reload page 1
						// and so show the new trend.
						CircleEvent aEvent=new CircleEvent(4, TAG );
						EventBus.getDefault().post(aEvent);
						
					}else {
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								SVProgressHUD.showErrorWithStatus(getActivity(),resp.msg);
							}
						});
					}
				}
				
				@Override
				protected void afterAll(boolean successful) {
				}
				
				@Override
				public void onError(int code, Request request, Exception e) {
					e.printStackTrace();
					// Any message code other than 0 shows the upload-failed notice.
					mHandler.sendEmptyMessage(1);
				}
			});
		}
	}
	
	/**
	 * what 0 pops the back stack; every other value shows the failure notice.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==0) {
				getActivity()
						.getSupportFragmentManager().popBackStack();
			}else {
			new Handler().post(new Runnable() {
					@Override
					public void run() {
						SVProgressHUD.showErrorWithStatus(getActivity(),"上传失败,请稍后重试");
					}
				});
			}
		}
	};

	/**
	 * Chooses the type from the text after the last dot, compared in lower case, e.g. "a.JPEG"
	 * gives image/jpeg; a name with no dot, only a leading dot, or an unknown extension falls back
	 * to the default type.
	 */
	public MediaType getImageType(String name){
        MediaType mediaType = null;
        int index = name.lastIndexOf('.');
        if(index > 0 && (index < name.length())){
            String types = name.substring(index).toLowerCase();
            if(".png".equals(types)){
                mediaType = MediaType.parse("image/png");
            }else if(".jpg".equals(types) || ".jpeg".equals(types) ){
                mediaType = MediaType.parse("image/jpeg");
            }else if(".gif".equals(types)){
                mediaType = MediaType.parse("image/gif");
            }
        }
        if(mediaType == null){
            mediaType = MediaType.parse("application/oct-stream");
        }
        return mediaType;
    }
	
	class TrendsTextWatcher implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Shows 100 minus the current length, e.g. 30 characters typed shows 70.
			tv_remainder.setText("还可以输入"+(100-s.length())+"字");
		}		
	}
}
