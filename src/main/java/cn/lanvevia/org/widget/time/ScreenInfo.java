package cn.lanvevia.org.widget.time;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Size of the activity's display, which scales the time picker's text.
 */
public class ScreenInfo {

	private final int height;

	public ScreenInfo(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		// Read once here, so the height stays as it was when this object was built.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		height = metric.heightPixels;
	}

	/**
	 * @return the display height in pixels
	 */
	public int getHeight() {
		return height;
	}
}
