/*
 * Starts CallBackService, hands the activity's binding that same instance and brings MainActivity
 * up to resumed and visible. It then draws the whole window into a bitmap, writes it as a PNG
 * under target and prints the absolute path.
 */
package com.welnerex.forcallback_free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app under Robolectric, its host here, and saves what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CallBackService service = Robolectric.setupService(CallBackService.class);
		// Gives the activity's bindService call the binder of the service made above, so the
		// activity connects to that instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CallBackService.class), service.onBind(null));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		// The decor view has a real size only because setup has laid out the window, and NATIVE
		// graphics mode makes draw put actual pixels into the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/main-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen saved to " + file);
	}
}
