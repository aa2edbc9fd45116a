/*
 * Builds the header or footer strip of PullToRefreshBase in code, as a small spinner beside a
 * label. The constructor picks the top or bottom set of three labels once. PullToRefreshBase then
 * calls reset, releaseToRefresh and refreshing as the pull changes state, and each call only swaps
 * the label and, for reset and refreshing, the spinner's visibility.
 */
package cn.lanvevia.android.comm.refreash;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lanvevia.android.comm.R;

/**
 * The strip shown above (header) or below (footer) the list while it is pulled: the state text,
 * with a spinner while refreshing.
 */
class LoadingLayout extends LinearLayout {
	private final ProgressBar progressBar;
	private final TextView textView;
	private final String pullLabel;
	private final String releaseLabel;
	private final String refreshingLabel;

	LoadingLayout(Context context, boolean header) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		addView(progressBar);

		textView = new TextView(context);
		textView.setTextColor(0xff555555);
		// 8 dp converted to pixels: at density 2.0 the label gets 16 px of padding on each side.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		textView.setPadding(padding, 0, padding, 0);
		addView(textView);

		if (header) {
			pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
			releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
			refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
		} else {
			pullLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
			releaseLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);
			refreshingLabel = context.getString(R.string.pull_to_refresh_from_bottom_refreshing_label);
		}
		// Starts in the pulling state with the spinner hidden, so a new strip shows the pull
		// label.
		reset();
	}

	void reset() {
		progressBar.setVisibility(GONE);
		textView.setText(pullLabel);
	}

	/**
	 * Leaves the spinner as it is; only refreshing shows it and only reset hides it.
	 */
	void releaseToRefresh() {
		textView.setText(releaseLabel);
	}

	void refreshing() {
		progressBar.setVisibility(VISIBLE);
		textView.setText(refreshingLabel);
	}
}
