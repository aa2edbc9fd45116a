package cn.lanvevia.org;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.activity.StartActivity;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.fragment.FragmentMainFragment;
import cn.lanvevia.org.fragment.LoginFragment;
import cn.lanvevia.standin.StandInServer;

/** Runs the app's own screens from StartActivity against the stand-in server, fresh state for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<StartActivity> controller;
	protected StartActivity activity;

	/** The stand-in server of this sandbox's class loader; one runs at a time, on the app's port. */
	protected static StandInServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			// a server that another sandbox started is stopped through a hook that every class loader sees
			Object stop = System.getProperties().get("standin.stop");
			if (stop != null) ((Runnable) stop).run();
			server = StandInServer.start(8690);
			System.getProperties().put("standin.stop", (Runnable) server::stop);
		} else {
			server.reset();
		}
	}

	/** Runs the steps with the stand-in server stopped (the app's requests fail on the network), then starts it again, seeded afresh. */
	protected void withServerDown(Runnable steps) throws Exception {
		server.stop();
		server = null;
		try {
			steps.run();
		} finally {
			startServer();
		}
	}

	/** Runs the steps that send a request to the path, then presses back; the path answers (code 0) only after that. */
	protected void sentThenLeft(String path, Runnable steps) {
		java.util.concurrent.CountDownLatch left = new java.util.concurrent.CountDownLatch(1);
		server.reroute(path, req -> {
			left.await(10, TimeUnit.SECONDS);
			return cn.lanvevia.standin.Reply.ok();
		});
		steps.run();
		activity.onBackPressed();
		left.countDown();
	}

	/**
	 * Lets the answers still on their way arrive (the app's Volley queue is static and holds back a request for a URL
	 * until the last one's answer is delivered), then closes the app, so that its screens leave EventBus.
	 */
	@After
	public void closeApp() {
		letAnswersArrive();
		if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
	}

	protected StartActivity launch() {
		controller = Robolectric.buildActivity(StartActivity.class).setup();
		activity = controller.get();
		// the system tells the app's NetWorkHelper that the network is up, as a device does
		activity.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		return activity;
	}

	/** Starts the app as the seeded institution (by default the certified one, uid 1002) that logged in before: the main screen. */
	protected FragmentMainFragment launchSignedIn() {
		return launchSignedIn("1002", "13800000002");
	}

	protected FragmentMainFragment launchSignedIn(String uid, String mobile) {
		SPUtils.put(YXApplication.getAppContext(), "GUIDE_IS_OPEN", true);
		SPUtils.put(YXApplication.getAppContext(), "UID", uid);
		SPUtils.put(YXApplication.getAppContext(), "MOBILE", mobile);
		launch();
		return waitForTop(FragmentMainFragment.class);
	}

	/** Starts the app as nobody signed in who has seen the guide: the login screen. */
	protected void launchToLogin() {
		SPUtils.put(YXApplication.getAppContext(), "GUIDE_IS_OPEN", true);
		launch();
		waitForTop(LoginFragment.class);
	}

	/** Starts the app signed in as 1002, opens the More tab and taps the menu item in it (none when 0). */
	protected void openMore(int menuItem) {
		openMore("1002", "13800000002", menuItem);
	}

	/** Starts the app signed in, opens the More tab and, once it shows the menu item (the wallet's when 0), taps that item. */
	protected void openMore(String uid, String mobile, int menuItem) {
		launchSignedIn(uid, mobile);
		click(R.id.id_tab_bottom_more);
		int shown = menuItem != 0 ? menuItem : R.id.vg_more_menu_item_qianbao;
		waitFor("More tab", () -> find(shown) != null);
		if (menuItem != 0) click(menuItem);
	}

	/** Lets the main looper run until the condition holds (network answers arrive on other threads). */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen: " + screenText());
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	protected Fragment top() {
		return top(activity.getSupportFragmentManager());
	}

	/** The fragment shown full screen (android.R.id.content) on top in the manager. */
	protected static Fragment top(FragmentManager fm) {
		List<Fragment> all = fm.getFragments();
		if (all == null) return null;
		for (int i = all.size() - 1; i >= 0; i--) {
			Fragment f = all.get(i);
			if (f != null && f.isAdded() && !f.isHidden() && f.getId() == android.R.id.content) return f;
		}
		return null;
	}

	protected <F extends Fragment> F waitForTop(Class<F> type) {
		waitFor(type.getSimpleName(), () -> type.isInstance(top()));
		return type.cast(top());
	}

	/**
	 * Answers the photo picker that the screen just started for a result: the picker stand-in returns the files put in its
	 * folder, activity.getExternalFilesDir("picker"), and its result goes back to the screen.
	 */
	protected void answerPicker() {
		org.robolectric.shadows.ShadowActivity.IntentForResult started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult();
		android.app.Activity picker = Robolectric.buildActivity(com.muzhi.camerasdk.CamerSDKActivity.class, started.intent).create().get();
		org.robolectric.Shadows.shadowOf(activity).receiveResult(started.intent, org.robolectric.Shadows.shadowOf(picker).getResultCode(),
				org.robolectric.Shadows.shadowOf(picker).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Puts a 1x1 PNG under the name in the picker stand-in's folder, among the pictures it returns. */
	protected File putPictureInPicker(String fileName) throws IOException {
		File picture = new File(activity.getExternalFilesDir("picker"), fileName);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
		}
		return picture;
	}

	/** Lets the main looper run a while, so that the answers on their way reach the app. */
	protected static void letAnswersArrive() {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	protected String lastToast() {
		CharSequence t = ShadowToast.getTextOfLatestToast();
		return t == null ? null : t.toString();
	}

	protected View find(int id) {
		return activity.findViewById(id);
	}

	protected void click(int id) {
		View v = find(id);
		if (v == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	protected void type(int id, String text) {
		((TextView) find(id)).setText(text);
	}

	/** The text of the TextView with the id on the screen. */
	protected String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	/** The text of the TextView with the id under root. */
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected String screenText() {
		return visibleTexts(activity.getWindow().getDecorView());
	}

	/** The shown, non-empty texts under the view, joined by " | ". */
	protected static String visibleTexts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return String.join(" | ", texts);
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	/** The texts of every TextView under the view, shown or not, each followed by "|". */
	protected static String allTexts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText() + "|";
		StringBuilder b = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(allTexts(((ViewGroup) view).getChildAt(i)));
		}
		return b.toString();
	}

	/** The shown TextView on the screen whose text is exactly the text, or null. */
	protected View viewWithText(String text) {
		return viewWithText(activity.getWindow().getDecorView(), text);
	}

	/** The shown TextView under root whose text is exactly the text, or null. */
	protected static View viewWithText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The rows of the list that the adapter holds, its headers and footers left out. */
	protected static int itemCount(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row of the list that shows the text; the list is scrolled until it is laid out. */
	protected View rowWithText(ListView list, String text) {
		View[] found = new View[1];
		int[] next = {0};
		waitFor("row " + text + " in " + list.getAdapter(), () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (allTexts(list.getChildAt(i)).contains(text)) {
					found[0] = list.getChildAt(i);
					return true;
				}
			}
			if (list.getCount() > 0) list.setSelection(next[0]++ % list.getCount());
			return false;
		});
		return found[0];
	}

	/**
	 * A finger touches the view at (x, ys[0]), moves through the other ys stepMillis apart and lets go at the last one
	 * liftMillis after it touched.
	 */
	protected static void dragFinger(View view, float x, long stepMillis, long liftMillis, float... ys) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMillis, MotionEvent.ACTION_MOVE, x, ys[i], 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + liftMillis, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
	}

	/** A finger drags the view (at x 100) from y to y in five steps 20ms apart and lets go. */
	protected static void drag(View view, float fromY, float toY) {
		float[] ys = new float[6];
		for (int i = 0; i < ys.length; i++) ys[i] = fromY + (toY - fromY) * i / 5;
		dragFinger(view, 100, 20, 120, ys);
	}

	/** A finger drags the layout from its middle in five steps of 20dp, 10ms apart, down (down) or up and lets go; the looper runs. */
	protected static void dragFromMiddle(View layout, boolean down) {
		float x = layout.getWidth() / 2f, y = layout.getHeight() / 2f, dy = (down ? 1 : -1) * layout.getResources().getDisplayMetrics().density * 20;
		float[] ys = new float[6];
		for (int i = 0; i < ys.length; i++) ys[i] = y + i * dy;
		dragFinger(layout, x, 10, 60, ys);
		ShadowLooper.idleMainLooper();
	}

	/** Shows the list's first row (down) or its last and pulls its SwipyRefreshLayout (the list's parent) past that end. */
	protected static void pullList(ListView list, boolean down) {
		list.setSelection(down ? 0 : list.getCount() - 1);
		ShadowLooper.idleMainLooper();
		dragFromMiddle((View) list.getParent(), down);
	}

	/**
	 * As pullList, with 20ms of time let pass before the pull and, for a pull up, the list scrolled on past its last row
	 * first, so that a tall last row ends at the list's bottom.
	 */
	protected static void pullListFromItsVeryEnd(ListView list, boolean down) {
		if (down) {
			list.setSelection(0);
		} else {
			list.setSelection(list.getCount() - 1);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			list.scrollListBy(10000);
		}
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		dragFromMiddle((View) list.getParent(), down);
	}
}
