/*
 * Binds a list of ArtTrends posts to recycled list rows and turns taps on those rows into fragment
 * transactions and ArtApiUtil calls. getView fills each row's avatar, text, forward chain,
 * counters, video and image grid through a ViewHolder. It tags clickable views with either the
 * row's ArtTrends or, for the follow button, the row position. The adapter is also the click
 * listener for those views, and its onClick picks an action by view id: open a user home page,
 * follow, forward, like or delete. Successful follow, like and delete results update trendsData
 * and post a CircleEvent on the default EventBus so other screens can stay in step.
 */
package cn.lanvevia.android.comm.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.art.AdvertPlayFragment;
import cn.lanvevia.android.comm.art.ArtCircleFowardFragment;
import cn.lanvevia.android.comm.art.ArtManagementTrendsFragment;
import cn.lanvevia.android.comm.art.ArtTrendsDetailFragment;
import cn.lanvevia.android.comm.art.ArtUserHomeFragment;
import cn.lanvevia.android.comm.base.YXLibConf;
import cn.lanvevia.android.comm.bean.ArtTrends;
import cn.lanvevia.android.comm.bean.CircleEvent;
import cn.lanvevia.android.comm.utils.ArtApiUtil;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.android.comm.utils.T;
import cn.lanvevia.android.comm.widget.DrawableCenterTextView;

