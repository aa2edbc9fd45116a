/*
 * Shows a pull-to-refresh list of nearby trends, loaded page by page from the server using the
 * device's coordinates, and keeps it in step with other screens through EventBus. onCreateView
 * builds the list once, adds a header placeholder, and starts the first load either from a cached
 * location fix or from a location callback. listViewLoadData posts a form to the trends endpoint.
 * Page 1 replaces listItems and trendsList and higher pages append to them, so the two lists stay
 * index-aligned. CircleEvent messages from other tags then update matching items by that shared
 * index, prepend new items, or reload page 1, while scroll and header movements are forwarded to
 * the ScrollTabHolder with this fragment's id.
 */
package cn.lanvevia.android.comm.art;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.adapter.PageAdapterTab;
import cn.lanvevia.android.comm.adapter.TrendsAdapter;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.DataResp;
import cn.lanvevia.android.comm.bean.ArtTrends;
import cn.lanvevia.android.comm.bean.ArtTrendsResp;
import cn.lanvevia.android.comm.bean.CircleEvent;
import cn.lanvevia.android.comm.refreash.PullToRefreshBase;
import cn.lanvevia.android.comm.refreash.PullToRefreshListView;
import cn.lanvevia.android.comm.utils.ArtApiUtil;
import cn.lanvevia.android.comm.utils.Location;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 邻里间动态碎片
 *
 */
@SuppressWarnings("deprecation")
public class NeighborhoodDynamicFragment extends ScrollTabHolderFragment {

	private static final String TAG = "NeighborhoodDynamicFragment";

	private View rootView;
	private PullToRefreshListView listView;
	private TrendsAdapter adapter;
	private List<ArtTrends> listItems;

	private Handler handler;
	private View placeHolderView;

	private ArtTrendsResp artTrendsResp;
	/**
	 * Trend ids kept in the same order as listItems, so an index found here is used directly on
	 * listItems in onEventMainThread.
	 */
	private List<String> trendsList=new ArrayList<String>();
	/**
	 * Pull-up requests mPage + 1, and mPage advances only in onSuccess, so a failed pull-up asks
	 * for the same page again next time.
	 */
	protected int mPage = 1;
	/**
	 * Coordinates of the last location fix, reused by pull-down refresh and by event reloads; they
	 * stay 0.0 until a fix is stored.
	 */
	private Double Latitude = 0.0;
	private Double Longitude = 0.0;
	private boolean isRefresh = false;

	public NeighborhoodDynamicFragment() {
		// The id from PAGE_TAB1 goes out with every scroll callback so the holder can tell which
		// tab moved.
		setFragmentId(PageAdapterTab.PAGE_TAB1.fragmentId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy rather than with the view callbacks, so events
		// keep updating listItems while the view is detached.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated view is kept across onCreateView calls; on reuse it is first removed from
		// its old parent, because a View cannot be added to a second parent, and the list is
		// neither rebuilt nor reloaded.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.page_tab_fragment_layout,
					container, false);
			findViews();
			initListView();
		} else {
			ViewGroup vg = (ViewGroup) rootView.getParent();
			if (vg != null)
				vg.removeView(rootView);
		}

