package cn.lanvevia.android.comm.refreash;

import android.view.View;

/**
 * Interface declaration for methods implemented by {@link AdapterView
 * AdapterViews}.
 */
public interface EmptyViewMethodAccessor {
	/**
	 * Sets the view to show if the adapter is empty
	 */
	public void setEmptyView(View emptyView);

	/**
	 * Sets the view to show if the adapter is empty
	 */
	public void setEmptyViewInternal(View emptyView);
}