import com.ninegridlayout.NineGridlayout;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class TrendsAdapter extends BaseAdapter implements OnClickListener {
	private Context context;
	private List<ArtTrends> trendsData;
	private FragmentActivity activity;
	/**
	 * Tag of the hosting screen. It is compared with ArtManagementTrendsFragment.TAG and
	 * ArtUserHomeFragment.TAG to choose each row's right-hand controls, and is passed into
	 * CircleEvents and the forward fragment.
	 */
	private String other_tag;
	private String currentPage;
	private String uID;
	private static final int MAX_COUNT = 10;
	private static final String TAG = TrendsAdapter.class.getSimpleName();
	/**
	 * Uid of the signed-in user, read once from SPUtils at construction. It is compared with each
	 * row's uid, and a role "1" row with no head image calls equals on it, so it must be non-null
	 * there.
	 */
	private String myId;
	/**
	 * Stops a quick double tap from opening the detail page twice. A row tap sets it, and handler
	 * clears it 1500 ms later.
	 */
	private boolean loading = false;
	/**
	 * Created in a field initializer, so it binds to the looper of the thread that constructs the
	 * adapter. Any message clears loading.
	 */
	private Handler handler = new Handler () {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loading = false;
		}

	};

	public TrendsAdapter(Context context, String tag) {
		this.context = context;
		// Context must be a FragmentActivity, because this cast fails otherwise and every fragment
		// transaction below goes through activity.
		this.activity = (FragmentActivity) context;
		// Starts with an empty list, so getCount returns 0 before any data arrives.
		this.trendsData = new ArrayList<ArtTrends>();
		this.other_tag = tag;
		this.myId = SPUtils.getUid(context);

	}

	public void setData(List<ArtTrends> myData) {
		// Keeps the given list itself, so later clearData, addData and deletions change the
		// caller's list too. A null list makes getCount throw.
		this.trendsData = myData;
		notifyDataSetChanged();
	}

	public void setCurrentPage(String page) {
		this.currentPage = page;
	}

	public void setUID(String uid) {
		this.uID = uid;
	}

	public void clearData() {
		trendsData.clear();
		notifyDataSetChanged();
	}

	public void addData(List<ArtTrends> list) {
		// Appends, for paging, and redraws. Existing rows keep their positions.
		trendsData.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return trendsData.size();
	}

	@Override
	public ArtTrends getItem(int position) {
		return trendsData.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Ids are positions, so they shift when a row is removed and are not stable across
		// changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled. Every visibility, text and listener below is therefore set on both
		// sides of each branch; otherwise a row would keep the previous row's state.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.art_item_artcircle_dynamic, null);
			holder.cir_img_head = (ImageView) convertView
					.findViewById(R.id.cir_img_head);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.ll_is_transmit = (LinearLayout) convertView
					.findViewById(R.id.ll_is_transmit);
			holder.tv_followed_name = (TextView) convertView
					.findViewById(R.id.tv_followed_name);
			holder.iv_follow = (ImageView) convertView
					.findViewById(R.id.iv_follow);
			holder.tv_position = (TextView) convertView
					.findViewById(R.id.tv_position);
			holder.tv_dev_content = (TextView) convertView
					.findViewById(R.id.tv_dev_content);
			holder.vg_photos_layout = (NineGridlayout) convertView
					.findViewById(R.id.vg_photos_layout);
			holder.tv_transmit = (DrawableCenterTextView) convertView
					.findViewById(R.id.tv_transmit);
			holder.tv_comment = (DrawableCenterTextView) convertView
					.findViewById(R.id.tv_comment);
			holder.tv_favour = (DrawableCenterTextView) convertView
					.findViewById(R.id.tv_favour);
			holder.videoThumbImgView = (ImageView) convertView
					.findViewById(R.id.video_thumb);
			holder.videoLayout = (FrameLayout) convertView
					.findViewById(R.id.videoLayout);
			holder.videoPlayer = (ImageView) convertView
					.findViewById(R.id.playBtn);
			holder.tv_assign_content = (TextView) convertView
					.findViewById(R.id.tv_assgin_content);
			holder.layout_dev_content = (LinearLayout) convertView
					.findViewById(R.id.layout_dev_content);
			holder.iv_delete = (ImageView) convertView
					.findViewById(R.id.iv_trends_delete);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Avatar and name carry the row's ArtTrends as their tag, and onClick reads uid and role
		// from it to open the user home page.
		holder.cir_img_head.setOnClickListener(this);
		holder.cir_img_head.setTag(getItem(position));
		holder.tv_name.setOnClickListener(this);
		holder.tv_name.setTag(getItem(position));

		final String role = getItem(position).role;
		
		// Role "1" and role "2" each have their own placeholder and error image. Any other role,
		// including null, uses art_placeholder. A non-empty headimg is loaded resized to the
		// header dimensions and centre-cropped.
		if ("1".equals(role)) {
			if (!TextUtils.isEmpty(getItem(position).headimg)) {
				Picasso.with(context)
						.load(getItem(position).headimg)
						.error(R.drawable.placeholder_stu_man)
						.resizeDimen(R.dimen.art_trends_header_width,
								R.dimen.art_trends_header_height).centerCrop()
						.into(holder.cir_img_head);
			} else {
				Picasso.with(context)
						.load(R.drawable.placeholder_stu_man)
						.into(holder.cir_img_head);
				// For the signed-in user's own role "1" row, this second Picasso load into the
				// same view replaces the one just started, because Picasso cancels the earlier
				// request for that target.
				if (myId.equals(getItem(position).uid)) {
					Picasso.with(context)
							.load(R.drawable.placeholder_stu_unlogin)
							.into(holder.cir_img_head);
				}
			}
		} else if ("2".equals(role)) {
			if (!TextUtils.isEmpty(getItem(position).headimg)) {
				Picasso.with(context)
						.load(getItem(position).headimg)
						.resizeDimen(R.dimen.art_trends_header_width,
								R.dimen.art_trends_header_height).centerCrop()
						.error(R.drawable.placeholder_tea_man)
						.into(holder.cir_img_head);
			}else{
				Picasso.with(context)
				.load(R.drawable.placeholder_tea_man)
				.into(holder.cir_img_head);
			}
		} else {

			if (!TextUtils.isEmpty(getItem(position).headimg)) {
				Picasso.with(context)
						.load(getItem(position).headimg)
						.resizeDimen(R.dimen.art_trends_header_width,
								R.dimen.art_trends_header_height).centerCrop()
						.error(R.drawable.art_placeholder)
						.into(holder.cir_img_head);

			} else {
				Picasso.with(context)
				.load(R.drawable.art_placeholder)
				.into(holder.cir_img_head);
			}
		}

		holder.tv_name.setText(getItem(position).nickname);
		holder.tv_time.setText(getItem(position).ctime);

		// isAssign "0" is a plain post. Any other value, including null, is drawn as a forward,
		// which needs parentInfo, assignInfo and fanartInfo to be non-null.
		if ("0".equals(getItem(position).isAssign)) {

			holder.ll_is_transmit.setVisibility(View.GONE);

			String str_trends = getItem(position).trends;
			// An empty post text hides the text view instead of leaving a blank gap.
			if (str_trends == null || "".equals(str_trends)) {
				holder.tv_dev_content.setVisibility(View.GONE);
			} else {
				holder.tv_dev_content.setVisibility(View.VISIBLE);
				holder.tv_dev_content.setText(getItem(position).trends);
			}
			holder.tv_assign_content.setText("");
			holder.tv_assign_content.setVisibility(View.GONE);
		} else {
			holder.ll_is_transmit.setVisibility(View.VISIBLE);
			holder.tv_followed_name.setText(getItem(position).parentInfo.name);

			// Builds the forward chain as link spans. For assignInfo "hi", nStart is 2; appending
			// "@bob" makes nEnd 6, so the span covers "@bob". Then " : text" is appended and
			// nStart moves to the new end for the next name.
			SpannableStringBuilder style = new SpannableStringBuilder();
			int nStart = 0;
			int nEnd = 0;

			nStart = getItem(position).assignInfo.length();
			style.append(getItem(position).assignInfo);
			List<ArtTrends.AssignInfo> assingList = getItem(position).assignList;
			if (assingList != null && assingList.size() > 0) {
				for (int i = 0; i < assingList.size(); i++) {
					ArtTrends.AssignInfo assignInfo = assingList.get(i);
					final String nickname = assignInfo.nickname;
					style.append("@" + nickname);
					nEnd = style.length();
					// Tapping the name colours it main_color without underline. It replaces
					// android.R.id.content with ArtUserHomeFragment built from this row's uid and
					// role, and adds that to the back stack.
					style.setSpan(new ClickableSpan() {
						@Override
						public void updateDrawState(TextPaint ds) {
							ds.setColor(context.getResources().getColor(
									R.color.main_color));
							ds.setUnderlineText(false);
						}

						@Override
						public void onClick(View widget) {
							activity.getSupportFragmentManager()
									.beginTransaction()
									.replace(android.R.id.content, ArtUserHomeFragment.newInstance(getItem(position).uid,getItem(position).role))
									.addToBackStack("" ).commit();	
						}
					}, nStart, nEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					style.append(" : " + assignInfo.assignInfo);
					nStart = style.length();
				}
			}

			// The forward's own text shows also when no forward lies between it and the original.
			holder.tv_assign_content.setText(style);
			holder.tv_assign_content.setMovementMethod(LinkMovementMethod
					.getInstance());
			// Hidden when nothing was appended, so an empty view takes no space.
			holder.tv_assign_content.setVisibility(style.length() > 0 ? View.VISIBLE : View.GONE);

			int x_start = 0;
			SpannableStringBuilder style2 = new SpannableStringBuilder();
			// The quoted original sits on bg_color to set it apart from the forward's own text.
			holder.layout_dev_content.setBackgroundColor(context
					.getResources().getColor(R.color.bg_color));
			final String fannartInfoName = getItem(position).fanartInfo.name;
			// The original author's name, with a leading "@", becomes a link span from index 0 to
			// its end; the original text follows after " : " only when it is non-empty.
			style2.append("@" + fannartInfoName);
			nEnd = style2.length();

			style2.setSpan(new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(context.getResources().getColor(
							R.color.main_color));
					ds.setUnderlineText(false);
				}

				@Override
				public void onClick(View widget) {
					activity.getSupportFragmentManager()
							.beginTransaction()
							.replace(android.R.id.content, ArtUserHomeFragment.newInstance(
									getItem(position).uid,getItem(position).role))
							.addToBackStack("" ).commit();
				}
			}, x_start, nEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			final String ori_trends = getItem(position).trends;
			if (ori_trends != null && !"".equals(ori_trends)) {
				style2.append(" : " + ori_trends);
			}
			holder.tv_dev_content.setVisibility(View.VISIBLE);
			holder.tv_dev_content.setText(style2);
			// LinkMovementMethod is needed here, as for tv_assign_content, or the ClickableSpans
			// would not receive taps.
			holder.tv_dev_content.setMovementMethod(LinkMovementMethod
					.getInstance());

		}
		// Four cases. An own post in the management list shows only the delete button. An own post
		// elsewhere shows neither follow, distance nor delete. Another user's post on a user home
		// page shows the distance only. Any other post shows the distance and, when not yet
		// followed, the follow button.
		if (getItem(position).uid.equals(myId)
				&& ArtManagementTrendsFragment.TAG.equals(other_tag)) {
			holder.iv_follow.setVisibility(View.GONE);
			holder.tv_position.setVisibility(View.GONE);
			holder.iv_delete.setVisibility(View.VISIBLE);
			holder.iv_delete.setOnClickListener(this);
			holder.iv_delete.setTag(getItem(position));
		} else if (getItem(position).uid.equals(myId)
				&& !ArtManagementTrendsFragment.TAG.equals(other_tag)) {
			holder.iv_follow.setVisibility(View.GONE);
			holder.tv_position.setVisibility(View.GONE);
			holder.iv_delete.setVisibility(View.GONE);
		} else if (ArtUserHomeFragment.TAG.equals(other_tag)) {
			holder.iv_follow.setVisibility(View.GONE);
			holder.iv_delete.setVisibility(View.GONE);
			holder.tv_position.setVisibility(View.VISIBLE);
			holder.tv_position.setText(getItem(position).distInfo);
		} else {

			if ("0".equals(getItem(position).focusState)) {
				holder.iv_follow.setImageResource(R.drawable.follow);
				// The follow button is tagged with the position, not the ArtTrends; onClick uses
				// that Integer to index trendsData.
				holder.iv_follow.setTag(position);
				holder.iv_follow.setOnClickListener(this);
				holder.iv_follow.setVisibility(View.VISIBLE);

			} else {
				// INVISIBLE keeps the button's space, so the row layout does not shift once a user
				// is followed.
				holder.iv_follow.setVisibility(View.INVISIBLE);
			}

			holder.tv_position.setVisibility(View.VISIBLE);
			holder.iv_delete.setVisibility(View.GONE);
			holder.tv_position.setText(getItem(position).distInfo);
		}
		// A count of "0" shows a fixed label instead of the number, and any other value is shown
		// as it is. The comment and like counters below follow the same rule.
		if ("0".equals(getItem(position).assignNum)) {
			holder.tv_transmit.setText("转发");
		} else {
			holder.tv_transmit.setText(getItem(position).assignNum);
		}
		holder.tv_transmit.setTag(getItem(position));
		holder.tv_transmit.setOnClickListener(this);

		if ("0".equals(getItem(position).commentNum)) {
			holder.tv_comment.setText("评论");
		} else {
			holder.tv_comment.setText(getItem(position).commentNum);
		}

		if ("0".equals(getItem(position).zanNum)) {
			holder.tv_favour.setText("赞");
		} else {
			holder.tv_favour.setText(getItem(position).zanNum);
		}
		holder.tv_favour.setTag(getItem(position));
		holder.tv_favour.setOnClickListener(this);

		Drawable favourDrawable;
		if ("1".equals(getItem(position).zanState)) {
			favourDrawable = activity.getResources().getDrawable(
					R.drawable.art_favour_foucs);
		} else {
			favourDrawable = activity.getResources().getDrawable(
					R.drawable.art_favour_nofoucs);
		}
		// setCompoundDrawables draws nothing for a drawable without bounds, so its minimum size is
		// set first.
		favourDrawable.setBounds(0, 0, favourDrawable.getMinimumWidth(),
				favourDrawable.getMinimumHeight()); // 设置图片在文本的大小

		holder.tv_favour.setCompoundDrawables(favourDrawable, null, null, null);
		// 视频
		if (getItem(position).videoThumb != null
				&& !"".equals(getItem(position).videoThumb)) {
			// The video block shows only when videoThumb is non-empty. The thumbnail uses a
			// placeholder while it loads and if it fails.
			holder.videoLayout.setVisibility(View.VISIBLE);
			Picasso.with(context).load(getItem(position).videoThumb)
					.fit().centerCrop().error(R.drawable.art_circle_video_placeholder)
					.placeholder(R.drawable.art_circle_video_placeholder)
					.into(holder.videoThumbImgView);
			// The play button replaces the full-screen container with AdvertPlayFragment for this
			// row's thumb and videoPath, under the back stack name ArtCircleFragment.
			holder.videoPlayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String thumb = getItem(position).videoThumb;
					String video_url = getItem(position).videoPath;

					activity.getSupportFragmentManager()
							.beginTransaction()
							.addToBackStack("ArtCircleFragment")
							.replace(YXLibConf.FULL_SCREEN_ID, AdvertPlayFragment.newInstance(thumb, video_url))
							.commit();

				}

			});

		} else {
			holder.videoLayout.setVisibility(View.GONE);
		}
		// 图片
		if (getItem(position).imgs != null && getItem(position).imgs.size() > 0) {
			// The grid receives only each image's thumb path, in list order.
			List<String> imgList = new ArrayList<String>();
			for (int i = 0; i < getItem(position).imgs.size(); i++) {
				imgList.add(getItem(position).imgs.get(i).thumb);
			}
			// Shown again here, since a row without images set it to GONE.
			holder.vg_photos_layout.setImagesPathData(imgList);
			holder.vg_photos_layout.setVisibility(View.VISIBLE);
		} else {
			// Passing null clears images a recycled row may still hold.
			holder.vg_photos_layout.setImagesPathData(null);
			holder.vg_photos_layout.setVisibility(View.GONE);
		}

		// A tap on the row body opens ArtTrendsDetailFragment for this row's uid, role and id in
		// the full-screen container. Taps are ignored while loading is set.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(loading == false) {
					loading = true;
					activity.getSupportFragmentManager()
							.beginTransaction()
							.addToBackStack("ArtCircleFragment")
							.replace(YXLibConf.FULL_SCREEN_ID,
									ArtTrendsDetailFragment.newInstance(getItem(
											position).uid, getItem(position).role,
											getItem(position).id))
							.commit();
					// Releases the guard after 1500 ms, whether or not the detail page opened.
					handler.sendEmptyMessageDelayed(0, 1500);
				}

			}
		});

		return convertView;
	}

	/**
	 * Holds the delete confirmation shown last, so dismissDialog can close it from outside.
	 */
	DialogInterface dialog;

	/**
	 * Caches each row's child views so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		public ImageView cir_img_head;
		public TextView tv_name;
		public TextView tv_time;
		public LinearLayout ll_is_transmit;
		public TextView tv_assign_content;
		public TextView tv_followed_name;
		public ImageView iv_follow;
		public TextView tv_position;
		public TextView tv_dev_content;
		public NineGridlayout vg_photos_layout;
		public DrawableCenterTextView tv_transmit;
		public DrawableCenterTextView tv_comment;
		public DrawableCenterTextView tv_favour;
		public ImageView videoThumbImgView;
		public FrameLayout videoLayout;
		public ImageView videoPlayer;
		public LinearLayout layout_dev_content;
		public ImageView iv_delete;

	}

	@Override
	public void onClick(View v) {
		// Stays null except in the delete branch, where one listener serves both dialog buttons.
		DialogInterface.OnClickListener onClickListener = null;
		int id = v.getId();
		if (id == R.id.cir_img_head || id == R.id.tv_name
				|| id == R.id.tv_followed_name) {

			// These views are tagged with an ArtTrends, whose uid and role select the home page to
			// open.
			activity.getSupportFragmentManager()
					.beginTransaction()
					.replace(android.R.id.content, ArtUserHomeFragment.newInstance(
							((ArtTrends) v.getTag()).uid,((ArtTrends) v.getTag()).role))
					.addToBackStack("" ).commit();

		} else if (id == R.id.iv_follow) {
			final ImageView iv_follow = (ImageView) v;
			// The follow request gets the ArtTrends at the tagged position. On success, the
			// result's uid and focusState update every row by that user, and a CircleEvent of type
			// 5 carries the trends id, uid and state.
			ArtApiUtil.getInstance().follow(iv_follow,
					trendsData.get((Integer) iv_follow.getTag()),
					new ArtApiUtil.ResultCallback() {

						@Override
						public void notify(boolean success, Object result) {
							if (success) {
								ArtTrends trends = (ArtTrends) result;
								updateGuanzhuStatus(trends.uid,
										trends.focusState);
								T.show(context, "关注成功", Toast.LENGTH_LONG);
								CircleEvent event = new CircleEvent(5,
										other_tag);
								event.setTrendsID(trends.id);
								event.setUidHi(trends.uid);
								event.setFocusState(trends.focusState);
								EventBus.getDefault().post(event);
							}
						}
					});

		} else if (id == R.id.tv_transmit) {
			ArtTrends artTrends = (ArtTrends) v.getTag();
			final TextView t = (TextView) v;
			// The forward fragment is added over the content rather than replacing it, so the list
			// stays underneath. It is registered under other_tag, and the back stack entry is
			// named with this adapter's TAG.
			Fragment fowardFragment = new ArtCircleFowardFragment(t,
					artTrends, other_tag);
			activity.getSupportFragmentManager().beginTransaction()
					.addToBackStack(TAG)
					.add(android.R.id.content, fowardFragment, other_tag).commit();
		} else if (id == R.id.tv_favour) {
			final TextView tv = (TextView) v;
			final ArtTrends trends = (ArtTrends) tv.getTag();
			// After a successful like, afterLike updates the view. The event of type 1 then
			// carries zanState and zanNum read from this same trends object.
			ArtApiUtil.getInstance().like(tv, trends, new ArtApiUtil.ResultCallback() {
				@Override
				public void notify(boolean success, Object result) {
					if (success) {
						ArtApiUtil.getInstance().afterLike(tv, trends);
						CircleEvent event = new CircleEvent(1, other_tag);
						event.setZanState(trends.zanState);
						event.setZanNum(trends.zanNum);
						EventBus.getDefault().post(event);
					}
				}
			});

		} else if (id == R.id.iv_trends_delete) {
			onClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cancel button shares this listener and does nothing.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// The delete call gets the clicked delete button, which is tagged with the
						// row's ArtTrends.
						ArtApiUtil.getInstance().deleteArtTrends(
								(ImageView) v, new ArtApiUtil.ResultCallback() {

									@Override
									public void notify(boolean success,
											Object result) {
										if (success) {
											// The result is removed with List.remove(Object), so
											// it goes only if it equals an entry in trendsData. A
											// CircleEvent of type 4 with status 1 is then posted
											// under this adapter's TAG.
											trendsData.remove((ArtTrends) result);
											notifyDataSetChanged();
											CircleEvent circleEvent = new CircleEvent(
													4, TAG);
											circleEvent.setDongtaiStatus(1);
											EventBus.getDefault().post(
													circleEvent);
										}
									}
								});

					}
				}
			};
			// show() returns the dialog, which is kept in the field.
			dialog = new AlertDialog.Builder(context).setTitle("提示")
					.setMessage("确认要删除?")

					.setPositiveButton("确认", onClickListener)

					.setNegativeButton("取消", onClickListener).show();

		}

	}

	/**
	 * Sets focusState on every row whose uid matches, since one user can have several posts in the
	 * list, then redraws once. A null uid would throw on equals.
	 */
	private void updateGuanzhuStatus(String uid, String focusState) {
		if (trendsData != null && trendsData.size() > 0) {

			for (int i = 0; i < trendsData.size(); i++) {
				String user_id = trendsData.get(i).uid;
				if (uid.equals(user_id)) {
					trendsData.get(i).focusState = focusState;
				}
			}
			notifyDataSetChanged();
		}
	}

	
	/**
	 * Dismisses and forgets the last delete dialog. It does nothing when none is held, so calling
	 * it twice is harmless.
	 */
	public void dismissDialog(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}

}
