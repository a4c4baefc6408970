package com.solmedex.wobblemagic;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.solmedex.wobblemagic.gles.LWPWobbleRenderer;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Live wallpaper showing the wobble of the slot that setWallpaper stored, or the stock one.
 */
public class LiveWallpaperWobbleService extends GLWallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new MyEngine();
	}

	public class MyEngine extends GLEngine {
		LWPWobbleRenderer renderer;
		private SensorManager mSensorManager;

		public MyEngine() {
			renderer = new LWPWobbleRenderer(LiveWallpaperWobbleService.this, this);
			setEGLContextClientVersion(2);
			setRenderer(renderer);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			setTouchEventsEnabled(true);
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			renderer.onTouchEvent(event);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			// Shaking wobbles the wallpaper only while it is shown.
			if (visible)
				mSensorManager.registerListener(renderer,
						mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_GAME);
			else
				mSensorManager.unregisterListener(renderer);
		}

		@Override
		public void onDestroy() {
			mSensorManager.unregisterListener(renderer);
			super.onDestroy();
		}

		/**
		 * Loads the current slot's wobble file; basePath is FileSystemSlots.getBasePath, under
		 * which wallpaperFile names it. Throws when no slot is set or its file cannot be read.
		 */
		public void loadFromRecent(String basePath) throws IOException {
			int slot = FileSystemSlots.getCurrentSlot(LiveWallpaperWobbleService.this);
			if (slot == -1)
				throw new IOException("No wallpaper slot set");
			loadFromInputStream(new FileInputStream(
					FileSystemSlots.wallpaperFile(LiveWallpaperWobbleService.this, slot)));
		}

		/**
		 * Reads the layout that WobbleActivity.saveToFile writes into the renderer.
		 */
		public void loadFromInputStream(InputStream is) throws IOException {
			DataInputStream input = new DataInputStream(is);
			try {
				renderer.mBackgroundBitmap = WobbleActivity.readWobbleFile(LiveWallpaperWobbleService.this,
						input, renderer.mWobbleTargets, renderer.mCropArea);
				if (renderer.mBackgroundBitmap == null)
					throw new IOException("No picture in wobble file");
			} finally {
				input.close();
			}
		}
	}
}
