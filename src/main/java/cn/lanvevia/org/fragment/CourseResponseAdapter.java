/*
 * Binds a list of course records to list rows and handles deleting a course or opening it for
 * editing. getView reuses inflated rows through a ViewHolder kept in each row's tag, then fills
 * the row from the record at that position. The delete icon carries its current record as its own
 * tag, so the one shared click handler can find out which course was hit. Deleting shows a
 * confirmation dialog first, then posts to the server with OkHttp and, on code "0", removes the
 * record from the shared list and refreshes. Editing fetches the full course with Volley and opens
 * an edit fragment chosen by course type.
 */
package cn.lanvevia.org.fragment;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.activity.StartActivity;
import cn.lanvevia.org.bean.CourseResponse;
import cn.lanvevia.org.bean.EditMoreCourseBean;
import cn.lanvevia.org.bean.EditOne2OneCourseBean;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.T;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseResponseAdapter extends BaseAdapter implements View.OnClickListener {
	
	FragmentActivity activity;

	private List<CourseResponse> courseResponses;
	private FragmentManager fragmentManager;
	
	private Context context;
	/**
	 * Delegates with a null list and then installs an empty mutable list, so setDataSet and
	 * addDataSet have a list to clear and append to.
	 */
	public CourseResponseAdapter(Context context, FragmentManager fragmentManager) {
		this(context, fragmentManager, null);
		courseResponses = new ArrayList<CourseResponse>();
	}
	
	/**
	 * Only the application context is kept. The given list reference is stored as is, so the
	 * caller and this adapter share one list.
	 */
	public CourseResponseAdapter(Context context, FragmentManager fragmentManager, List<CourseResponse> courseResponses) {
		this.context = context.getApplicationContext();
		this.fragmentManager = fragmentManager;
		this.courseResponses = courseResponses;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows.
		return courseResponses == null ? 0 : courseResponses.size();
	}

	@Override
	public CourseResponse getItem(int position) {
		return courseResponses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is course_id parsed as a long. A missing or non-numeric id makes
		// Long.parseLong throw NumberFormatException here.
		return Long.parseLong(getItem(position).course_id);
	}

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		TextView tv_begin_time;
		ImageView iv_delete;
		TextView tv_title;
		TextView tv_course_type;
		TextView tv_teach_way;
		TextView tv_age_group;
		TextView tv_publish_state;
		TextView tv_price;
		TextView tv_old_price;
		ImageView iv_icon;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflation and the delete listener happen only for a fresh row. One listener (this
		// adapter) serves every row, because the record to act on is passed through the icon's tag
		// in setData.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_course_list_detail, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tv_begin_time = (TextView) convertView.findViewById(R.id.tv_begin_time);
			viewHolder.iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			viewHolder.tv_course_type = (TextView) convertView.findViewById(R.id.tv_course_type);
			viewHolder.tv_teach_way = (TextView) convertView.findViewById(R.id.tv_teach_way);
			viewHolder.tv_age_group = (TextView) convertView.findViewById(R.id.tv_age_group);
			viewHolder.tv_publish_state = (TextView) convertView.findViewById(R.id.tv_publish_state);
			viewHolder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			viewHolder.tv_old_price = (TextView) convertView.findViewById(R.id.tv_old_price);
			convertView.setTag(viewHolder);
			viewHolder.iv_delete.setOnClickListener(this);
		}
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		setData(viewHolder, position);
		return convertView;
	}
	
	private void setData(ViewHolder viewHolder, int position) {
		CourseResponse response = getItem(position);
		// Begin time is shown only for course type "1". Other types clear the field explicitly,
		// because a recycled row may still show the previous record's time.
		if ("1".equals(response.course_type_id)) {
			viewHolder.tv_begin_time.setText(response.begin);
		} else {
			viewHolder.tv_begin_time.setText("");
		}
		// Re-tagged on every bind, so a click acts on the record now shown, not the one the
		// recycled row was first built for.
		viewHolder.iv_delete.setTag(response);
		viewHolder.tv_title.setText(response.title);
		viewHolder.tv_course_type.setText(response.course_type);
		viewHolder.tv_teach_way.setText(response.teach_way);
		viewHolder.tv_age_group.setText(response.age_group);
		viewHolder.tv_publish_state.setText(response.publish_state_str);
		viewHolder.tv_price.setText(response.price);
		viewHolder.tv_old_price.setText("原价:" + response.old_price);
		String imgurl = response.img;
		// Picasso rejects an empty path but accepts null, in which case it shows only the
		// placeholder.
		if(TextUtils.isEmpty(imgurl)) {
			imgurl = null;
		}
        Picasso.with(context).load(imgurl).placeholder(R.drawable.placeholder_kecheng).into(viewHolder.iv_icon);
	}
	
	@Override
	public void onClick(View v) {
		if(NetWorkHelper.breakViewClick(v)) {
			return;
		}
		Object tag = v.getTag();
		final CourseResponse course;
		// A view without a CourseResponse tag yields null, and both delete and editInfo then do
		// nothing.
		if(tag instanceof CourseResponse) {
			course = (CourseResponse) tag;
		} else {
			course = null;
		}
		switch (v.getId()) {
		case R.id.iv_delete:
			delete(course);
			break;

		default:
			editInfo(course);
			break;
		}
	}
	
	/**
	 * No request is sent until the user confirms. The dialog holds the listener, and only its
	 * click starts the delete call.
	 */
	private void delete(final CourseResponse courseResponse) {
		if(courseResponse != null) {
			 View.OnClickListener listener = new View.OnClickListener() {
				 @Override
				public void onClick(View v) {
					Request checkRequest = new Request.Builder()
						.url(CompressUrl.getCourseDeleteUrl())
						.post(new FormEncodingBuilder().add("id", courseResponse.course_id).add("token", CompressUrl.getToken()).build()).build();
				    // OkHttp calls back on a worker thread, so each callback posts its UI work
				    // through YXHelper.HANDLER instead of touching the adapter directly.
				    YXHelper.OK_HTTP_CLIENT.newCall(checkRequest).enqueue(new Callback() {
				        @Override
				        public void onResponse(Response response) throws IOException {
				        	// The body is read here on the callback thread, since string() does
				        	// blocking I/O. Only the resulting text is handed to the posted
				        	// runnable.
				        	final String result = response.body().string();
				        	
				        	YXHelper.HANDLER.post(new Runnable() {
								
								@Override
								public void run() {
									JSONObject jsonObject;
									try {
										jsonObject = new JSONObject(result);
										// Code "0" means success: the record is removed (by
										// equals) from the same list getView reads, and the list
										// redraws. Other codes toast the server's msg field;
										// unparsable JSON is only logged.
										if("0".equals(jsonObject.optString("code"))) {
											courseResponses.remove(courseResponse);
											CourseResponseAdapter.this.notifyDataSetChanged();
										} else {
											Toast.makeText(YXApplication.getAppContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
				        }
				        @Override
				        public void onFailure(Request request, IOException exception) {
				        	YXHelper.HANDLER.post(new Runnable() {
								@Override
								public void run() {
									T.showShort(context, "删除失败！");
								}
							});
				        }
				    });
				}
			};
			// The dialog is added over R.id.content and pushed on the back stack, so Back
			// dismisses it.
			FloatDialogFragment dialogFragment = new FloatDialogFragment("确认删除", "确认要删除么?", listener);			
			fragmentManager.beginTransaction()
				.add(R.id.content, dialogFragment)
				.addToBackStack(FloatDialogFragment.TAG)
				.commit();
		}
	}
	
	/**
	 * Loads the course's full details by POST. Volley delivers the listener on the main thread, so
	 * the fragment transactions below run directly inside it.
	 */
	public void editInfo(final CourseResponse courseResponse) {
		if(courseResponse != null) {
			RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
			StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, CompressUrl.getFindCourse(), new com.android.volley.Response.Listener<String>() {
				Object mEditCourseBean;

			    @Override
			    public void onResponse(String response) {
			    	Gson gson = new Gson();
			    	// Course type "2" gets the one-to-one bean and edit fragment. Any other type,
			    	// including "1" or null, goes to class-course editing.
			    	if ("2".equals(courseResponse.course_type_id)) {
						EditOne2OneCourseBean mEditCourseBean = gson.fromJson(response, EditOne2OneCourseBean.class);
						if(mEditCourseBean != null && "0".equals(mEditCourseBean.code)) {
							// The server sends discount status as display text. Only this exact
							// string sets isYouhui true; any other value, including null, sets it
							// false.
							if("有优惠（点击设置优惠信息）".equals(mEditCourseBean.data.is_discount)) {
								mEditCourseBean.data.isYouhui = true;
							} else {
								mEditCourseBean.data.isYouhui = false;
							}
							// The edit screen replaces android.R.id.content in the activity
							// returned by StartActivity.getInstance(), not in this adapter's
							// context. The back-stack entry lets Back return to the list.
							StartActivity.getInstance().getSupportFragmentManager().beginTransaction()
											.replace(android.R.id.content , new CourseOne2OneEditFragment(mEditCourseBean))
											.addToBackStack("CourseFragment")
											.commit();
						}
			    	} else {
			    		EditMoreCourseBean mEditCourseBean = gson.fromJson(response, EditMoreCourseBean.class);
			    		if(mEditCourseBean != null && "0".equals(mEditCourseBean.code)) {
							StartActivity.getInstance().getSupportFragmentManager().beginTransaction()
											.replace(android.R.id.content , new UpdateCourseOfClassFragment(mEditCourseBean))
											.addToBackStack("CourseFragment")
											.commit();
						}
					}
			    }
			}, new com.android.volley.Response.ErrorListener() {
			    @Override
			    public void onErrorResponse(VolleyError error) {
			    	
			    }
			}) {
			    @Override
			    protected Map<String, String> getParams() {
			        Map<String, String> params = new HashMap<String, String>();
			        params.put("course_id", courseResponse.course_id);
					params.put("token", CompressUrl.getToken());
			        return params;
			    }
			};
			requestQueue.add(stringRequest);
		}
	}

	/**
	 * Replaces the contents in place rather than the reference. This keeps the one list that
	 * delete callbacks remove from, which must not be null.
	 */
	public void setDataSet(List<CourseResponse> course) {
		courseResponses.clear();
		courseResponses.addAll(course);
		notifyDataSetChanged();
	}
	
	/**
	 * Appends after the existing rows, keeping their positions. Duplicates are not filtered.
	 */
	public void addDataSet(List<CourseResponse> course) {
		courseResponses.addAll(course);
		notifyDataSetChanged();
	}
}
