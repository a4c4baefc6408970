/*
 * Robolectric tests that run LiveWallpaperWobbleService's engine and inspect its renderer. They
 * check which slot picture, crop and targets it loaded, and how touches and accelerometer samples
 * move the spring mesh. start() creates the service, adds a shadow accelerometer to its
 * SensorManager, shows the engine through StartWallpaper and draws one frame. mesh() draws one
 * more frame and reads the mesh points through reflection, since the model field is private.
 */
package com.solmedex.wobblemagic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.solmedex.wobblemagic.engine.CSpringModelJNIInterface;
import com.solmedex.wobblemagic.wobble.WobbleTarget;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The live wallpaper, driven as the system drives it: 1080x1920 surface, shown, frames drawn. */
@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Added to the service's SensorManager in start() before the engine is shown;
	 * shakeWobblesWhileShown then checks that the renderer listens to it.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * Set only by start(), so it is null in a test that builds the engine by hand.
	 */
	private SensorManager sensors;

	private LiveWallpaperWobbleService.MyEngine start() {
		LiveWallpaperWobbleService service = Robolectric.setupService(LiveWallpaperWobbleService.class);
		sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		LiveWallpaperWobbleService.MyEngine engine = StartWallpaper.show(service);
		// Draws one frame before callers read the renderer's state.
		engine.requestRender();
		return engine;
	}

	/**
	 * The stock wobble is a 480x320 picture with a single target at its centre, (240,160).
	 */
	private void assertStock(LiveWallpaperWobbleService.MyEngine engine) {
		Bitmap picture = engine.renderer.mBackgroundBitmap;
		assertEquals(480, picture.getWidth());
		assertEquals(320, picture.getHeight());
		assertEquals(1, engine.renderer.mWobbleTargets.size());
		assertEquals(240, engine.renderer.mWobbleTargets.get(0).getCenter().x, 0);
		assertEquals(160, engine.renderer.mWobbleTargets.get(0).getCenter().y, 0);
	}

	@Test
	public void showsCurrentSlot() throws Exception {
		// Slot file layout: an int target count, then per target four floats and two ints, then
		// four crop floats, then the picture as PNG.
		try (DataOutputStream out = new DataOutputStream(
				new FileOutputStream(FileSystemSlots.wallpaperFile(ctx, 3)))) {
			out.writeInt(2); // targets: centre x, y, height, width, sensitivity, slowing
			// Height comes before width in the file, so {150, 60, 40, 50} reads back as width 50
			// and height 40, as the final assert expects.
			for (float[] t : new float[][] {{50, 40, 30, 20}, {150, 60, 40, 50}}) {
				for (float f : t)
					out.writeFloat(f);
				out.writeInt(80);
				out.writeInt(20);
			}
			// The crop is stored as left, right, top, bottom, but RectF takes left, top, right,
			// bottom, hence RectF(0.1, 0.2, 0.9, 0.7) below.
			for (float f : new float[] {0.1f, 0.9f, 0.2f, 0.7f}) // crop: left, right, top, bottom
				out.writeFloat(f);
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		FileSystemSlots.setCurrentSlot(ctx, 3);
		LiveWallpaperWobbleService.MyEngine engine = start();
		assertEquals(new RectF(0.1f, 0.2f, 0.9f, 0.7f), engine.renderer.mCropArea);
		assertEquals(200, engine.renderer.mBackgroundBitmap.getWidth());
		assertEquals(100, engine.renderer.mBackgroundBitmap.getHeight());
		assertEquals(2, engine.renderer.mWobbleTargets.size());
		WobbleTarget t = engine.renderer.mWobbleTargets.get(1);
		assertEquals("150.0 60.0 50.0 40.0 80 20", t.getCenter().x + " " + t.getCenter().y + " "
				+ t.getWidth() + " " + t.getHeight() + " " + t.getSensitivity() + " " + t.getSlowingFactor());
	}

	@Test
	public void showsStockWobbleWithoutReadableSlot() throws Exception {
		// With no file for the current slot, the stock wobble is shown.
		assertStock(start());
		try (FileOutputStream out = new FileOutputStream(FileSystemSlots.wallpaperFile(ctx, 5))) {
			// This six-byte file, once made current, falls back to the stock wobble as well.
			out.write(new byte[] {0, 0, 0, 1, 1, 2});
		}
		FileSystemSlots.setCurrentSlot(ctx, 5);
		assertStock(start());
	}

	/** Points of the renderer's spring mesh after one more frame. */
	private static float[] mesh(LiveWallpaperWobbleService.MyEngine engine) {
		engine.requestRender();
		// The model is a private field, read by reflection; m_RealVertices holds three floats (x,
		// y, z) per mesh point.
		CSpringModelJNIInterface model = ReflectionHelpers.getField(engine.renderer, "mSpringModel");
		return model.m_RealVertices;
	}

	@Test
	public void touchWobbles() {
		LiveWallpaperWobbleService.MyEngine engine = start();
		// The system sends touches only to a wallpaper window that is touchable.
		assertEquals(0, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				& (int) ReflectionHelpers.getField(engine, "mWindowFlags"));
		// Stock picture 480x320 fills 1080x720 in the middle of the screen: target (240,160) is at
		// (540,960); x 590 is picture x 262. Mesh point (12,8) of 25x17 lies under the finger.
		int p = 3 * (8 * 25 + 12);
		// The down lands on the target's centre; five moves of 10 px end at x 590.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 960, 0));
		for (int i = 1; i <= 5; i++)
			engine.onTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, 540 + 10 * i, 960, 0));
		float[] v = mesh(engine);
		// The held point follows the finger to within half a picture pixel.
		assertEquals(262, v[p], 0.5);
		assertTrue(v[p + 3] > 260.5); // its neighbour is pulled along
		engine.onTouchEvent(MotionEvent.obtain(0, 6, MotionEvent.ACTION_UP, 590, 960, 0));
		// After release the spring pulls the point back toward its rest place of 240.
		assertTrue(mesh(engine)[p] < 261);
	}

	/** The renderer's editing calls, which the wallpaper itself does not make. */
	@Test
	public void cropCancelledBeforeSurfaceAndTouchOutOfPreview() {
		// The engine is created without StartWallpaper, so its lifecycle calls are made by hand
		// below.
		LiveWallpaperWobbleService.MyEngine engine = (LiveWallpaperWobbleService.MyEngine)
				Robolectric.setupService(LiveWallpaperWobbleService.class).onCreateEngine();
		// Crop is turned on before any surface exists; after cancelCrop and disableCrop the crop
		// area must be back to the full picture.
		engine.renderer.enableCrop(true);
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 0, 1080, 1920);
		engine.renderer.cancelCrop();
		engine.renderer.disableCrop();
		assertEquals(new RectF(0, 0, 1, 1), engine.renderer.getCropArea());

		// Once preview is stopped, a touch at the target's screen position selects that target
		// instead of wobbling it.
		engine.renderer.stopPreview();
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 960, 0));
		assertSame(engine.renderer.mWobbleTargets.get(0), engine.renderer.getSelectedTarget());
	}

	@Test
	public void shakeWobblesWhileShown() throws Exception {
		LiveWallpaperWobbleService.MyEngine engine = start();
		// The mesh at rest, taken before any sample arrives.
		float[] rest = mesh(engine);
		assertTrue(shadowOf(sensors).hasListener(engine.renderer, accelerometer));
		// Samples count 100 ms apart at least (wall clock); the first only sets the reference.
		for (float x : new float[] {0, 60}) {
			// Sleeping 150 ms keeps each sample more than 100 ms after the previous one; x 0 sets
			// the reference and x 60 is the shake.
			Thread.sleep(150);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {x, 0, 9.8f}).build());
		}
		assertFalse(Arrays.equals(rest, mesh(engine)));
		// Hiding the wallpaper must unregister the renderer from every sensor.
		engine.onVisibilityChanged(false);
		assertFalse(shadowOf(sensors).hasListener(engine.renderer));
	}
}
