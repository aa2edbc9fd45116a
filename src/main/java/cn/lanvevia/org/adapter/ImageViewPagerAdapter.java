package cn.lanvevia.org.adapter;

import android.content.Context;

import cn.lanvevia.org.bean.Photo;

import java.util.List;

/**
 * The comm picture pager over the app's Photos; remove(photo) takes it out of the caller's list.
 */
public class ImageViewPagerAdapter extends cn.lanvevia.android.comm.adapter.ImageViewPagerAdapter {

	/**
	 * Photo is an Image, which lets a Photo list reach the comm pager.
	 */
	public ImageViewPagerAdapter(Context context, List<Photo> list) {
		super(context, list);
	}
}
