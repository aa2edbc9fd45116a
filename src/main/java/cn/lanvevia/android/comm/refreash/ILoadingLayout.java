package cn.lanvevia.android.comm.refreash;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * public interface for the Loading Layout base class.
 * 
 */
public interface ILoadingLayout {

	/**
	 * Set the last update label
	 * 
	 * @param label
	 *            - Label to set
	 */
	public void setLastUpdatedLabel(CharSequence label);

	/**
	 * Set the drawable used in pull indicator
	 * 
	 * @param drawable
	 *            - Drawable to display
	 */
	public void setLoadingDrawable(Drawable drawable);

	/**
	 * Set text to show when the Widget is being Pulled
	 * 
	 * @param pullLabel
	 *            - CharSequence to display
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * Set text to show when the Widget is refreshing
	 * 
	 * @param refreshingLabel
	 *            - CharSequence to display
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * Set text to show when the Widget is being pulled, and will refresh when
	 * released
	 * 
	 * @param releaseLabel
	 *            - CharSequence to display
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * sets the Typeface of the Text displayed by the Layout.
	 * 
	 * @param tf
	 *            - Typeface to use
	 */
	public void setTextTypeface(Typeface tf);
}
