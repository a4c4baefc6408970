package com.solmedex.wobblemagic;

import android.view.SurfaceHolder;

import com.solmedex.wobblemagic.wobble.WobbleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the live wallpaper as the wallpaper picker would and prints what it loaded:
 * mvn test -Dtest=StartWallpaper
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {
	@Test
	public void start() {
		LiveWallpaperWobbleService service = Robolectric.setupService(LiveWallpaperWobbleService.class);
		LiveWallpaperWobbleService.MyEngine engine = show(service);
		for (int i = 0; i < 3; i++)
			engine.requestRender();
		int slot = FileSystemSlots.getCurrentSlot(service);
		System.out.println("Wallpaper: " + (slot == -1 ? "stock wobble" : "slot " + slot));
		System.out.println("Picture: " + engine.renderer.mBackgroundBitmap.getWidth() + "x"
				+ engine.renderer.mBackgroundBitmap.getHeight() + ", crop " + engine.renderer.mCropArea);
		for (WobbleTarget t : engine.renderer.mWobbleTargets)
			System.out.println("Target at " + t.getCenter() + ", " + t.getWidth() + "x" + t.getHeight());
	}

	/** A new engine of the service, as the system brings it up: 1080x1920 surface, shown. */
	static LiveWallpaperWobbleService.MyEngine show(LiveWallpaperWobbleService service) {
		LiveWallpaperWobbleService.MyEngine engine =
				(LiveWallpaperWobbleService.MyEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 0, 1080, 1920);
		engine.onVisibilityChanged(true);
		return engine;
	}
}
