package cn.lanvevia.org;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cn.lanvevia.org.fragment.GuideUIFragment;

/**
 * The start command (README): the stand-in server, then StartActivity under Robolectric as a new user meets it.
 * Prints each screen it reaches (the fragment on top and its visible texts) and writes a PNG of the last one.
 * Not part of the test run: `mvn -q -B test -Dtest=StartProgram`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram extends AppTestBase {

	@Test
	public void start() throws Exception {
		// A new user gets the guide only on the first launch; later starts skip it.
		launch();
		settle();
		if (top() instanceof GuideUIFragment) {
			System.out.println("(a new user taps 立即体验)");
			click(R.id.bt_guide_start);
			settle();
		}
		View root = activity.getWindow().getDecorView();
		// The decor view's own size; NATIVE graphics mode makes the drawing real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The system property screen.png overrides the default path.
		File png = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png);
	}

	/** Runs the main looper until the screen on top stays the same for two seconds, then prints it. */
	private void settle() throws InterruptedException {
		Fragment last = null;
		long since = System.currentTimeMillis();
		// Each round runs 100 ms of looper time, then sleeps 50 ms so background answers can
		// arrive.
		while (System.currentTimeMillis() - since < 2000) {
			org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(50);
			// A different fragment instance restarts the two seconds.
			if (top() != last) {
				last = top();
				since = System.currentTimeMillis();
			}
		}
		System.out.println("screen: " + (last == null ? "none" : last.getClass().getSimpleName()));
		System.out.println("texts:  " + screenText());
	}
}
