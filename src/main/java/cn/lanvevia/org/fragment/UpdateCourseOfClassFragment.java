/*
 * Lets the user edit an existing course and send the changes to the server, either as a plain save
 * ("1") or a publish ("2"). The course bean comes in through the fragment arguments. It is edited
 * in place as courseData, and typed fields are copied into it only at submit time. Syllabus,
 * outline and detail edits come back from child fragments through the shared mCourse and are
 * copied in onResume. Photos pass through the gallery listener into mPhotos. submit runs the
 * checks in inflateModelData, then buildRequest, then one asynchronous POST whose callback
 * re-enables the buttons.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.JSONObjectCallBack;
import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.adapter.GalleryAdapter;
import cn.lanvevia.org.adapter.ImageViewPagerAdapter;
import cn.lanvevia.org.bean.Course;
import cn.lanvevia.org.bean.CourseBaseBean;
import cn.lanvevia.org.bean.EditMoreCourseBean;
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
import cn.lanvevia.org.widget.time.ScreenInfo;
import cn.lanvevia.org.widget.time.WheelMain;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class UpdateCourseOfClassFragment extends YXBaseFragment implements View.OnClickListener {

	public static final String TAG = UpdateCourseOfClassFragment.class.getSimpleName();

	// 课程名称
	private EditText et_course_name;
	// 课程分类
	private RelativeLayout vg_course_category;
	private TextView tv_coursetype;
	private TextView tv_coursecategory;

	// 上课方式
	private TextView tv_course_method;
	private RelativeLayout vg_course_method;
	// 上课时间
	private TextView tv_begin_time;
	private RelativeLayout vg_begin_time;
	private RelativeLayout vg_people;
	// 优惠
	private TextView tv_youhui;
	private RelativeLayout youhui;

	// 人数
	private EditText et_student_min_number;
	private EditText et_student_max_number;
	// 课程总数
	private EditText et_course_number;
	// 每节时长
	private EditText et_per_length;
	// 原价
	private EditText oldPriceEditText;
	private EditText et_age_min;
	private EditText et_age_max;
	private TextView zhekouTextView;
	private TextView zhekoujiaTextView;
	/**
	 * Rate out of 100 taken from discount_rate, set to 0 when that text is missing or not an
	 * integer; it scales the original price shown in zhekoujiaTextView.
	 */
	private int zhekou;
	// 添加大纲
	private RelativeLayout vg_add_dagang;
	// 添加详细讲义
	private RelativeLayout vg_add_xiangxi;
	private TextView tv_add_photo;
	// 保存按钮
	private TextView tv_save;
	// 发布按钮
	private TextView tv_save_fabu;

	private TextView tv_xiangxi;
	private TextView tv_dagang;
	private ListView areaListView;

	private View view;

	int selectedYouhui = 0;
	/**
	 * Holder shared with the syllabus, outline and detail child fragments, which write their
	 * results into it; its syllabu starts as the same list object as courseData.syllabus.
	 */
	private Course mCourse = new Course();

	/**
	 * The bean read from the arguments in onCreate; every screen edit ends up in its fields, and
	 * buildRequest reads them back out.
	 */
	private CourseBaseBean.CourseData<String, List<Course.Syllabus>> courseData;

	private String[] coursemethod = {"机构教室 "};

	private String[] youhuis = {"无优惠", "首节上课免费"};

	/**
	 * Starts as the very list held in courseData.pics; onPhotoAdd appends to it, and a gallery
	 * submit may replace it.
	 */
	private List<Photo> mPhotos;

	private boolean inProgress;

	/**
	 * Server ids of photos removed in the gallery, sent as del_img_ids so the server can drop
	 * them.
	 */
	private List<String> deletedPhotosId = new ArrayList<>();

	/**
	 * The system recreates the fragment through this constructor; the course comes back from the
	 * arguments.
	 */
	public UpdateCourseOfClassFragment(){}

	/**
	 * The course is stored in the arguments rather than a field, so onCreate can read it back
	 * after the system rebuilds the fragment through the empty constructor.
	 */
	public UpdateCourseOfClassFragment(EditMoreCourseBean mEditCourseBean) {
		Bundle args = new Bundle();
		args.putSerializable("course", mEditCourseBean);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		courseData = ((EditMoreCourseBean) getArguments().getSerializable("course")).data;

		// Null photo, syllabus and category lists are replaced with empty ones, so the later loops
		// over mPhotos, syllabus and fn_android can iterate without a null check.
		if (courseData.pics == null) {
			courseData.pics = new ArrayList<>();
		}
		if (courseData.syllabus == null) {
			courseData.syllabus = new ArrayList<>();
		}

		mCourse.syllabu = courseData.syllabus;
		mPhotos = courseData.pics;

		if (courseData.fn_android == null) {
			courseData.fn_android = new ArrayList<>();
		}

		mCourse.dagang = courseData.intro;
		mCourse.detail = courseData.info;

		try {
			// For example, "85" gives 85, while null or "8.5" throws and falls back to 0.
			zhekou = Integer.parseInt(courseData.discount_rate);
		} catch (NumberFormatException ignored) {
			zhekou = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated view is kept across back-stack trips. When the screen returns after a
		// replace, the old view is detached from its former parent and reused, so typed text
		// survives and showData does not overwrite it.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_update_course_of_class, container, false);
			initTitleBar();
			initView();
			showData();
		} else {
			ViewGroup vg = (ViewGroup) view.getParent();
			if (vg != null) {
				vg.removeView(view);
			}
		}
		return view;
	}

	private void initView() {

		et_course_name = (EditText) view.findViewById(R.id.course_name);
		vg_course_category = (RelativeLayout) view.findViewById(R.id.course_category);

		tv_coursetype = (TextView) view.findViewById(R.id.tx_coursetype);
		tv_coursecategory = (TextView) view.findViewById(R.id.tx_coursecategory);
		vg_course_category.setOnClickListener(this);

		tv_course_method = (TextView) view.findViewById(R.id.tx_course_method);
		tv_begin_time = (TextView) view.findViewById(R.id.tx_start_time);
		tv_youhui = (TextView) view.findViewById(R.id.tx_youhui);

		vg_course_method = (RelativeLayout) view.findViewById(R.id.course_method);
		vg_people = (RelativeLayout) view.findViewById(R.id.people);
		vg_begin_time = (RelativeLayout) view.findViewById(R.id.start_time);
		youhui = (RelativeLayout) view.findViewById(R.id.youhui);

		et_student_min_number = (EditText) view.findViewById(R.id.low_number);
		et_student_max_number = (EditText) view.findViewById(R.id.hi_number);
		et_course_number = (EditText) view.findViewById(R.id.course_length);
		// showData overwrites this with period_num, so "0" only stays when that value is null.
		et_course_number.setText("0");
		et_per_length = (EditText) view.findViewById(R.id.per_length);
		oldPriceEditText = (EditText) view.findViewById(R.id.totalprice);
		oldPriceEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Non-numeric text leaves the price at 0. With a nonzero rate the shown price then
				// becomes "0"; with rate 0 the raw text is copied through.
				float price = 0;
				try {
					price = Float.parseFloat(s.toString());
				} catch (NumberFormatException ignored) {

				}
				if (zhekou == 0) {
					zhekoujiaTextView.setText(s.toString());
				} else {
					DecimalFormat df1 = new DecimalFormat("###.##");
					// For example, "200" at rate 85 gives 200 / 100.0 * 85 = 170.0, shown as
					// "170"; "99.99" gives 84.9915, shown as "84.99".
					zhekoujiaTextView.setText(df1.format(price / 100.0 * zhekou));
				}
			}
		});

		et_age_min = (EditText) view.findViewById(R.id.age_min);
		et_age_max = (EditText) view.findViewById(R.id.age_max);
		vg_course_method.setOnClickListener(this);
		vg_people.setOnClickListener(this);
		vg_begin_time.setOnClickListener(this);
		youhui.setOnClickListener(this);


		vg_add_dagang = (RelativeLayout) view.findViewById(R.id.add_dagang);
		vg_add_xiangxi = (RelativeLayout) view.findViewById(R.id.add_xiangxi);
		tv_add_photo = (TextView) view.findViewById(R.id.tv_add_photo);
		tv_xiangxi = (TextView) view.findViewById(R.id.tv_xiangxi);
		tv_dagang = (TextView) view.findViewById(R.id.tv_dagang);

		tv_save = (TextView) view.findViewById(R.id.tv_save);
		tv_save_fabu = (TextView) view.findViewById(R.id.tv_save_fabu);

		// The publish button is shown only when this stored flag is true; without it only the
		// plain save is offered.
		boolean isDuty = (boolean) SPUtils.get(YXApplication.getAppContext(), "FUZERENZHENG", false);
		if (!isDuty) {
			tv_save_fabu.setVisibility(View.GONE);
		}

		// For a course whose save_type is "2", the first button only changes its label; it still
		// submits "1".
		if ("2".equals(courseData.save_type)) {
			tv_save.setText("取消发布");
		}
		// The stored offer ("" none, "1" first lesson free) is shown, so a save keeps it.
		tv_youhui.setText(youhuis["1".equals(courseData.discount) ? 1 : 0]);

		tv_save.setOnClickListener(this);
		tv_save_fabu.setOnClickListener(this);
		vg_add_dagang.setOnClickListener(this);
		vg_add_xiangxi.setOnClickListener(this);
		tv_add_photo.setOnClickListener(this);
		zhekouTextView = (TextView) view.findViewById(R.id.tv_add_course_zhekou);
		zhekoujiaTextView = (TextView) view.findViewById(R.id.tv_add_course_zhekoujia);

		view.findViewById(R.id.vg_add_course_zhekou).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Child fragments for the syllabus, outline and detail write into mCourse. Copying those
		// fields back on every resume makes the returned edits appear in showDetail and reach the
		// request; the typed fields are filled once, in onCreateView.
		courseData.syllabus = mCourse.syllabu;
		courseData.intro = mCourse.dagang;
		courseData.info = mCourse.detail;
		// Runs on the first display too, after onCreateView, so the category, photo count,
		// outline, detail and rate labels are always filled here rather than in showData.
		showDetail();
	}

	/**
	 * Sets the price label after the original price, because setting oldPriceEditText fires its
	 * watcher and recalculates the label; the later call restores the stored price.
	 */
	private void showData() {

		et_course_name.setText(courseData.course_name);
		tv_coursetype.setText(courseData.course_type_str);
		tv_course_method.setText(courseData.teach_way_str);

		et_age_min.setText(courseData.age_min);
		et_age_max.setText(courseData.age_max);
		et_student_min_number.setText(courseData.student_min);
		et_student_max_number.setText(courseData.student_max);
		et_course_number.setText(courseData.period_num);
		et_per_length.setText(courseData.period_length);
		oldPriceEditText.setText(courseData.old_price);
		zhekoujiaTextView.setText(courseData.price);
		tv_begin_time.setText(courseData.begin_time);
	}

	private void showDetail() {
		showCategory();
		// With no photos a prompt is shown; otherwise the count, e.g. three photos give "3张".
		if (mPhotos == null || mPhotos.size() == 0) {
			tv_add_photo.setText("添加照片");
		} else {
			tv_add_photo.setText(mPhotos.size() + "张");
		}
		tv_dagang.setText(courseData.intro);
		tv_xiangxi.setText(courseData.info);

		setZheKou(zhekou);
	}

	private void setZheKou(int zhekou) {
		// Only 1 to 99 are shown as a rate. For example, 85 gives "8" + "." + "5" + "折", and 5
		// gives "0.5折"; 0 or 100 show the no-rate text.
		if (zhekou < 1 || zhekou > 99) {
			zhekouTextView.setText("无折扣");
		} else {
			zhekouTextView.setText((zhekou / 10) + "." + (zhekou % 10) + "折");
		}
	}

	private void onClickZheKou() {
		// The picker opens at the stored discount_rate, which onSave keeps equal to the zhekou
		// field.
		int zekou = 0;
		try {
			zekou = Integer.parseInt(courseData.discount_rate);
		} catch (NumberFormatException ignored) { }
		ZhekouFloatFragment fragment = ZhekouFloatFragment.newInstance(zekou, new ZhekouFloatFragment.OnSaveListener() {
			@Override
			public void onSave(int zhekou) {
				UpdateCourseOfClassFragment.this.zhekou = zhekou;
				courseData.discount_rate = String.valueOf(zhekou);
				DecimalFormat df1 = new DecimalFormat("###.##");
				float price = 0;
				try {
					price = Float.parseFloat(oldPriceEditText.getText().toString());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Outside 1 to 99 the discounted price falls back to the stored old_price value,
				// not the text currently in oldPriceEditText.
				if (zhekou > 0 && zhekou < 100) {
					courseData.price = df1.format(price / 100.0 * zhekou);
				} else {
					courseData.price = courseData.old_price;
				}
				setZheKou(zhekou);
				zhekoujiaTextView.setText(courseData.price);
			}
		});

		// The picker is added on top rather than replacing this fragment, so this view stays in
		// place and onSave updates the labels itself instead of relying on onResume.
		getFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment)
				.addToBackStack(TAG)
				.commit();
	}

	private void showCategory() {
		tv_coursecategory.setText(SubjectUtils.getString(courseData.fn_android));
	}

	@Override
	public void initTitleBar() {
		view.findViewById(R.id.action_back).setOnClickListener(this);
		((TextView) view.findViewById(R.id.action_title)).setText("修改课程信息");
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// The keyboard is closed before the click guard, so it closes even for clicks the guard
		// swallows.
		KeyBoardUtils.dismissSoftKeyboard(getActivity());

		// When breakViewClick returns true, the click is ignored and no action runs.
		if (NetWorkHelper.breakViewClick(v)) return;

		switch (v.getId()) {
			case R.id.course_category:
				addCourseCategory();
				break;
			case R.id.course_method:
				setCourseMethod();
				break;
			case R.id.start_time:
				setCourseTime();
				break;
			case R.id.vg_add_course_zhekou:
				onClickZheKou();
				break;
			case R.id.youhui:
				setYouhui();
				break;
			case R.id.tv_add_photo:
				onClickAddPhoto();
				break;
			case R.id.add_dagang:
				addDagang();
				break;
			case R.id.add_xiangxi:
				addXiangxi();
				break;
			case R.id.tv_save:
				submit("1");
				break;
			case R.id.tv_save_fabu:
				submit("2");
				break;
			case R.id.action_back:
				getFragmentManager().popBackStack();
				break;
		}
	}

	private void addCourseCategory() {
		SubjectOption option = new SubjectOption.Builder()
				.setTitle("课程分类")
				.setType(SubjectOption.TYPE_USER_SELECTED)
				.build();

		// The picker gets the current selection, and onSave swaps in the new list. showCategory
		// then shows it when this fragment resumes after the replace is popped.
		SubjectFragment fragment = SubjectFragment.newInstance(option, courseData.fn_android);
		fragment.setOnSaveListener(new SubjectFragment.OnSaveListener() {
			@Override
			public void onSave(List<Subject> subjects) {
				courseData.fn_android = subjects;
			}
		});
		getFragmentManager().beginTransaction()
				.addToBackStack(TAG)
				.replace(android.R.id.content, fragment, SubjectFragment.TAG)
				.commit();
	}

	private void setCourseTime() {

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View timepickerview = inflater.inflate(R.layout.timepicker, null);
		ScreenInfo screenInfo = new ScreenInfo(getActivity());
		final WheelMain wheelMain = new WheelMain(timepickerview, true);
		wheelMain.screenheight = screenInfo.getHeight();
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		try {
			// The stored begin_time must match "yyyy-MM-dd HH:mm:ss". If it cannot be parsed, the
			// picker opens at tomorrow 08:00:00.
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(courseData.begin_time));
		} catch (ParseException e1) {
			calendar.add(Calendar.DATE, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 8);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		}
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute= calendar.get(Calendar.MINUTE);
		wheelMain.initDateTimePicker(year, month, day, hour, minute);
		new AlertDialog.Builder(getActivity()).setTitle("选择时间").setView(timepickerview)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the label changes here; inflateModelData copies it into begin_time
						// at submit.
						tv_begin_time.setText(wheelMain.getTime());
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();
	}

	private void setYouhui() {

		// The dialog preselects the entry whose text matches the label, falling back to index 0
		// when none matches.
		String string = tv_youhui.getText().toString();
		int index = 0;
		for (int i = 0; i < youhuis.length; i++) {
			String youhui = youhuis[i];
			if (youhui.equals(string)) {
				index = i;
				break;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("选择优惠套餐")
				.setSingleChoiceItems(youhuis, index, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						tv_youhui.setText(youhuis[arg1]);
						// The chosen index is stored here, but inflateModelData derives discount
						// from the label text.
						selectedYouhui = arg1;
						arg0.dismiss();
					}
				});
		AlertDialog ad = builder.create();
		areaListView = ad.getListView();
		ad.show();
	}

	private void setCourseMethod() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("选择上课方式")
				.setSingleChoiceItems(coursemethod, 0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						tv_course_method.setText(coursemethod[arg1]);
						arg0.dismiss();
					}
				});
		AlertDialog ad = builder.create();
		areaListView = ad.getListView();
		ad.show();
	}

	// 添加详细讲义
	private void addXiangxi() {

		// 替换
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content,
						new AddCourseDetailFragment(mCourse, tv_xiangxi.getText().toString()))
				.addToBackStack("AddCourseThreeFragment").commit();

	}

	private void addDagang() {

		String kechengshu = et_course_number.getText().toString().trim();
		// The outline editor needs the lesson count, so it stays closed until that field has text.
		if (TextUtils.isEmpty(kechengshu)) {
			T.showShort(YXApplication.getAppContext(), "请先填写课程数量");
		} else {
			int number = Integer.parseInt(et_course_number.getText().toString().trim());
			// 替换
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content,
							new AddCourseDaGangMoreFragment(mCourse, mCourse.dagang, number, true))
					.addToBackStack("AddCourseThreeFragment").commit();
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
				// Photos added locally carry id "0", so only photos that already have a server id
				// are recorded for deletion.
				if (!"0".equals(photo.id)) {
					deletedPhotosId.add(photo.id);
				}
				adapter.remove(photo);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onPhotoAdd(GalleryAdapter adapter, List<String> selectedPhoto) {
				if (selectedPhoto != null) {
					loop:
					for (String path : selectedPhoto) {
						Photo photo = new Photo();
						photo.id = "0";
						photo.path = "file://" + path;

						for (Photo item : mPhotos) {
							if (photo.path.equals(item.path)) {
								continue loop;
							}
						}

						mPhotos.add(photo);
					}
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onGetData(GalleryAdapter adapter) {
				adapter.setDateSet(mPhotos);
			}
		};

		GalleryFragment fragment = new GalleryFragment("课程照片", 9, true, changeListener);
		getFragmentManager().beginTransaction()
				.addToBackStack(TAG)
				.replace(android.R.id.content, fragment, GalleryFragment.TAG)
				.commit();
	}

	private void submit(String saveType) {

		// Both buttons are disabled before any check, so a second tap cannot start another save
		// while this one runs.
		tv_save.setClickable(false);
		tv_save_fabu.setClickable(false);

		KeyBoardUtils.dismissSoftKeyboard(getActivity());

		if (inProgress) {
			return;
		}


		// A failed check re-enables both buttons here, because no request is sent and afterAll
		// will not run.
		boolean valid = inflateModelData(saveType);
		if (!valid) {
			inProgress = false;
			tv_save.setClickable(true);
			tv_save_fabu.setClickable(true);
			return;
		}

		Toast.makeText(YXApplication.getAppContext(), "保存中...", Toast.LENGTH_SHORT).show();

		Request request = buildRequest(saveType);

		YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new JSONObjectCallBack() {
			@Override
			public void onSuccess(Headers headers, JSONObject jsonObject) {
				// A response without a code counts as success, since optInt defaults to 0 here.
				int code = jsonObject.optInt("code", 0);
				if (code == 0) {
					Toast.makeText(YXApplication.getAppContext(), "更新成功", Toast.LENGTH_SHORT).show();
					// The course list is told to refresh before this screen pops, so it shows the
					// updated course; one the user already left (back pressed while saving) has no
					// manager and nothing to pop.
					EventBus.getDefault().post(RefreshEvent.newInstance(CourseManagerFragment.class));
					if (isAdded()) getFragmentManager().popBackStack();
				} else {
					Toast.makeText(YXApplication.getAppContext(), jsonObject.optString("msg", "更新失败"), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(int i, Request request, Exception e) {
				Toast.makeText(YXApplication.getAppContext(), "更新失败，请检查网络", Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void afterAll(boolean successful) {
				super.afterAll(successful);
				// Re-enables the buttons that submit disabled, on both the success and the error
				// paths.
				tv_save.setClickable(true);
				tv_save_fabu.setClickable(true);
			}
		});
	}

	/**
	 * Copies every typed field into courseData first, then validates. Rejected input therefore
	 * still stays in the bean. Both saves check, in order: both ages present, non-negative and min
	 * ≤ max, then both student counts the same way. Only a publish ("2") also requires the listed
	 * fields and a syllabus whose size equals period_num. For example, period_num "8" with 7
	 * syllabus entries is rejected.
	 */
	private boolean inflateModelData(String saveType) {

		boolean valid;

		courseData.course_name = et_course_name.getText().toString();
		courseData.age_min = et_age_min.getText().toString();
		courseData.age_max = et_age_max.getText().toString();
		courseData.student_min = et_student_min_number.getText().toString();
		courseData.student_max = et_student_max_number.getText().toString();
		courseData.begin_time = tv_begin_time.getText().toString();
		courseData.period_num = et_course_number.getText().toString();
		courseData.period_length = et_per_length.getText().toString();
		courseData.old_price = oldPriceEditText.getText().toString();
		// The discounted price as shown, which follows an edited original price.
		courseData.price = zhekoujiaTextView.getText().toString();

		// The teaching way is always sent as "7", whatever method label is shown.
		courseData.teach_way = "7";
		// Maps the offer label back to the stored code: the first entry gives "", any other gives
		// "1".
		courseData.discount = youhuis[0].equals(tv_youhui.getText().toString()) ? "" : "1";
		if (!TextUtils.isEmpty(courseData.age_min) && !TextUtils.isEmpty(courseData.age_max)) {
			int minAge = Integer.parseInt(courseData.age_min);
			int maxAge = Integer.parseInt(courseData.age_max);
			if (minAge >= 0 && maxAge >= 0 && minAge <= maxAge) {
				if (!TextUtils.isEmpty(courseData.student_min) && !TextUtils.isEmpty(courseData.student_max)) {
					int student_min = Integer.parseInt(courseData.student_min);
					int student_max = Integer.parseInt(courseData.student_max);
					if (student_min >= 0 && student_max >= 0 && student_min <= student_max) {

						if ("2".equals(saveType)) {
							if (TextUtils.isEmpty(courseData.age_max)
									|| TextUtils.isEmpty(courseData.course_name)
									|| TextUtils.isEmpty(courseData.begin_time)
									|| TextUtils.isEmpty(courseData.period_num)
									|| TextUtils.isEmpty(courseData.period_length)
									|| TextUtils.isEmpty(courseData.price)
									|| TextUtils.isEmpty(courseData.info)) {

								T.showShort(YXApplication.getAppContext(), "信息填写不完整");
								return false;
							}
							int courseNumber = Integer.parseInt(courseData.period_num);
							if (courseData.syllabus == null || courseData.syllabus.size() != courseNumber) {
								T.showShort(YXApplication.getAppContext(), "课程大纲填写不完整");
								return false;
							}
						}

						valid = true;
					} else {
						T.showShort(YXApplication.getAppContext(), "人数填写不正确");
						valid = false;
					}


				} else {
					T.showShort(YXApplication.getAppContext(), "人数填写不完整");
					valid = false;
				}

			} else {
				T.showShort(YXApplication.getAppContext(), "年龄填写不正确");
				valid = false;
			}

		} else {
			T.showShort(YXApplication.getAppContext(), "年龄填写不完整");
			valid = false;
		}
		return valid;
	}

	private Request buildRequest(String saveType) {

		Request.Builder builder = new Request.Builder();
		FormEncodingBuilder bodybuilder = new FormEncodingBuilder();
		Gson gson = new Gson();

		bodybuilder.add("token", CompressUrl.getToken());
		bodybuilder.add("id", SPUtils.getUid(YXApplication.getAppContext()));
		bodybuilder.add("course_id", courseData.course_id);
		bodybuilder.add("course_name", courseData.course_name);
		bodybuilder.add("course_type", "1");

		// Joins the ids of every subject nested in each group. Groups [3, 7] and [12] build
		// ",3,7,12", and dropping the first character leaves "3,7,12"; with no ids the value sent
		// is "".
		if (courseData.fn_android != null) {
			StringBuilder cateIds = new StringBuilder();
			for (Subject subjectGroup : courseData.fn_android) {
				if (subjectGroup.data != null) {
					for (Subject subject : subjectGroup.data) {
						cateIds.append(",").append(subject.id);
					}
				}
			}
			if (cateIds.length() > 0) {
				cateIds.deleteCharAt(0);
			}
			bodybuilder.add("cate_ids", cateIds.toString());
		}

		bodybuilder.add("discount", courseData.discount);
		bodybuilder.add("teach_way", courseData.teach_way);
		bodybuilder.add("age_min", courseData.age_min);
		bodybuilder.add("age_max", courseData.age_max);
		bodybuilder.add("student_min", courseData.student_min);
		bodybuilder.add("student_max", courseData.student_max);
		bodybuilder.add("begin_time", courseData.begin_time);
		bodybuilder.add("period_num", courseData.period_num);
		bodybuilder.add("period_length", courseData.period_length);
		bodybuilder.add("price", courseData.price);
		bodybuilder.add("intro", courseData.intro == null ? "" : courseData.intro);
		bodybuilder.add("info", courseData.info == null ? "" : courseData.info);
		// Each syllabus entry is numbered by its position from 1 before serialising, so reordered
		// or trimmed lists are always sent as 1..n.
		for (int i = 0; i < courseData.syllabus.size(); i++) {
			courseData.syllabus.get(i).period = String.valueOf(i + 1);
		}
		bodybuilder.add("syllabus", gson.toJson(courseData.syllabus));

		List<String> pics = new ArrayList<>();
		for (Photo photo : mPhotos) {
			// Only photos whose path does not start with "http" are read and encoded; photos with
			// an http path are not sent in pics.
			if (!TextUtils.isEmpty(photo.path) && !photo.path.startsWith("http")) {

				try {
					if (photo.path.length() >= 7) {
						String path = photo.path.substring(7);//file://
						Bitmap bitmap = Bimp.revitionImageSize(path);

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Each image is written as a full-quality JPEG and Base64-encoded;
						// Base64.DEFAULT inserts line breaks. A file that throws IOException is
						// skipped and the rest are still sent.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						bitmap.recycle();
						byte[] bs = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
						pics.add(new String(bs));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// pics is a JSON array of the Base64 strings.
		bodybuilder.add("pics", gson.toJson(pics));
		bodybuilder.add("del_img_ids", gson.toJson(deletedPhotosId));
		bodybuilder.add("save_type", saveType);

		bodybuilder.add("discount_rate", courseData.discount_rate);
		bodybuilder.add("old_price", courseData.old_price);
		bodybuilder.add("api_version", "1");

		builder.post(bodybuilder.build());
		builder.url(CompressUrl.getLessonUpDate());
		return builder.build();
	}
}
