package cn.lanvevia.org;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.activity.StartActivity;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.fragment.FragmentMainFragment;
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

	/**
	 * Lets the answers still on their way arrive (the app's Volley queue is static and holds back a request for a URL
	 * until the last one's answer is delivered), then closes the app, so that its screens leave EventBus.
	 */
	@After
	public void closeApp() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(30);
		}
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

	private static Fragment top(FragmentManager fm) {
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

	protected String screenText() {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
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
}
