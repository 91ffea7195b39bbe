package de.melnorix.games.android.colors;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * plays the device's surface: Robolectric's gives no canvas and never reports a size
 */
class TestSurface implements SurfaceHolder {
	final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.RGB_565);

	/**
	 * hands the engine of a started ColorsActivity this surface, as the device does
	 */
	static TestSurface attach(ColorsActivity activity) {
		TestSurface surface = new TestSurface();
		activity.engine.surfaceChanged(surface, 0, 480, 800);
		return surface;
	}

	public Canvas lockCanvas() {
		return new Canvas(bitmap);
	}

	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	public void unlockCanvasAndPost(Canvas canvas) {
	}

	public void addCallback(Callback callback) {
	}

	public void removeCallback(Callback callback) {
	}

	public boolean isCreating() {
		return false;
	}

	public void setType(int type) {
	}

	public void setFixedSize(int width, int height) {
	}

	public void setSizeFromLayout() {
	}

	public void setFormat(int format) {
	}

	public void setKeepScreenOn(boolean screenOn) {
	}

	public Rect getSurfaceFrame() {
		return new Rect(0, 0, 480, 800);
	}

	public Surface getSurface() {
		return null;
	}
}
