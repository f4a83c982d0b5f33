/*
 * Runs the whole app once under Robolectric on a 360 by 640 dp screen with native graphics, so the
 * screenshot has real pixels. It installs Host, starts PodcastServer on the feed's port and builds
 * the launcher activity from the package's launch intent. It then polls until a list shows rows or
 * the feed-load error appears. find and text both walk the view tree depth first: find returns the
 * first view of a type, and text gathers visible, non-empty text. The server stops and Host resets
 * in finally, whatever happens.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start: serves stubs/podcast, launches the manifest's launcher activity as a user does, lets
 * it load the feed, prints the text on the screen and writes a screenshot to target/screenshot.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.install();
		Context context = RuntimeEnvironment.getApplication();
		// The message is formatted with an empty argument and trimmed, so its fixed text can be
		// searched for inside whatever message the screen shows.
		final String error = context.getString(R.string.feed_load_error, "").trim();
		PodcastServer server = new PodcastServer(context);
		try {
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// setup() takes the activity through create, start and resume and makes it visible, as
			// a user's launch would.
			final Activity activity = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
					.setup().get();
			final View root = activity.getWindow().getDecorView();
			Host.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					ListView list = find(root, ListView.class);
					// Either a populated list or the load error ends the wait, so a failed feed
					// still leads to a printout and screenshot rather than waiting out the 20000
					// ms.
					return list != null && list.getChildCount() > 0 || text(root, new StringBuilder()).indexOf(error) >= 0;
				}
			}, 20000);
			System.out.println("On the screen:");
			System.out.print(text(root, new StringBuilder()));
			// The bitmap takes the decor view's laid-out size, and drawing into it relies on the
			// native graphics mode.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/screenshot.png").getAbsoluteFile();
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + png);
		} finally {
			server.stop();
			Host.reset();
		}
	}

	/**
	 * The view is tested before its children, and the first match in child order wins; null means
	 * none was found.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	static StringBuilder text(View view, StringBuilder out) {
		// Only TextViews that are shown and non-empty count, and each one becomes a line indented
		// by two spaces, in tree order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			out.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
