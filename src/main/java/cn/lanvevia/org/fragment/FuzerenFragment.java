/*
 * Runs a responsible-person verification form. onCreateView binds the widgets and getStatus asks
 * the server for the current verification state; initData then either locks the form and shows the
 * stored photos, or enables the three photo slots. Tapping a slot opens the camera SDK picker, and
 * onActivityResult previews the single chosen image and stores its path in the matching field.
 * upload validates the name, the ID length and all three paths. It then base64-encodes the photos
 * into a form post on a worker thread and reports back on the main thread through
 * YXHelper.HANDLER.
 */
package cn.lanvevia.org.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.AuthorStatePic;
import cn.lanvevia.org.bean.DataResp;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.upload.Bimp;

import com.baidu.navisdk.util.common.FileUtils;
import com.muzhi.camerasdk.CamerSDKActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.muzhi.mtools.utils.T;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class FuzerenFragment extends YXBaseFragment implements
		BackHandledInterface, View.OnClickListener{
	
	

	/**
	 * Request codes for the front, back and handheld photo picks. onActivityResult tells the three
	 * slots apart only by these values, so they must stay distinct.
	 */
	private static final int PHOTO_REQUEST_PICKPHOTO_ZHENGMIAN = 101;
	private static final int PHOTO_REQUEST_PICKPHOTO_FANMIAN = 102;
	private static final int PHOTO_REQUEST_PICKPHOTO_SHOUCHI = 103;
	
	
	/**
	 * Root of the inflated layout. initData, initTitleBar and the upload success callback look up
	 * further widgets through it, so it must be set before the status reply arrives.
	 */
	private View view;
	private ImageView action_back;
	private TextView action_title;
	private EditText id_realname;
	private EditText id_personid;
	private Bitmap bitmap;
	
	private ImageView ivz_photo;//证件正面
	private ImageView ivf_photo;//证件反面
	private ImageView ivsz_photo;//授权人手持
	private Button bt_submit;

	
	/**
	 * getStatus is issued last, after every widget field is bound, because its reply runs
	 * initData, which touches those fields.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_fuzeren_renzheng, container,
				false);

		action_back = (ImageView) view.findViewById(R.id.action_back);

		id_realname = (EditText) view.findViewById(R.id.id_realname);
		id_personid = (EditText) view.findViewById(R.id.id_personid);
		bt_submit = (Button)view.findViewById(R.id.bt_submit);
		ivz_photo = (ImageView)view.findViewById(R.id.ivz_photo);
		ivf_photo = (ImageView)view.findViewById(R.id.ivf_photo);
		ivsz_photo = (ImageView)view.findViewById(R.id.ivsz_photo);
		action_back.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
		
		
		initTitleBar();
		getStatus();

		return view;
	}

	/**
	 * The keyboard is dismissed for every click. The photo slots reach the else branch only after
	 * initData has attached this listener. Each slot launches the same single-image cropping
	 * picker and differs only in the request code, which routes the result to the right field.
	 */
	@Override
	public void onClick(View v) {
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		if(action_back.getId() == v.getId()){
			getFragmentManager().popBackStack();
		} else if(R.id.bt_submit == v.getId()){
			// upload runs only when breakViewClick(v) returns false; the same guard gates item
			// taps in GalleryFragment.
			if (!NetWorkHelper.breakViewClick(v)) {
				upload();
			}
		} else {
			Intent intent = new Intent(getActivity(), CamerSDKActivity.class);
			intent.setAction("ACTION_PHOTO_PICK");
			CameraSdkParameterInfo cameraSdkParameterInfo = new CameraSdkParameterInfo();
			cameraSdkParameterInfo.setCroper_image(true);
			cameraSdkParameterInfo.setSingle_mode(true);
			intent.putExtra("extra_camerasdk_parameter", cameraSdkParameterInfo);
			switch (v.getId()) {
			case R.id.ivz_photo:
				this.startActivityForResult(intent, PHOTO_REQUEST_PICKPHOTO_ZHENGMIAN);
				break;
			case R.id.ivf_photo:
				this.startActivityForResult(intent, PHOTO_REQUEST_PICKPHOTO_FANMIAN);
				break;
			case R.id.ivsz_photo:
				this.startActivityForResult(intent, PHOTO_REQUEST_PICKPHOTO_SHOUCHI);
				break;
			}
		}
	}

	/**
	 * States "1" and "3" block a new submission. Any other state, including the null state of the
	 * initial empty object, falls through to the form checks.
	 */
	public void upload() {
		
		// authorStatePic is only set once getStatus succeeds, so tapping submit before that
		// response arrives, or after it failed, reaches these checks with no state.
		if("1".equals(authorStatePic.state)){
			T.showShort(YXApplication.getAppContext(), "正在审核中，无需再次上传");
			return;
		}
		if("3".equals(authorStatePic.state)){
			T.showShort(YXApplication.getAppContext(), "审核中已通过，无需再次上传");
			return;
		}
		
		final String name = id_realname.getText().toString();
		final String cardId = id_personid.getText().toString();
		if (TextUtils.isEmpty(name)) {
			T.showShort(YXApplication.getAppContext(), "真实姓名不能为空");
			return;
		}
		
		// && binds tighter than ||, so this rejects an empty ID or any length other than 15 and
		// 18. A 17-character entry is refused, an 18-character one passes, and only the length is
		// checked, not the characters.
		if(TextUtils.isEmpty(cardId) || cardId.length() != 15 && cardId.length() != 18){
			T.showShort(YXApplication.getAppContext(), "身份证的长度为15或18位");
			return;
		}
		// A path is set only after a photo was picked and decoded in onActivityResult, so all
		// three pick flows must have succeeded; a failed upload clears them again.
		if(zhengmianFile == null || fanmianFile == null || shouchiFile == null){
			T.showShort(YXApplication.getAppContext(),"照片不完整");
			return;
		}
		
		final File[] picFiles = new File[] { new File(zhengmianFile),
											new File(fanmianFile),
											new File(shouchiFile)};
		// The dialog is made non-cancelable, so it stays up until onError or the success callback
		// dismisses it on the main thread.
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在上传");
		progressDialog.show();
		progressDialog.setCancelable(false);
		// Bitmap decoding, compression and the blocking execute() call run on this plain thread;
		// all widget work from here on is posted to YXHelper.HANDLER.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray jsonArray = new JSONArray();
					for (File file : picFiles) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Each image is reloaded through Bimp.revitionImageSize, then re-encoded
						// as JPEG at quality 100 and as base64 text. pics therefore holds three
						// strings in front, back, handheld order, matching picFiles.
						Bitmap bitmap = Bimp.revitionImageSize(file.toString());
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						byte[] bytes = Base64.encode(
								baos.toByteArray(),
								Base64.DEFAULT);
						jsonArray.put(new String(bytes));
					}
					JSONObject value = new JSONObject();
					value.put("boss", name);
					value.put("cardID", cardId);
					value.put("pics", jsonArray);
					// The user id, token, fixed os and type "11" travel as form fields, with the
					// JSON built above serialized into the single value field. Type "11" is the
					// same value getStatus sends.
					RequestBody requesbody = new FormEncodingBuilder()
							.add("id",
									SPUtils.getUid(YXApplication.getAppContext()))
							.add("token", CompressUrl.getToken())
							.add("os", "android")
							.add("type", "11")
							.add("value", value.toString()).build();
					Request request = new Request.Builder()
							.url(CompressUrl.getAuthorUrl()).post(requesbody)
							.build();
					Response response = YXHelper.OK_HTTP_CLIENT.newCall(request)
							.execute();
					String json = response.body().string();
					JSONObject objectJson = new JSONObject(json);
					// opt returns the raw JSON value, so only the string "0" counts as success; a
					// numeric 0 compares unequal and takes the failure path.
					if ("0".equals(objectJson.opt("code"))) {
						YXHelper.HANDLER.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								((TextView)view.findViewById(R.id.tv_state)).setText("审核中");
								T.showShort(YXApplication.getAppContext(),"上传成功");
								getFragmentManager().popBackStack();
							}
						});
					} else {
						onError();
					}
				} catch (final Exception e) {
					onError();
				} finally {
					// the picked photos are removed and their folders rescanned, whatever the outcome
					HashSet<String> paths = new HashSet<>();
					for (File file : picFiles) {
						file.delete();
						paths.add(file.getParent());
					}
					MediaScannerConnection.scanFile(YXApplication.getAppContext(), paths.toArray(new String[0]), null, null);
				}

			}
			// Called from the worker thread, so the dialog and field changes are posted to the
			// main-thread handler.
			private void onError() {
				YXHelper.HANDLER.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						// the picked photos are deleted whatever the outcome, so they must be picked again
						zhengmianFile = fanmianFile = shouchiFile = null;
						T.showShort(YXApplication.getAppContext(),"上传失败，请重试");
					}
				});
			}
		}).start();
	}
	
	private String zhengmianFile;
	private String fanmianFile;
	private String shouchiFile;
	
	
	/**
	 * Only RESULT_OK with a non-null intent is handled here, and each matched slot returns without
	 * calling super. If the image list does not hold exactly one path, or decoding throws, bitmap
	 * stays null and the slot keeps its previous image and path. When the copy into the cache
	 * directory succeeds, the picked file is deleted and the fixed cache name is stored, so
	 * picking the same slot again overwrites that one cache file. If the copy fails, the original
	 * path is kept.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			if (null == data) {
				return;
			}
			CameraSdkParameterInfo cameraSdkParameterInfo = (CameraSdkParameterInfo) data
					.getSerializableExtra("extra_camerasdk_parameter");
			String filePath = null;
			Bitmap bitmap = null;
			if(cameraSdkParameterInfo.getImage_list().size() != 1){
				bitmap = null;
			} else {
				filePath = cameraSdkParameterInfo.getImage_list().get(0);
				try {
					bitmap = Bimp.revitionImageSize(filePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(requestCode == PHOTO_REQUEST_PICKPHOTO_ZHENGMIAN){
				if (bitmap != null) {
					ivz_photo.setImageBitmap(bitmap);
					File dest = new File(filePath);
					File temp = new File(YXApplication.getAppContext().getCacheDir() + "/tmp_zhemgmianfile");
					if (FileUtils.copyFile(dest, temp)) {
						dest.delete();
						zhengmianFile = temp.toString();
					} else {
						zhengmianFile = dest.toString();
					}
				}
				return;
			} else if(requestCode == PHOTO_REQUEST_PICKPHOTO_FANMIAN){
				if (bitmap != null) {
					ivf_photo.setImageBitmap(bitmap);
					File dest = new File(filePath);
					File temp = new File(YXApplication.getAppContext().getCacheDir() + "/tmp_fanmianfile");
					if (FileUtils.copyFile(dest, temp)) {
						dest.delete();
						fanmianFile = temp.toString();
					} else {
						fanmianFile = dest.toString();
					}
				}
				return;
			} else if(requestCode == PHOTO_REQUEST_PICKPHOTO_SHOUCHI){
				if (bitmap != null) {
					ivsz_photo.setImageBitmap(bitmap);
					File dest = new File(filePath);
					File temp = new File(YXApplication.getAppContext().getCacheDir() + "/tmp_shouchifile");
					if (FileUtils.copyFile(dest, temp)) {
						dest.delete();
						shouchiFile = temp.toString();
					} else {
						shouchiFile = dest.toString();
					}
				}
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * True only when external storage reports MEDIA_MOUNTED.
	 */
	private boolean hasSdcard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Starts as an empty object and is replaced by the data of each successful status reply;
	 * upload and initData both read its state.
	 */
	private AuthorStatePic authorStatePic = new AuthorStatePic();
	
	/**
	 * States "1" and "3" lock the form: slot listeners are removed, the ID field is disabled, and
	 * the stored name, card number and images are shown. Every other state re-attaches the slot
	 * listeners and enables the ID field. State "2" also reveals the rejection reason taken from
	 * comment.
	 */
	private void initData() {
		
		if("3".equals(authorStatePic.state) || "1".equals(authorStatePic.state)){
			ivz_photo.setOnClickListener(null);
			ivf_photo.setOnClickListener(null);
			ivsz_photo.setOnClickListener(null);
			id_personid.setEnabled(false);
			
			// The loop reads images by index 0 to 2, so a non-null list is expected to hold at
			// least three URLs, in the same front, back, handheld order as the slots.
			if(authorStatePic.images != null){
				ImageView[] ivs = new ImageView[]{ivz_photo,ivf_photo,ivsz_photo};
				for (int i = 0; i < ivs.length; i++) {
					Picasso.with(YXApplication.getAppContext()).load(authorStatePic.images.get(i)).into(ivs[i]);
				}
			}
			
			this.id_realname.setText(authorStatePic.userName);
			id_realname.setEnabled(false);
			this.id_personid.setText(authorStatePic.cardId);
			id_realname.setEnabled(false);
		} else {
			ivz_photo.setOnClickListener(this);
			ivf_photo.setOnClickListener(this);
			ivsz_photo.setOnClickListener(this);
			id_personid.setEnabled(true);
		}
		TextView tv_state = ((TextView)view.findViewById(R.id.tv_state));
		tv_state.setText(authorStatePic.stateStr);
		if("2".equals(authorStatePic.state)){
			TextView view = (TextView)this.view.findViewById(R.id.tv_auth_reason);
			view.setText("失败原因："+authorStatePic.comment);
			view.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void initTitleBar() {
		// Rebinds action_back the same way onCreateView does and sets the fixed title text.
		action_back = (ImageView) view.findViewById(R.id.action_back);
		action_title = (TextView) view.findViewById(R.id.action_title);
		action_title.setText("负责人认证");
	}

	@Override
	public void setSelectedFragment(YXBaseFragment selectedFragment) {
		
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	/**
	 * Posts the token, uid and type "11" asynchronously, and GsonCallBack parses the body into
	 * DataResp<AuthorStatePic>. Only a reply whose success() is true replaces authorStatePic and
	 * refreshes the form. A failed reply and a transport error both just show a toast, leaving the
	 * form as inflated.
	 */
	private void getStatus(){
		
		RequestBody body = new FormEncodingBuilder()
			.add("token", CompressUrl.getToken())
			.add("uid", SPUtils.getUid(YXApplication.getAppContext()))
			.add("type", "11")
			.build();
		
		Request request = new Request.Builder().post(body).url(CompressUrl.getAuthAuditUrl()).build();
		
		YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<AuthorStatePic>>() {

			@Override
			public void onSuccess(Headers responseHeaders,
									DataResp<AuthorStatePic> authorStatePicDataResp) {
				if(authorStatePicDataResp.success()){
					authorStatePic = authorStatePicDataResp.data;
					initData();
				} else {
					Toast.makeText(YXApplication.getAppContext(), "获取状态失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(int httpCode, Request request, Exception e) {
				Toast.makeText(YXApplication.getAppContext(), "获取状态失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
