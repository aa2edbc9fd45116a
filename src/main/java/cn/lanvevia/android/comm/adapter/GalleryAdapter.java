/*
 * Backs an adapter view of photos and loads each image with Picasso. When the add button is on,
 * position 0 is an add tile and every photo moves down by one. getCount, getItem, getItemId and
 * getView all apply this same offset, so the flag and the photo list must be read together.
 */
package cn.lanvevia.android.comm.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.bean.Photo;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {
	public static final String TAG = GalleryAdapter.class.getSimpleName();
	public Context mContext;

	private List<Photo> mDateSet;// 图片集合
	private boolean showAddButtom;

	public GalleryAdapter(Context mContext, boolean showAddButtom) {
		this(mContext,showAddButtom, null);
	}

	public GalleryAdapter(Context context, boolean showAddButtom, List<Photo> mDateSet) {
		mContext = context.getApplicationContext();
		this.showAddButtom = showAddButtom;
		if (mDateSet != null) {
			this.mDateSet = mDateSet;
		} else {
			this.mDateSet = new ArrayList<Photo>();
		}

	}

	@Override
	public int getCount() {
		// Example: three photos with the add tile on give a count of four.
		return showAddButtom ? mDateSet.size() + 1 : mDateSet.size();
	}

	@Override
	public Photo getItem(int position) {
		// The add tile has no photo and returns null; with the tile on, position 2 maps to list
		// index 1.
		return showAddButtom ? position == 0 ? null : mDateSet.get(position - 1) : mDateSet
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The add tile gets id -1; other ids come from parsing the photo id as a long, which
		// throws NumberFormatException if it is not numeric.
		return showAddButtom && position == 0 ? -1 : Long.parseLong(getItem(position).id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_photo, parent, false);
			iv = (ImageView) convertView.findViewById(R.id.iv_item_photo);
		} else {
			iv = (ImageView) convertView.findViewById(R.id.iv_item_photo);
			// A recycled view may still have a pending load for an earlier photo, and cancelling
			// it stops that image from landing in the reused view.
			Picasso.with(mContext).cancelRequest(iv);
		}
		if (showAddButtom && position == 0) {
			Picasso.with(mContext).load(R.drawable.art_add_pic).into(iv);
		} else {
			String path = getItem(position).path;
			// An empty path shows the failure image at once, with no request made.
			if (TextUtils.isEmpty(path)) {
				Picasso.with(mContext).load(R.drawable.shibai).into(iv);
			} else {
				Picasso.with(mContext).load(path).error(R.drawable.shibai).resize(100, 100)
						.centerCrop().into(iv);
			}
		}
		return convertView;
	}

	public List<Photo> getDateSet() {
		return mDateSet;
	}

	public void setDateSet(List<Photo> mDateSet) {
		// A null list is replaced with an empty one, so getCount never dereferences null.
		if(mDateSet == null){
			this.mDateSet = new ArrayList<Photo>();
		}else{			
			this.mDateSet = mDateSet;
		}
		notifyDataSetChanged();
	}

	public boolean isShowAddButtom() {
		return showAddButtom;
	}

	public void setShowAddButtom(boolean showAddButtom) {
		this.showAddButtom = showAddButtom;
	}

}
