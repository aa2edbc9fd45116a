/*
 * Shows an organisation's home screen: it reads profile fields, three certification badges and a
 * grid of recent visitors from one POST response, and rolls notices at the top. The layout is
 * inflated once and reused on later onCreateView calls; onViewCreated, pull-to-refresh and
 * RefreshEvent each call initData. The response is parsed into IndexBean and stored in indexBean
 * before initNetDate and setVisitorData fill the views. A RefreshEvent that arrives while the
 * fragment is hidden or paused only sets needRefresh, and onResume does the reload later. Clicks
 * either replace android.R.id.content with another fragment on the "IndexFragment" back stack or
 * switch tabs in the parent FragmentMainFragment.
 */
package cn.lanvevia.org.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.Location;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.IndexBean;
import cn.lanvevia.org.bean.NoticeBean;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.BoxBlur;
import cn.lanvevia.org.util.IndexNoticeRolling;
import cn.lanvevia.org.widget.GridViewNoScr;
import cn.lanvevia.org.widget.pulltorefresh.pullableview.PullToRefreshLayout;
import cn.lanvevia.org.widget.pulltorefresh.pullableview.PullableScrollView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class IndexFragment extends YXBaseFragment implements View.OnClickListener, BackHandledInterface {

    public static final String TAG = IndexFragment.class.getSimpleName();
	private TextView tx_nike;
	private TextView tx_location;
	private CompressUrl compressUrl;
	private GridViewNoScr gv_jinqi;
	/**
	 * Rows for the visitor grid, each a map with keys "cv_headimg" and "tv_name". It is rebuilt on
	 * every setVisitorData call, and mAdapter.getCount reads its size.
	 */
	private ArrayList<HashMap<String, Object>> item;
	private ImageView edit;
	private ImageView img_photo;
	private ImageView img_bg_photo;
	private TextView postmessage;
	private TextView coursescheduling;
	private TextView rentclassroom;
	private TextView teacherscheduling;
	private View view;
	private TextView empty_view;
	private ImageView fuzerenzheng;
	private ImageView jigourenzheng;
	private ImageView changdirenzheng;
	/**
	 * The last response that parsed. mAdapter reads visitor names, ids and roles from it, so it
	 * must be assigned before the adapter is set.
	 */
	private IndexBean indexBean;
	/**
	 * Kept in a field because Picasso holds targets weakly, and an unreferenced target could be
	 * collected before the avatar arrives.
	 */
	private Target target;
	private PullableScrollView id_scrollview;
	PullToRefreshLayout pullToRefreshLayout;
	private OrgInfoFragment orgInfoFragment;
	private ImageView iv_scop;
	/**
	 * Set when a RefreshEvent arrives while the fragment is not visible and resumed. It is cleared
	 * when any response arrives, even one that fails to parse, but not on a network error.
	 */
	private boolean needRefresh;
	/**
	 * Runs IndexNoticeRolling every 5000 ms. Only one exists at a time, and it is cancelled when
	 * the view is destroyed.
	 */
	private Timer noticeTimer;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy, so events reach this fragment for its whole
		// lifetime, not just while its view exists.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when an event was deferred while the fragment was off screen; an ordinary
		// resume does not post a request.
		if (needRefresh) {
			initData();
		}
	}

	/**
	 * EventBus delivers to this method on the main thread. Only events whose isReceivable accepts
	 * this fragment count, and they reload at once only if the fragment is both visible and
	 * resumed.
	 */
	public void onEventMainThread(RefreshEvent refreshEvent) {
		if (refreshEvent != null && refreshEvent.isReceivable(this)) {
			if (isVisible() && isResumed()) {
				initData();
			} else {
				needRefresh = true;
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops notice rolling so the timer task no longer drives the ViewPager of a view that is
		// gone.
		if (noticeTimer != null) noticeTimer.cancel();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is cached across calls. On reuse it must be detached from its previous parent,
		// because a view with a parent cannot be added to a new container. initview runs only on
		// the first inflate.
		if (view == null) {
			view = inflater.inflate(R.layout.activity_index, container, false);
			initview();
			// Posted so the scroll runs after the first layout pass, when the scroll view knows
			// its content height.
			mHandler.post(new Runnable() {
				public void run() {
					id_scrollview.fullScroll(View.FOCUS_DOWN);
				}
			});
		} else {
			ViewGroup vg = (ViewGroup) view.getParent();
			if (vg != null) {
				vg.removeView(view);
			}
		}
		final ViewPager lv_notice=(ViewPager)view.findViewById(R.id.lv_notice);
		final LinearLayout ll_notice=(LinearLayout)view.findViewById(R.id.ll_notice);
		// The callback either starts notice rolling or hides the whole notice bar when no notices
		// are ready.
		LoadNotice.getNoticeMessage(3, new LoadNotice.Readay() {

			@Override
			public void isReaday(boolean isRe, NoticeBean mNoticeBean) {
				if(isRe){
					// Starts rolling the notices immediately, then again every 5000 ms. One
					// Timer at a time: the last one stops first.
					if (noticeTimer != null) noticeTimer.cancel();
					noticeTimer = new Timer();
					noticeTimer.schedule(new IndexNoticeRolling(mNoticeBean, lv_notice, getActivity()), 0,5000);
				}else{
					ll_notice.setVisibility(View.GONE);
				}
			}
		});
		// On success the avatar shows the bitmap and the background a box-blurred copy. While
		// loading, both show the placeholder, but the background is blurred only if the
		// placeholder is a BitmapDrawable. A failed load leaves the placeholder in place.
		target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				img_photo.setImageBitmap(bitmap);
				img_bg_photo.setImageDrawable(BoxBlur.BoxBlurFilter(bitmap));
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
				if (placeHolderDrawable instanceof BitmapDrawable) {
					img_bg_photo.setImageDrawable(BoxBlur.BoxBlurFilter(((BitmapDrawable) placeHolderDrawable).getBitmap()));
				}
				img_photo.setImageDrawable(placeHolderDrawable);
			}
        };
		return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs for both a fresh and a reused view, so every view creation fetches the data again.
        initData();
    }

    private void initData() {
        compressUrl = new CompressUrl();
        String url = compressUrl.indexUrl();
        RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
        // Volley delivers both callbacks on the main thread, so they may touch views directly.
        // Each path ends the pull-to-refresh animation with SUCCEED or FAIL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
						needRefresh = false;
                        Gson gson = new Gson();
                        final IndexBean bean;
                        try {
                            bean = gson.fromJson(response, IndexBean.class);
                        } catch (JsonSyntaxException e) {
                            pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                            return;
                        }
                        indexBean = bean;
						pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                        initNetDate(bean);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    }
                }) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<>();
					params.put("id", SPUtils.getUid(YXApplication.getAppContext()));
					params.put("token", CompressUrl.getToken());
					params.put("os", "android");
					return params;
				}
			};
		requestQueue.add(stringRequest);
	}

	private void initview() {
		iv_scop=(ImageView)view.findViewById(R.id.iv_scop);
		pullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresh_view);
		// IndexReListener drives both pull gestures. Refresh calls initData, whose callbacks
		// finish the animation.
		pullToRefreshLayout.setOnRefreshListener(new IndexReListener(), true, false);
		id_scrollview = (PullableScrollView) view.findViewById(R.id.id_scrollview);
		edit = (ImageView) view.findViewById(R.id.edit);
		tx_nike = (TextView) view.findViewById(R.id.tx_nike);
		img_photo = (ImageView) view.findViewById(R.id.img_photo);
		img_bg_photo = (ImageView) view.findViewById(R.id.img_bg_photo);
		tx_location = (TextView) view.findViewById(R.id.tx_location);
		postmessage = (TextView) view.findViewById(R.id.postmessage);
		coursescheduling = (TextView) view.findViewById(R.id.coursescheduling);
		rentclassroom = (TextView) view.findViewById(R.id.rentclassroom);
		teacherscheduling = (TextView) view.findViewById(R.id.teacherscheduling);
		fuzerenzheng = (ImageView) view.findViewById(R.id.fuzerenzheng);
		jigourenzheng = (ImageView) view.findViewById(R.id.jigourenzheng);
		changdirenzheng = (ImageView) view.findViewById(R.id.changdirenzheng);
		gv_jinqi = (GridViewNoScr) view.findViewById(R.id.gv_jinqi);
		empty_view = (TextView) view.findViewById(R.id.empty_view);
		edit.setOnClickListener(this);
		img_photo.setOnClickListener(this);
		tx_nike.setOnClickListener(this);
		postmessage.setOnClickListener(this);
		coursescheduling.setOnClickListener(this);
		rentclassroom.setOnClickListener(this);
		teacherscheduling.setOnClickListener(this);
		// A blurred copy of the logo serves as the header background until a real avatar loads.
		img_bg_photo.setBackgroundDrawable(BoxBlur.BoxBlurFilter(BitmapFactory.decodeResource(getResources(),
				R.drawable.logo)));
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // 填充
                initNetDate(indexBean);
                break;
            }
        }
    };

	private void initNetDate(IndexBean indexBean) {
		FragmentActivity activity = getActivity();
		// A response may arrive after the fragment has left its activity. In that case nothing is
		// drawn.
		if (activity != null) {
			FragmentManager fm = activity.getSupportFragmentManager();
			int stackEntryCount = fm.getBackStackEntryCount();
			List<Fragment> fragments = fm.getFragments();
			if (null != fragments) {
				for (Fragment f : fragments) {
					if (f != null) {
						String name = f.getClass().getName();
					}
				}
			}
			if (!isDetached()) {
                if (indexBean != null && indexBean.data != null) {
                    final IndexBean.data.org_2 org = indexBean.data.org;
                    if (org != null) {
						// An empty name shows a fixed placeholder text. A null name is not equal
						// to "", so setText receives null.
						if("".equals(org.org_name)){
							tx_nike.setText("机构名称未设置");
						}else{
							tx_nike.setText(org.org_name);
						}
						// An empty headimg chooses dark text and the dark edit and scope icons.
						// Any other value, including null, chooses white text and the light icons.
						// The location callback applies the same rule to the address colour.
						if("".equals(org.headimg)){
							tx_nike.setTextColor(getResources().getColor(R.color.darkgray));
							edit.setImageResource(R.drawable.edit_black);
							iv_scop.setImageResource(R.drawable.scope_blcak);
						} else {
							tx_nike.setTextColor(getResources().getColor(R.color.white));
							edit.setImageResource(R.drawable.edit);
							iv_scop.setImageResource(R.drawable.scope);
						}
						// With no stored address, the placeholder is shown first and then replaced
						// by the device location. The listener may run off the main thread, so it
						// posts to mHandler, and isAdded guards getResources after detach.
						if("".equals(org.addr) || org.addr == null){
							tx_location.setText("地址未设置");
							Location.getInstance().getLocation(new BDLocationListener() {

								@Override
								public void onReceiveLocation(final BDLocation location) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											if (!isAdded()) return;
											if(location.getAddrStr()!=null){
												tx_location.setText(location.getAddrStr());
												if ("".equals(org.headimg)) {
													tx_location.setTextColor(getResources().getColor(R.color.darkgray));
												} else {
													tx_location.setTextColor(getResources().getColor(R.color.white));
												}
											}else{
												tx_location.setText("地址未设置");
											}
										}
									});

								}
							});
						}else{
							tx_location.setText(org.addr);
						}
						// An empty headimg becomes null, so Picasso makes no request and only the
						// logo placeholder reaches the target.
						Picasso.with(getActivity()).load(TextUtils.isEmpty(org.headimg) ? null : org.headimg).placeholder(R.drawable.logo).into(target);
						// 机构认证
						if ("3".equals(org.auth_org.state)) {
							jigourenzheng.setImageResource(R.drawable.attestation);
						} else {
							jigourenzheng.setImageResource(R.drawable.unautherized);
						}

						// 场地认证
						if ("3".equals(org.auth_site.state)) {
							changdirenzheng.setImageResource(R.drawable.attestation);
						} else {
							changdirenzheng.setImageResource(R.drawable.unautherized);
						}

						// 负责人认证
						if ("3".equals(org.auth_boss.state)) {
							fuzerenzheng.setImageResource(R.drawable.attestation);
							// The head-of-organisation result is also saved as a boolean
							// preference under "FUZERENZHENG".
							SPUtils.put(getActivity(), "FUZERENZHENG", true);
						} else {
							fuzerenzheng.setImageResource(R.drawable.unautherized);
							SPUtils.put(getActivity(), "FUZERENZHENG", false);
						}
					}
					// Runs whenever data exists, even if org is null, so the visitor grid still
					// updates.
					setVisitorData(indexBean);
				}
			}
		}
	}


	private void setVisitorData(IndexBean indexBean) {
		// An empty list hides the grid and shows the empty view.
		if (indexBean.data.visitors.size() <= 0) {
			empty_view.setVisibility(View.VISIBLE);
			gv_jinqi.setVisibility(View.GONE);
		} else {
			empty_view.setVisibility(View.GONE);
			gv_jinqi.setVisibility(View.VISIBLE);
			item = new ArrayList<HashMap<String, Object>>();
			if (indexBean != null && indexBean.data != null) {
				if (indexBean.data.visitors != null) {
					for (int j = 0; j < indexBean.data.visitors.size(); j++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("cv_headimg", indexBean.data.visitors.get(j).headimg);
						map.put("tv_name", indexBean.data.visitors.get(j).name);
						item.add(map);
					}
				}
			}
			// With exactly 10 visitors, the tenth is removed from both the bean and item and
			// replaced by a "more" tile. For example, 10 visitors give grid positions 0 to 8 for
			// visitors and position 9 for the tile.
			if (indexBean.data.visitors.size() == 10) {
				indexBean.data.visitors.remove(9);
				item.remove(9);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("cv_headimg", R.drawable.vismore);
				map.put("tv_name", "更多");
				item.add(map);
			}

			// The adapter is created only after item and indexBean hold the same visitor order.
			gv_jinqi.setAdapter(new mAdapter(getActivity()));
		}
	}

	@Override
	public void onClick(View clickedView) {

		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		// Nothing happens unless NetWorkHelper.breakViewClick returns false for this view.
		if (!NetWorkHelper.breakViewClick(clickedView)) {
			orgInfoFragment = new OrgInfoFragment();
			switch (clickedView.getId()) {
			case R.id.img_photo:
			case R.id.tx_nike:
			case R.id.edit:
				// The avatar, name and edit icon all open the organisation info screen over the
				// whole content area. Back returns here.
				getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, orgInfoFragment).addToBackStack("IndexFragment").commit();
				break;
			case R.id.postmessage:
				getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, AddCourseOneFragment.newInstance("IndexFragment")).addToBackStack("IndexFragment").commit();
				break;
			case R.id.coursescheduling:
				// Selects the course tab by handing the parent a throwaway View carrying the tab's
				// id. If a CourseFragment is then found under its tag, it is moved to page 0.
				// Outside a FragmentMainFragment the click does nothing.
				Fragment fragment = getParentFragment();
				if(fragment != null && fragment instanceof FragmentMainFragment) {
					View v = new View(getActivity());
					v.setId(R.id.id_tab_bottom_kecheng);
					((FragmentMainFragment) fragment).onClick(v);
					Fragment childFragment = fragment.getChildFragmentManager().findFragmentByTag(CourseFragment.TAG);
					if(childFragment != null && childFragment instanceof CourseFragment) {
						CourseFragment courseFragment = (CourseFragment) childFragment;
						courseFragment.switchTo(0);
					}
				}
				break;
			case R.id.rentclassroom:
				getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AddClassRoomFragment()).addToBackStack("IndexFragment").commit();
				break;
			case R.id.teacherscheduling:
				// Same sequence as course scheduling, but it uses the classroom tab id and
				// ClassroomFragment.
				Fragment parentFragment = getParentFragment();
				if(parentFragment != null && parentFragment instanceof FragmentMainFragment) {
					View v = new View(getActivity());
					v.setId(R.id.id_tab_bottom_jiaoshi);
					((FragmentMainFragment) parentFragment).onClick(v);
					Fragment childFragment = parentFragment.getChildFragmentManager().findFragmentByTag(ClassroomFragment.TAG);
					if(childFragment != null && childFragment instanceof ClassroomFragment) {
						ClassroomFragment classroomFragment = (ClassroomFragment) childFragment;
						classroomFragment.switchTo(0);
					}
				}
                break;
			}
		}
	}

    @Override
    public void initTitleBar() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void setSelectedFragment(YXBaseFragment yxBaseFragment) {

    }

	/**
	 * getCount comes from item, but getView takes each visitor's avatar, name, id and role from
	 * indexBean and treats position 9 as the "more" tile.
	 */
	class mAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public mAdapter(Context context) {
			// Get the layout inflater
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return item.size();
		}

		public Object getItem(int position) {
			return item.get(position);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			if (convertView == null) {
				// Inflated without a parent, and the holder is cached in the view tag so recycled
				// rows skip findViewById.
				convertView = mInflater.inflate(R.layout.item_gv_index, null);
				holder = new ViewHolder();
				holder.cv_headimg = (ImageView) convertView.findViewById(R.id.cv_headimg);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				// 将Holder存储到convertView中
				convertView.setTag(holder);
			} else {
				// 从convertView中获取Holder
				// 在填充数据的时候，不用每次都调用findViewyId进行遍历了
				holder = (ViewHolder) convertView.getTag();
			}
			if (position != 9) {
				String url = indexBean.data.visitors.get(position).headimg;
				// An empty URL becomes null so Picasso shows the logo placeholder instead of
				// attempting a request.
				url = TextUtils.isEmpty(url) ? null : url;
				Picasso.with(YXApplication.getAppContext()).load(url).placeholder(R.drawable.logo).into(holder.cv_headimg);
				holder.tv_name.setText(indexBean.data.visitors.get(position).name);
				holder.cv_headimg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						KeyBoardUtils.dismissSoftKeyboard(getActivity());
						// Opens the visitor's home page. Role "1" and role "2" each pick their own
						// page title, and any other role gets a third title.
						getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
								FragmentMoreStudentHome.newInstance(indexBean.data.visitors.get(position).id, indexBean.data.visitors.get(position).role,
										("1".equals(indexBean.data.visitors.get(position).role))?"学生主页":("2".equals(indexBean.data.visitors.get(position).role))?"教师主页":"机构主页")).addToBackStack("IndexFragment").commit();
					}
				});
			} else {
				// The tile's label comes from item, which setVisitorData filled with the "more"
				// entry. Tapping it opens the full visitor list.
				holder.cv_headimg.setImageResource(R.drawable.vismore);
				holder.tv_name.setText("" + item.get(position).get("tv_name"));
				holder.cv_headimg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
								new MoreVisitorsFragment()).addToBackStack("IndexFragment").commit();
					}
				});
			}
			return convertView;
		}

	}

	public final class ViewHolder {
		public ImageView cv_headimg;
		public TextView tv_name;
	}

	/**
	 * When NetWorkHelper.breakRequest returns true, the refresh is marked SUCCEED at once without
	 * a request. Otherwise initData's callbacks end it.
	 */
	public class IndexReListener implements PullToRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			if (NetWorkHelper.breakRequest()) {
				pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				return;
			} else {
				// 下拉刷新操作
				initData();
			}

		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			// 加载操作
			pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
		}
	}
}
