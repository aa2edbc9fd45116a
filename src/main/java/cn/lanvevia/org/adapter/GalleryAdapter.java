/*
 * Backs a photo grid: getCount and getItem map positions onto a Photo list, and getView inflates
 * item_photo and loads each ImageView with Picasso. With the add flag on, position 0 is an extra
 * tile showing phone_add, and the photos shift down one position.
 */
package cn.lanvevia.org.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.Photo;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示相册
 *
 */
public class GalleryAdapter extends BaseAdapter {
	public static final String TAG = GalleryAdapter.class.getSimpleName();
	public Context mContext;
	private boolean showAddButtom;

	private List<Photo> mDateSet;

	public GalleryAdapter(Context context, boolean showAddButtom) {
		this(context, showAddButtom, null);
	}

	public GalleryAdapter(Context context, boolean showAddButtom, List<Photo> photos) {
		this.mContext = context.getApplicationContext();
		this.showAddButtom = showAddButtom;
		if (photos != null) {
			mDateSet = photos;
		} else {
			this.mDateSet = new ArrayList<Photo>();

		}
	}

	@Override
	public int getCount() {
		// Example: with the add tile on and 3 photos, this returns 4.
		return showAddButtom ? mDateSet.size() + 1 : mDateSet.size();
	}

	@Override
	public Photo getItem(int position) {
		Photo photo = null;
		if (showAddButtom) {
			// Position 0 returns null, and position 2 returns photo index 1.
			photo = position == 0 ? null : mDateSet.get(position - 1);
		} else {
			photo = mDateSet.get(position);
		}
		return photo;
	}

	@Override
	public long getItemId(int position) {
		// Photo ids must parse as a long, or parseLong throws NumberFormatException.
		return showAddButtom && position == 0 ? -1l : Long.parseLong(getItem(position).id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_photo, parent, false);
			imageView = ((ImageView) convertView.findViewById(R.id.iv_item_photo));
		} else {
			imageView = ((ImageView) convertView.findViewById(R.id.iv_item_photo));
			// Cancels any load still pending from the view's old position, so that image cannot
			// land in the reused tile.
			Picasso.with(mContext).cancelRequest(imageView);
		}

		if (showAddButtom && position == 0) {
			Picasso.with(mContext).load(R.drawable.phone_add).into(imageView);
		} else {
			String path = getItem(position).path;
			// Picasso rejects an empty path string, while null makes it load nothing.
			if (TextUtils.isEmpty(path)) {
				path = null;
			}
			Picasso.with(mContext).load(path).error(R.drawable.shibai).resize(100, 100).centerCrop()
					.into(imageView);
		}

		return convertView;
	}


	public List<Photo> getDateSet() {
		return mDateSet;
	}

	/**
	 * Keeps the caller's list by reference, and null becomes an empty list.
	 */
	public void setDateSet(List<Photo> dateSet) {
		if (dateSet == null) {
			mDateSet = new ArrayList<Photo>();
		} else {
			this.mDateSet = dateSet;
		}
		notifyDataSetChanged();
	}

	public boolean isShowAddButtom() {
		return showAddButtom;
	}

	/**
	 * Call notifyDataSetChanged afterwards, because this does not refresh the grid.
	 */
	public void setShowAddButtom(boolean showAddButtom) {
		this.showAddButtom = showAddButtom;
	}
}
