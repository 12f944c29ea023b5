/*
 * Starts the app's search screen under Robolectric with native drawing and gives it three seconds
 * to settle. It then forces the window to a fixed 1080 by 1920 layout and draws it into a bitmap,
 * which is written to target/search-screen.png. Last, it walks the view tree and prints the title
 * and every visible non-empty text.
 */
package com.belnenex.businessclient;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: creates the app, launches the search screen as a launcher does,
 * lets it settle, saves a picture of it as target/search-screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		TestSupport.setUpPhone();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		FindDeviceActivity activity = Robolectric.buildActivity(FindDeviceActivity.class, launch).setup().get();
		// The condition never holds, so this always spends the whole 3000 ms before drawing.
		TestSupport.waitFor(() -> false, 3000);

		View root = activity.getWindow().getDecorView();
		// EXACTLY specs make the decor view take exactly the bitmap's size whatever display
		// Robolectric reports. The layout call then places every child inside that same 1080 by
		// 1920 box, so the drawing fills the picture.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File png = new File(System.getProperty("user.dir"), "target/search-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so Android ignores the quality value of 100 here.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png);
		System.out.println("Title: " + activity.getTitle());
		printTexts(root);
	}

	/**
	 * Walks the tree depth first, printing each view before its children.
	 */
	private static void printTexts(View view) {
		// isShown is false when the view or any ancestor is hidden, so texts on hidden parts of
		// the screen are left out.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
