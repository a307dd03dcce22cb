package cz.dorvezo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.softphone.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android would from the launcher, and prints the
 * main screen: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity main = launch();
		System.out.println("== " + main.getTitle() + " ==");
		TabWidget tabs = main.findViewById(android.R.id.tabs);
		StringBuilder names = new StringBuilder("Tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) names.append(" [").append(texts(tabs.getChildTabViewAt(i)).trim()).append(']');
		System.out.println(names);
		System.out.println("Current tab: " + texts(main.findViewById(android.R.id.tabcontent)).trim());
		try {
			View root = main.getWindow().getDecorView();
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/main-screen.png");
		} catch (Throwable e) {
			System.out.println("No screenshot on this machine: " + e);
		}
	}

	/** Launches MainTabActivity from the launcher intent and creates the service it starts. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = Robolectric.buildActivity(MainTabActivity.class, launcher).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null && SoftphoneService.getInstance() == null) {
			Robolectric.buildService(SoftphoneService.class, service).create().startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The texts a view shows, in layout order, skipping hidden views. */
	public static String texts(View v) {
		if (v == null || v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) {
			CharSequence t = ((TextView)v).getText();
			return t.length() == 0 ? "" : " " + t.toString().replace('\n', ' ').trim();
		}
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)v;
			for (int i = 0; i < g.getChildCount(); i++) s.append(texts(g.getChildAt(i)));
		}
		return s.toString();
	}
}
