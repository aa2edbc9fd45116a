package cn.lanvevia.org;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import cn.lanvevia.android.comm.art.ArtCircleFragment;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.core.YXApplication;

/**
 * The shared module's art circle home as a caller uses it: {@link Host}, an activity that shows
 * ArtCircleFragment, for the signed-in institution 1002, against the stand-in server. Not part of
 * the test run: `mvn -q -B test -Dtest=ArtCircleExample` prints the screen and writes a PNG of it
 * to target/art-circle.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtCircleExample extends AppTestBase {

	/** The example: the art circle home fills the activity. */
	public static class Host extends FragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Only on a fresh create. After a recreation the manager restores the fragment, and a
			// second replace would put a new one in its place.
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ArtCircleFragment()).commit();
			}
		}
	}

	/** Signs in as the app does (SP "UID", "MOBILE") and starts the host; the network is up. */
	static ActivityController<Host> open(String uid, String mobile) {
		SPUtils.put(YXApplication.getAppContext(), "UID", uid);
		SPUtils.put(YXApplication.getAppContext(), "MOBILE", mobile);
		ActivityController<Host> c = Robolectric.buildActivity(Host.class).setup();
		// Without this broadcast, the app's network helper treats the network as down.
		c.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return c;
	}

	/** The fragment shown full screen (android.R.id.content) on top of the host. */
	static Fragment top(FragmentActivity host) {
		return top(host.getSupportFragmentManager());
	}

	@Test
	public void start() throws Exception {
		Host host = open("1002", "13800000002").get();
		// No condition to wait on, so three seconds of real time, idling 100ms of looper time each
		// round, let the answers arrive before the snapshot.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		View root = host.getWindow().getDecorView();
		System.out.println("screen: " + top(host).getClass().getSimpleName());
		System.out.println("texts:  " + visibleTexts(root));
		// The decor view must already be laid out. createBitmap refuses a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory, the project root under mvn.
		File png = new File("target/art-circle.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png);
	}
}
