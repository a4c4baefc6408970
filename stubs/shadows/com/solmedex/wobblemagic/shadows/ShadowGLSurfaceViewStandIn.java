package com.solmedex.wobblemagic.shadows;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for the GPU under Robolectric, which has no EGL: no GL thread is started, and the
 * view's renderer is called on the calling thread when the surface is created and changed, and
 * draws one frame on each requestRender. GLES20 calls go to Robolectric's ShadowGLES20.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewStandIn extends ShadowGLSurfaceView {
	private GLSurfaceView.Renderer renderer;
	private boolean hasSurface;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		renderer.onSurfaceCreated(null, null);
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		renderer.onSurfaceChanged(null, width, height);
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Implementation
	protected void requestRender() {
		if (hasSurface)
			renderer.onDrawFrame(null);
	}
}
