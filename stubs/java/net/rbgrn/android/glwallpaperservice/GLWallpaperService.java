// Stand-in for the GLWallpaperService library: a wallpaper engine that hosts a GLSurfaceView
// drawing on the engine's own surface, so a GLSurfaceView.Renderer can paint the wallpaper.
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer extends GLSurfaceView.Renderer {
	}

	public class GLEngine extends WallpaperService.Engine {
		private final WallpaperGLSurfaceView mView;

		public GLEngine() {
			mView = new WallpaperGLSurfaceView();
		}

		public void setRenderer(Renderer renderer) {
			mView.setRenderer(renderer);
		}

		public void setEGLContextClientVersion(int version) {
			mView.setEGLContextClientVersion(version);
		}

		public void setRenderMode(int renderMode) {
			mView.setRenderMode(renderMode);
		}

		public void requestRender() {
			mView.requestRender();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible) {
				mView.onResume();
			} else {
				mView.onPause();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			mView.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mView.surfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mView.surfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Ends the GL thread.
			mView.destroy();
		}

		/** A GLSurfaceView that is never attached to a window and draws on the engine's surface. */
		private class WallpaperGLSurfaceView extends GLSurfaceView {
			WallpaperGLSurfaceView() {
				super(GLWallpaperService.this);
				// GLSurfaceView registers itself on getHolder(); the engine forwards the surface
				// calls itself, so stay off the engine holder's own callback list.
				getHolder().removeCallback(this);
			}

			@Override
			public SurfaceHolder getHolder() {
				return GLEngine.this.getSurfaceHolder();
			}

			void destroy() {
				super.onDetachedFromWindow();
			}
		}
	}
}
