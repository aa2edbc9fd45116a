/*
 * Lets the user edit an existing one-to-one course and save it, or save and publish it, to the
 * server. onCreate reads the course from the arguments, and the form is then filled from
 * courseData. Sub-screens for category, discount, offers, syllabus, details and photos write their
 * results back into the shared courseData, mPhotos and deletedPhotosId. onResume redraws the
 * summary texts from that state, and submit turns it into a form POST. onCreate must run before
 * onCreateView, because initView reads courseData.
 */
package cn.lanvevia.org.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalnozo.okcallback.JSONObjectCallBack;
import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.adapter.GalleryAdapter;
import cn.lanvevia.org.adapter.ImageViewPagerAdapter;
import cn.lanvevia.org.bean.CourseBaseBean;
import cn.lanvevia.org.bean.Dagang;
import cn.lanvevia.org.bean.EditOne2OneCourseBean;
import cn.lanvevia.org.bean.Photo;
import cn.lanvevia.org.bean.Subject;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.upload.Bimp;
import cn.lanvevia.org.util.SubjectOption;
import cn.lanvevia.org.util.SubjectUtils;
import cn.lanvevia.org.util.T;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CourseOne2OneEditFragment extends YXBaseFragment implements View.OnClickListener {
	public static final String TAG = CourseOne2OneEditFragment.class.getSimpleName();
	/**
	 * Built once and cached across onCreateView calls, so edits survive when a sub-screen replaces
	 * this fragment and the user comes back.
	 */
	View view;
	private EditText course_name;
	private EditText age_min;
	private EditText age_max;
	private EditText course_length;
	private EditText per_length;
	private EditText oldPrice;
	private TextView tx_coursetype;
	private TextView tx_coursecategory;
	private TextView tx_course_method;
	private TextView tx_youhui;
	private TextView tv_add_photo;
	private TextView tv_clickadd;
	private TextView tv_xiangxi;
	private TextView tv_save;
	private TextView tv_save_fabu;
	private RelativeLayout course_type;
	private RelativeLayout course_category;
	private RelativeLayout course_method;
	private RelativeLayout youhui;
	private RelativeLayout rl_addphoto;
	private RelativeLayout add_dagang;
	private RelativeLayout add_xiangxi;
	private ListView areaListView;
	/**
	 * The only choice the teaching-method dialog offers; submit sends teach_way "7" whatever is
	 * picked here.
	 */
	private String[] coursemethod = new String[] { "机构教室" };
	/**
	 * Replaced by courseData.pics in onCreate, and later by the list the gallery hands back in
	 * onSubmit.
	 */
	private List<Photo> mPhotos = new ArrayList<>();
	/**
	 * Server ids of photos removed in the gallery, sent as the del_img_ids JSON array on submit.
	 */
	private List<String> deletedPhotosId = new ArrayList<>();
	/**
	 * Shared with every sub-screen opened from here; their save listeners write into it and
	 * showDetail and submit read from it.
	 */
	private CourseBaseBean.CourseData<List<CourseBaseBean.YouHuiEntity>, List<EditOne2OneCourseBean.Syllabu>> courseData;
	private EditOne2OneCourseBean mEditCourseBean;
	private TextView zhekouTextView;
	private TextView zhekoujiaTextView;
	/**
	 * Discount rate in percent, where 85 means 85% of the full price. It stays 0, meaning no
	 * discount, when discount_rate is not a whole number.
	 */
	private int zhekou;

	/**
	 * The system recreates the fragment through this constructor; the course comes back from the
	 * arguments.
	 */
	public CourseOne2OneEditFragment() {
	}

	/**
	 * Stores the bean under "course", so onCreate finds it both here and after the system
	 * recreates the fragment through the empty constructor.
	 */
	public CourseOne2OneEditFragment(EditOne2OneCourseBean mEditCourseBean) {
		Bundle args = new Bundle();
		args.putSerializable("course", mEditCourseBean);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires a "course" argument; without one, getArguments or the cast result is null and
		// the next line throws.
		mEditCourseBean = (EditOne2OneCourseBean) getArguments().getSerializable("course");
		courseData = mEditCourseBean.data;
		mPhotos = courseData.pics;
		try {
			zhekou = Integer.parseInt(courseData.discount_rate);
		} catch (NumberFormatException ignored) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so a reused view is first detached from its old
		// container before it is returned again.
		if (view == null) {
			view = inflater.inflate(R.layout.course_edit_one, container, false);
			initView();
		} else {
			ViewGroup vg = (ViewGroup) view.getParent();
			if (vg != null) {
				vg.removeView(view);
			}
		}
		return view;
	}

	/**
	 * initTitleBar runs first because it wires the back arrow to onClick. The course_type row gets
	 * no click listener, so the type is only shown.
	 */
	private void initView() {
		initTitleBar();

		course_name = (EditText) view.findViewById(R.id.course_name);
		age_min = (EditText) view.findViewById(R.id.age_min);
		age_max = (EditText) view.findViewById(R.id.age_max);
		course_length = (EditText) view.findViewById(R.id.course_length);
		per_length = (EditText) view.findViewById(R.id.per_length);
		oldPrice = (EditText) view.findViewById(R.id.totalprice);
		oldPrice.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				float price = 0;
				try {
					price = Float.parseFloat(s.toString());
				} catch (NumberFormatException ignored) {
				}
				// With no discount, the discounted-price label simply mirrors the typed price.
				if (zhekou == 0) {
					zhekoujiaTextView.setText(s.toString());
				} else {
					DecimalFormat df1 = new DecimalFormat("###.##");
					// The discounted price is price * zhekou / 100, formatted with at most two
					// decimals, so 199 at 85 gives "169.15"; a decimal price is discounted too. A
					// non-numeric price leaves price at 0 and shows "0".
					zhekoujiaTextView.setText(df1.format(price / 100d * zhekou));
				}
			}
		});
		tx_coursetype = (TextView) view.findViewById(R.id.tx_coursetype);
		tx_coursecategory = (TextView) view.findViewById(R.id.tx_coursecategory);
		tx_course_method = (TextView) view.findViewById(R.id.tx_course_method);
		tx_youhui = (TextView) view.findViewById(R.id.tx_youhui);
		tv_add_photo = (TextView) view.findViewById(R.id.tv_add_photo);
		tv_clickadd = (TextView) view.findViewById(R.id.tv_clickadd);
		tv_xiangxi = (TextView) view.findViewById(R.id.tv_xiangxi);
		tv_save = (TextView) view.findViewById(R.id.tv_save_edit);
		tv_save_fabu = (TextView) view.findViewById(R.id.tv_save_fabu_edit);
		course_type = (RelativeLayout) view.findViewById(R.id.course_type);
		course_category = (RelativeLayout) view.findViewById(R.id.course_category);
		course_method = (RelativeLayout) view.findViewById(R.id.course_method);
		youhui = (RelativeLayout) view.findViewById(R.id.youhui);
		rl_addphoto = (RelativeLayout) view.findViewById(R.id.rl_addphoto);
		add_dagang = (RelativeLayout) view.findViewById(R.id.add_dagang);
		add_xiangxi = (RelativeLayout) view.findViewById(R.id.add_xiangxi);
		course_category.setOnClickListener(this);
		course_method.setOnClickListener(this);
		youhui.setOnClickListener(this);
		rl_addphoto.setOnClickListener(this);
		add_dagang.setOnClickListener(this);
		add_xiangxi.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		tv_save_fabu.setOnClickListener(this);

		zhekouTextView = (TextView) view.findViewById(R.id.tv_add_course_zhekou);
		zhekoujiaTextView = (TextView) view.findViewById(R.id.tv_add_course_zhekoujia);
		view.findViewById(R.id.vg_add_course_zhekou).setOnClickListener(this);

		// Must run after every view above has been looked up, since it writes into all of them.
		initData2Viwe();
	}


	private void initData2Viwe() {
		course_name.setText(courseData.course_name);
		tx_coursetype.setText(courseData.course_type_str);
		tx_coursecategory.setText(courseData.cate_name);
		tx_course_method.setText(courseData.teach_way_str);
		age_min.setText(courseData.age_min);
		age_max.setText(courseData.age_max);
		course_length.setText(courseData.period_num);
		per_length.setText(courseData.period_length);
		oldPrice.setText(courseData.old_price);
		// Temporary raw rate; setZheKou at the end of initData2Viwe replaces it with the formatted
		// text.
		zhekouTextView.setText(courseData.discount_rate);
		// Runs after oldPrice.setText, whose watcher has just written a computed price here, so
		// the stored server price is what shows first.
		zhekoujiaTextView.setText(courseData.price);
		tx_youhui.setText(courseData.is_discount);
		tv_clickadd.setText(courseData.intro);
		tv_xiangxi.setText(courseData.info);
		// The publish button appears only when the stored "FUZERENZHENG" flag is true.
		boolean renzheng = (boolean) SPUtils.get(YXApplication.getAppContext(), "FUZERENZHENG", false);
		tv_save_fabu.setVisibility(renzheng ? View.VISIBLE : View.GONE);
		// A save_type of "2" is a published course (submit sends "2" to publish), so the plain
		// save button, which sends "1", is relabelled to un-publish.
		if ("2".equals(courseData.save_type))
			tv_save.setText("取消发布");
		setZheKou(zhekou);
	}

	/**
	 * Shows the rate as tenths of the full price: 85 gives "8.5折" (85/10=8, 85%10=5), and 7 gives
	 * "0.7折". Values outside 1..99 show the no-discount text.
	 */
	private void setZheKou(int zhekou) {
		if (zhekou < 1 || zhekou > 99) {
			zhekouTextView.setText("无折扣");
		} else {
			zhekouTextView.setText(zhekou / 10 + "." + zhekou % 10 + "折");
		}
	}

	/**
	 * Opens the discount picker seeded from courseData.discount_rate. onSave keeps the zhekou
	 * field, discount_rate, price and both labels in step.
	 */
	private void onClickZheKou() {
		int zhekou = 0;
		try {
			zhekou = Integer.parseInt(courseData.discount_rate);
		} catch (NumberFormatException ignored) {
		}
		ZhekouFloatFragment fragment = ZhekouFloatFragment.newInstance(zhekou, new ZhekouFloatFragment.OnSaveListener() {
			@Override
			public void onSave(int zhekou) {
				CourseOne2OneEditFragment.this.zhekou = zhekou;
				courseData.discount_rate = String.valueOf(zhekou);
				DecimalFormat df1 = new DecimalFormat("###.##");
				float price = 0;
				try {
					// The price is read with parseFloat here, as in the text watcher above, so a
					// decimal price is discounted in both.
					price = Float.parseFloat(oldPrice.getText().toString());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Example: a price of 200 at 85 gives "170". A rate of 0 or 100 and above falls
				// back to the stored old_price, not the typed text.
				if (zhekou > 0 && zhekou < 100)
					courseData.price = df1.format(price / 100d * zhekou);
				else
					courseData.price = courseData.old_price;
				setZheKou(zhekou);
				zhekoujiaTextView.setText(courseData.price);
			}
		});
		// add rather than replace keeps this fragment's view alive under the picker; the back
		// stack entry lets back close the picker.
		getFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment)
				.addToBackStack(TAG)
				.commit();
	}

	@Override
	public void onClick(View v) {
		// The keyboard is dismissed first. Nothing else runs when NetWorkHelper.breakViewClick
		// returns true for the root view.
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		if (NetWorkHelper.breakViewClick(view)) {
			return;
		}
		switch (v.getId()) {
			case R.id.action_back:
				getFragmentManager().popBackStack();
				break;
			case R.id.course_category:
				SubjectOption option = new SubjectOption.Builder().setTitle("课程分类").setType(SubjectOption.TYPE_USER_SELECTED).build();
				// The picker starts from the current selection, and onSave replaces it. The
				// category text is redrawn by showDetail when this screen resumes.
				SubjectFragment fragment = SubjectFragment.newInstance(option, courseData.fn_android);
				fragment.setOnSaveListener(new SubjectFragment.OnSaveListener() {
					@Override
					public void onSave(List<Subject> subjects) {
						courseData.fn_android = subjects;
					}
				});
				getFragmentManager().beginTransaction()
						.addToBackStack("CourseOne2OneEditFragment")
						.replace(android.R.id.content, fragment)
						.commit();
				break;
			case R.id.course_method:
				// Choosing an item only changes the label and closes the dialog; nothing is stored
				// in courseData.
				final AlertDialog ad = new AlertDialog.Builder(
						getActivity()).setTitle("选择上课方式").setSingleChoiceItems(coursemethod, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						tx_course_method.setText(coursemethod[arg1]);
						arg0.dismiss();
					}
				}).create();

				areaListView = ad.getListView();

				ad.show();
				break;
			case R.id.vg_add_course_zhekou:
				onClickZheKou();
				break;
			case R.id.youhui:

				addFov();
				break;
			case R.id.add_dagang:
				editDagang();
				break;
			case R.id.add_xiangxi:
				// Receives the same bean whose data is courseData, plus the current details text;
				// showDetail shows courseData.info again on return.
				getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
						new AddCourseDetailFragment(mEditCourseBean, tv_xiangxi.getText().toString()))
						.addToBackStack("AddCourseThreeFragment").commit();
				break;
			case R.id.rl_addphoto:
				onClickAddPhoto();
				break;
			case R.id.tv_save_edit:
				submit("1");
				break;
			case R.id.tv_save_fabu_edit:

				//发布要提示，详细介绍和课程大纲为空
				if (courseData.syllabus.size() == 0) {
					T.showShort(YXApplication.applicationContext, "课程大纲填写不完整,不能发布");
					break;
				}
				if (TextUtils.isEmpty(courseData.info)) {
					T.showShort(YXApplication.applicationContext, "详细介绍填写不完整,不能发布");
					break;
				}

				submit("2");
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the offer editor only when the lesson count and price are filled in and both are above
	 * zero.
	 */
	private void addFov() {
		String courseLength = course_length.getText().toString().trim();
		String totalPrice = oldPrice.getText().toString().trim();
		if (TextUtils.isEmpty(courseLength) || TextUtils.isEmpty(totalPrice)) {
			T.showShort(YXApplication.getAppContext(), "请先填写课时数及单价");
			return;
		}
		// The lesson count is a whole number; the price may have decimals, as the offer screen
		// reads it with parseFloat.
		if (Integer.parseInt(courseLength) > 0 && Float.parseFloat(totalPrice) > 0) {

			int courseLengthCount = Integer.valueOf(courseLength);
			// When there are fewer lessons than offers, entries with an index above the lesson
			// count are removed. Example: count 3 and 6 entries removes indices 5 and 4, leaving
			// 4. The loop walks from the end so removals don't shift entries not yet checked.
			if (courseLengthCount < this.courseData.discount.size()) {
				// 进行修改
				for (int i = this.courseData.discount.size() - 1; i >= 0; i--) {
					if (i > courseLengthCount) {
						this.courseData.discount.remove(i);
					}
				}
			}
			// Written into courseData before navigating, so the offer screen, which gets
			// mEditCourseBean, sees the current form values.
			courseData.period_num = courseLength;
			courseData.price = totalPrice;
			getActivity().getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, EditCourseFovFragment.newInstance(mEditCourseBean))
					.addToBackStack("AddCourseTwoOneFragment").commit();
		} else {
			T.showShort(YXApplication.getAppContext(), "请先填写课时数及单价");
		}
	}

	private void editDagang() {
		//需要得到这个课程的总课时数
		EditOne2OneCourseBean mEditCourseBean = new EditOne2OneCourseBean();
		mEditCourseBean.data = courseData;
		String ds = course_length.getText().toString().trim();
		// The field takes digits only, so an empty one is the case to refuse.
		if (TextUtils.isEmpty(ds)) {
			T.showShort(YXApplication.getAppContext(), "请先填写课时数");
			return;
		}
		int editnum = Integer.parseInt(ds);
		AddCourseDaGangOneFragment addCourseDaGangOneFragment = AddCourseDaGangOneFragment.newInstance(mEditCourseBean,
				tv_clickadd.getText().toString(), editnum);
		addCourseDaGangOneFragment.setOnSaveListener(new AddCourseDaGangOneFragment.OnSaveListener() {
			@Override
			public void onSave(List<Dagang> syllabu, String info) {
				//需要进行转码
				int count = syllabu.size();
				List<EditOne2OneCourseBean.Syllabu> syllabus = new ArrayList<>(count);
				for (int i = 0; i < count; i++) {
					EditOne2OneCourseBean.Syllabu entry = new EditOne2OneCourseBean.Syllabu();
					entry.period = syllabu.get(i).jie;
					entry.title = syllabu.get(i).des;
					syllabus.add(entry);
				}

				courseData.syllabus = syllabus;
				courseData.intro = info;
			}
		});
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, addCourseDaGangOneFragment).addToBackStack("AddCourseThreeFragment")
				.commit();
	}

	private void submit(final String save_type) {// type1 保存并取消发布 2保存并发布
		// Both buttons are disabled to block a second submit. Every early return re-enables them,
		// and afterAll re-enables them once the request ends.
		tv_save.setClickable(false);
		tv_save_fabu.setClickable(false);

		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("course_id", courseData.course_id);
		String courseName = course_name.getText().toString().trim();
		// The trimmed name must be at least 2 characters; " a " is refused.
		if (courseName.length() < 2) {
			T.showShort(YXApplication.getAppContext(), "课程名称不能少于2个字");
			tv_save.setClickable(true);
			tv_save_fabu.setClickable(true);
			return;
		} else {
			builder.add("course_name", courseName);
			builder.add("course_type", "2");
			builder.add("role", "3");
			builder.add("token", CompressUrl.getToken());
			StringBuffer sb = new StringBuffer();
			// Flattens the selected subjects and joins their ids with commas, dropping the leading
			// comma: ids 3 and 7 give "3,7", and no subjects give "".
			List<Subject> subjects = SubjectUtils.level2List(courseData.fn_android);
			for (Subject sub : subjects) {
				sb.append(",").append(sub.id);
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(0);
			}
			builder.add("cate_ids", sb.toString());
			builder.add("teach_way", "7");
			// Submitting is refused only when all five fields are empty; if any one is filled, the
			// request goes ahead with the others sent as empty strings.
			if (TextUtils.isEmpty(age_min.getText()) && TextUtils.isEmpty(age_max.getText())
					&& TextUtils.isEmpty(course_length.getText()) && TextUtils.isEmpty(per_length.getText())
					&& TextUtils.isEmpty(oldPrice.getText())) {
				T.showShort(YXApplication.getAppContext(), "请将信息补充完整再提交.");
				tv_save.setClickable(true);
				tv_save_fabu.setClickable(true);
			} else {
				builder.add("age_min", age_min.getText() + "");
				builder.add("age_max", age_max.getText() + "");
				builder.add("period_num", course_length.getText() + "");
				builder.add("period_length", per_length.getText() + "");
				builder.add("old_price", oldPrice.getText() + "");
				// The price sent is the displayed discounted price, and the rate is the zhekou
				// field, not courseData.discount_rate.
				builder.add("price", zhekoujiaTextView.getText().toString());
				builder.add("discount_rate", String.valueOf(zhekou));


				builder.add("api_version", "1");

				//课程优惠
				String discount = "[]";
				// Sends "[]" when the course has no offer type or the offer list is empty;
				// otherwise it sends the offer list as a Gson array.
				if (!courseData.isYouhui) {
					//课程没有设置优惠类型
					discount = "[]";
				} else if (courseData.discount.size() > 0) {
					Gson gson = new Gson();
					discount = gson.toJson(courseData.discount);
				}
				builder.add("discount", discount);

				///////////////////////////课程图片//////////////////////////////
				List<String> pics = new ArrayList<>();

				// Only local photos are uploaded, so a non-empty path not starting with "http".
				// Server photos are kept unless their id is in del_img_ids.
				for (Photo photo : mPhotos) {//上传图片
					if (!TextUtils.isEmpty(photo.path) && !photo.path.startsWith("http")) {
						try {
							String path = photo.path;
							if (path.startsWith("file://")) path = path.substring(7);
							Bitmap bitmap = Bimp.revitionImageSize(path);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// Each image is encoded as a JPEG at quality 100 and then as Base64
							// with DEFAULT flags, which breaks the text into lines. An IOException
							// drops only that photo.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							bitmap.recycle();
							byte[] bs = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
							pics.add(new String(bs));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				Gson gson = new Gson();
				String pic = gson.toJson(pics);
				builder.add("pics", pic);
				builder.add("del_img_ids", gson.toJson(deletedPhotosId));
				//////////////////////////////////////////////////////////

				///////////////////////////课程大纲//////////////////////////////

				List<Map<String, String>> list = new ArrayList<>();
				// Each entry keeps its own period, so a blank lesson leaves a gap.
				for (int i = 0; i < courseData.syllabus.size(); i++) {
					Map<String, String> mapp = new HashMap<>();
					mapp.put("period", courseData.syllabus.get(i).period);
					mapp.put("title", courseData.syllabus.get(i).title);
					list.add(mapp);
				}
				String syllabusjson = gson.toJson(list);
				builder.add("syllabus", syllabusjson);
				// A null intro or info is sent as an empty string.
				builder.add("intro", courseData.intro == null ? "" : courseData.intro);
				builder.add("info", courseData.info == null ? "" : courseData.info);

				builder.add("save_type", save_type);

				Request request = new Request.Builder()
						.url(CompressUrl.getLessonUpDate())
						.post(builder.build())
						.build();
				// The response handling runs asynchronously; afterAll receives whether the call
				// succeeded and re-enables the save buttons in either case.
				YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new JSONObjectCallBack() {
					@Override
					public void onSuccess(Headers headers, JSONObject response) {
						try {
							int code = response.optInt("code", 0);
							// A missing "code" is read as 0, i.e. success. On success the course
							// list is told to refresh before this screen leaves the back stack; a
							// screen no longer shown (left, or under an editor) pops nothing.
							if (code == 0) {
								T.showShort(YXApplication.getAppContext(), "修改成功");
								EventBus.getDefault().post(RefreshEvent.newInstance(CourseManagerFragment.class));
								if (isAdded()) getFragmentManager().popBackStack();
							} else {
								// Shows the server's "msg" text; any exception while handling the
								// response is swallowed.
								T.showShort(YXApplication.getAppContext(), response.optString("msg"));
							}
						} catch (Exception e) {

						}

					}

					@Override
					public void onError(int i, Request request, Exception e) {
						T.showShort(YXApplication.getAppContext(), "更新失败，请检查网络");
					}

					@Override
					protected void afterAll(boolean successful) {
						super.afterAll(successful);
						tv_save.setClickable(true);
						tv_save_fabu.setClickable(true);
					}
				});
			}
		}
	}

	private void onClickAddPhoto() {
		GalleryFragment.OnPhotoChangeListener changeListener = new GalleryFragment.OnPhotoChangeListener() {
			@Override
			public void onSubmit(List<Photo> photos) {
				mPhotos = photos;
			}

			@Override
			public void onPhotoDelete(ImageViewPagerAdapter adapter, int pos, List<Photo> photos, Photo photo) {
				// An id of "0" marks a photo added in this session, so there is nothing to delete
				// on the server.
				if (!"0".equals(photo.id))
					deletedPhotosId.add(photo.id);
				adapter.remove(photo);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onPhotoAdd(GalleryAdapter adapter, List<String> selectedPhoto) {
				if (selectedPhoto != null) {
					for (String path : selectedPhoto) {
						Photo photo = new Photo();
						photo.id = "0";
						photo.path = "file://" + path;
						boolean flag = false;
						for (Photo item : mPhotos) {
							if (photo.path.equals(item.path)) {
								flag = true;
								break;
							}
						}
						if (flag) continue;
						mPhotos.add(photo);
					}
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onGetData(GalleryAdapter adapter) {
				// Hands the gallery the mPhotos list itself, so its additions and removals act on
				// the same list.
				adapter.setDateSet(mPhotos);
			}
		};
		GalleryFragment fragment = new GalleryFragment("课程照片", 9, true, changeListener);
		getFragmentManager().beginTransaction()
				.addToBackStack("")
				.replace(android.R.id.content, fragment, GalleryFragment.TAG)
				.commit();
	}


	/**
	 * Sub-screens replace this fragment and write into courseData, so the summary texts are
	 * redrawn each time it comes back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		showDetail();
	}

	/**
	 * Overrides the raw intro and info set by initData2Viwe, showing a tap hint when either is
	 * empty, and shows the photo count, for example "3张".
	 */
	private void showDetail() {// 自动填充内容
		if (courseData.isYouhui) {
			tx_youhui.setText("有优惠套餐");
		} else {
			tx_youhui.setText("无优惠(点击设置优惠信息)");
		}
		if (courseData.info == null || courseData.info.isEmpty()) {
			tv_xiangxi.setText("点击编辑");
		} else {
			tv_xiangxi.setText(courseData.info);
		}
		if (courseData.intro == null || courseData.intro.isEmpty()) {
			tv_clickadd.setText("点击添加");
		} else {
			tv_clickadd.setText(courseData.intro);
		}
		if (mPhotos == null || mPhotos.size() == 0) {
			tv_add_photo.setText("0张");
		} else {
			tv_add_photo.setText(mPhotos.size() + "张");
		}
		tx_coursecategory.setText(SubjectUtils.getString(courseData.fn_android));
	}

	@Override
	public void initTitleBar() {
		TextView tv_action_title = (TextView) view.findViewById(R.id.action_title);
		tv_action_title.setText("修改课程信息");
		ImageView iv_action_back = (ImageView) view.findViewById(R.id.action_back);
		iv_action_back.setOnClickListener(this);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
