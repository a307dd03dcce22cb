/*
 * Runs the app the way the launcher would and prints what the main screen shows: its title, the
 * tab captions, the text of the current tab, and the name of the drawable in the dial provider
 * indicator. It also tries to save a PNG of the whole window under target.
 */
package cz.dorvezo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;

import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android would from the launcher, and prints the
 * main screen: mvn -B -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {
	@Test
	public void start() throws Exception {
		MainTabActivity main = launch();
		System.out.println("== " + main.getTitle() + " ==");
		TabWidget tabs = main.findViewById(android.R.id.tabs);
		StringBuilder names = new StringBuilder("Tabs:");
		// trim drops the leading space that texts puts before each caption.
		for (int i = 0; i < tabs.getTabCount(); i++) names.append(" [").append(texts(tabs.getChildTabViewAt(i)).trim()).append(']');
		System.out.println(names);
		System.out.println("Current tab: " + texts(main.findViewById(android.R.id.tabcontent)).trim());
		// getCurrentActivity is the activity of the selected tab; at launch this is the first tab,
		// the dialer.
		ImageView provider = main.getCurrentActivity().findViewById(R.id.dial_provider);
		// The resource id the drawable was created from, printed as its entry name.
		System.out.println("Provider indicator: " + main.getResources().getResourceEntryName(shadowOf(provider.getDrawable()).getCreatedFromResId()));
		// Any failure, including a window with zero size, only skips the screenshot; the printed
		// text above is already out.
		try {
			View root = main.getWindow().getDecorView();
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			// The path is relative to the working directory, which under Maven is the project
			// root.
			try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/main-screen.png");
		} catch (Throwable e) {
			System.out.println("No screenshot on this machine: " + e);
		}
	}
}