		return rootView;
	}

	@SuppressLint("InflateParams")
	private void findViews() {
		// Main-looper handler that onSuccess uses to hand the list to the adapter on the UI
		// thread.
		handler = new Handler(Looper.getMainLooper());

		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.page_tab_listview);
		adapter = new TrendsAdapter(getActivity(), TAG);
		adapter.setCurrentPage("");
		// listItems is owned here; the adapter only receives it through setData after a load
		// succeeds.
		listItems = new ArrayList<>();
		listView.setAdapter(adapter);// 绑定adapter
	}

	private void initListView() {
		setListViewListener();
		listViewAddHeader();

		// Uses a cached fix if one exists; otherwise page 1 loads when the location callback
		// fires, and Latitude/Longitude are stored first so later refreshes reuse them.
		BDLocation location = Location.getInstance().getLocation();

		if (location == null) {
			Location.getInstance().getLocation(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation bdLocation) {
					Latitude = bdLocation.getLatitude();
					Longitude = bdLocation.getLongitude();
					listViewLoadData(bdLocation.getLatitude(),
							bdLocation.getLongitude(), 1);
				}
			});
		} else {
			Latitude = location.getLatitude();
			Longitude = location.getLongitude();
			listViewLoadData(location.getLatitude(), location.getLongitude(),
					1);
		}

	}

	/**
	 * 设置listview的监听和滚动监听
	 */
	private void setListViewListener() {
		// 刷新列表中的内容
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// When breakRequest returns true no request runs, so the refresh indicator is
				// closed here instead of in afterAll.
				if (NetWorkHelper.breakRequest()) {
					listView.onRefreshComplete();
					return;
				} else {
					mPage = 1;
					listViewLoadData(Latitude, Longitude, mPage);
					
					// Status 6 tagged with TAG tells other listeners this list was refreshed; this
					// fragment skips its own tag in onEventMainThread.
					CircleEvent aEvent=new CircleEvent(6, TAG );
					EventBus.getDefault().post(aEvent);
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (NetWorkHelper.breakRequest()) {
					listView.onRefreshComplete();
					return;
				} else {
					// Asks for the page after the last loaded one, e.g. mPage 3 requests page 4.
					listViewLoadData(Latitude, Longitude, mPage + 1);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (scrollTabHolder != null)
					scrollTabHolder.onScroll(view, firstVisibleItem,visibleItemCount, totalItemCount,getFragmentId());
			}
		});

		listView.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {

			@Override
			public void onHeaderScroll(boolean isRefreashing, boolean istop,
					int value) {
				// Header movement is only reported while the list is at its top.
				if (scrollTabHolder != null && istop) {
					scrollTabHolder.onHeaderScroll(isRefreashing, value,getFragmentId());
				}
			}

		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}


	private void listViewAddHeader() {
		// Blank header row of max_header_height pixels that pushes the first data row down by that
		// height.
		placeHolderView = new LinearLayout(getActivity());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.max_header_height));
		placeHolderView.setLayoutParams(params);

		listView.getRefreshableView().addHeaderView(placeHolderView);
	}

	/**
	 * X is sent as "x" and Y as "y", both as decimal text, alongside the token, uid, page number
	 * and a fixed isType of 0.
	 */
	protected void listViewLoadData(final Double X, final Double Y,final int page) {
	
		String uid = SPUtils.getUid(getActivity());

		RequestBody requestBody = new FormEncodingBuilder()
				.add("token", Constants.TOKEN).add("uid", uid)
				.add("page", String.valueOf(page)).add("isType", "0")
				.add("x", "" + X).add("y", "" + Y).build();

		Request request = new Request.Builder()
				.url(Constants.URL_SNS_NEIGHBOUR_TRENDS).post(requestBody)
				.build();

		Constants.OK_HTTP_CLIENT.newCall(request).enqueue(
				new GsonCallBack<DataResp<ArtTrendsResp>>() {

					@Override
					protected void afterAll(boolean successful) {
						// The pull indicator is closed here rather than in onSuccess or onError.
						stopRefresh();

					}

					@Override
					public void onSuccess(Headers headers,
							DataResp<ArtTrendsResp> resp) {
						// Nothing to show once the home has been closed (e.g. its activity finished).
						if (getActivity() == null) return;
						if (!resp.success()) {
							Toast.makeText(getActivity(), resp.msg,
									Toast.LENGTH_SHORT).show();
						} else {
							// A page becomes current only once its data has arrived.
							mPage = page;
							// Page 1 replaces both lists and higher pages append to both, so each
							// id's index in trendsList matches its item in listItems.
							if (page > 1) {
								listItems.addAll(resp.data.list);
								trendsList.addAll(ArtApiUtil.getInstance().addTrendsIDList(resp.data.list));
							} else {
								listItems.clear();
								adapter.notifyDataSetChanged();
								listItems.addAll(resp.data.list);
								trendsList.clear();
								trendsList.addAll(ArtApiUtil.getInstance().addTrendsIDList(resp.data.list));
							}

							final String msg = resp.msg;

							// The adapter update is posted to the main-looper handler so setData
							// and notifyDataSetChanged run on the UI thread; the delay of 0 only
							// queues it.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									adapter.setData(listItems);
									adapter.notifyDataSetChanged();
								}
							}, 0);
						}
					}

					@Override
					public void onError(int code, Request request, Exception e) {
						// Errors are only printed; the list keeps its previous contents and mPage
						// is unchanged.
						System.out.println(e.toString());
					}
				});
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		// When the holder asks for offset 0 and the list is already at position 2 or beyond,
		// nothing moves; otherwise position 2 is placed scrollHeight pixels from the top.
		if (scrollHeight == 0
				&& listView.getRefreshableView().getFirstVisiblePosition() >= 2) {
			return;
		}
		listView.getRefreshableView().setSelectionFromTop(2, scrollHeight);
	}

	/**
	 * At position 0 the result is minus the first child's top, at position 1 the raw top; past
	 * that it adds (position − 2) rows of the first child's height plus 683, e.g. position 4, top
	 * −20, height 100 gives 20 + 200 + 683 = 903.
	 */
	public int getScrollY(AbsListView view) {
		int top = 0;
		View c = view.getChildAt(0);
		if (c != null) {
			top = c.getTop();
			int firstVisiblePosition = view.getFirstVisiblePosition();
			if (firstVisiblePosition == 0) {
				top = -top;
			} else if (firstVisiblePosition != 1) {
				top = -top + (firstVisiblePosition - 2) * c.getHeight() + 683;
			}
		}

		return top;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dialogs the adapter opened are dismissed when the fragment pauses.
		if (adapter != null)
			adapter.dismissDialog();
	}


	protected void updateListView() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}


	protected void stopRefresh() {
		listView.onRefreshComplete();
	}

	public void onEventMainThread(CircleEvent event) {
		// Events carrying this fragment's own TAG are skipped.
		if (TAG.equals(event.getTag())) {
			return;
		}
		
		// Status 1 copies zanNum and zanState, 2 prepends a new item, 3 copies commentNum, 4
		// reloads page 1, and 5 copies focusState; any other status is ignored.
		switch (event.getEventStatus()) {
		case 1:
			String trend_id=event.getTrendsID();
			if (trendsList.contains(trend_id)) {
				
				// The index in trendsList equals the item's index in listItems because both lists
				// are filled and prepended together.
				final int pos=trendsList.indexOf(trend_id);
				final ArtTrends dTrends=listItems.get(pos);
				dTrends.zanNum=event.getZanNum();
				dTrends.zanState=event.getZanState();
				adapter.notifyDataSetChanged();
				
			}
			break;

		case 2:
			ArtTrends data= event.getData();
			if (data!=null) {
				String trend_id2=event.getTrendsID();
				if (trendsList.contains(trend_id2)) {
					final int pos=trendsList.indexOf(trend_id2);
					final ArtTrends dTrends=listItems.get(pos);
					// The existing item gets its new assignNum before the new item is prepended,
					// so the index just looked up is still valid.
					dTrends.assignNum=event.getAssignNum();
				}
				// Prepending at index 0 in both lists keeps them aligned.
				listItems.add(0, data);
				trendsList.add(0,data.id);
				adapter.notifyDataSetChanged();
			}
			
			break;
			
		case 3:
			String trend_id3=event.getTrendsID();
			if (trendsList.contains(trend_id3)) {
				
				final int pos=trendsList.indexOf(trend_id3);
				final ArtTrends dTrends=listItems.get(pos);
				dTrends.commentNum=event.getCommentNum();
				adapter.notifyDataSetChanged();
				
			}
			break;
		case 4:
			// Status 4 reloads from page 1, which takes the replace branch in listViewLoadData
			// because it is not above 1; the next pull-up asks for page 2.
			mPage=1;
			listViewLoadData(Latitude, Longitude, mPage);
			break;
		case 5:
			String trend_id5=event.getTrendsID();
			if (trendsList.contains(trend_id5)) {
				
				final int pos=trendsList.indexOf(trend_id5);
				final ArtTrends dTrends=listItems.get(pos);
				dTrends.focusState=event.getFocusState();
				adapter.notifyDataSetChanged();
				
			}
			
			break;
		default:
			break;
		}
	}

}
