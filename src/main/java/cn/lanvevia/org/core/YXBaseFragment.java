package cn.lanvevia.org.core;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the app's screens. Each screen sets up its own title bar and may consume the back
 * press; the hosting activity learns which screen is current through BackHandledInterface.
 */
public abstract class YXBaseFragment extends Fragment {

	/**
	 * Called by subclasses from onCreateView after inflating, because it looks up views inside
	 * that layout.
	 */
	public abstract void initTitleBar();

	/**
	 * @return true if the fragment has handled the back press itself, false to let the activity
	 * pop the back stack (or finish).
	 */
	public abstract boolean onBackPressed();

	/**
	 * Fragment.getContext() is missing from support-v4 19.1.0; this is the same thing.
	 */
	public Context getContext() {
		// Null while the fragment is not attached to an activity.
		return getActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The fragment started last is the one asked about the next back press.
		if (getActivity() instanceof BackHandledInterface) {
			((BackHandledInterface) getActivity()).setSelectedFragment(this);
		}
	}
}
