/*
 * Hosts the OpenGL ES 2.0 drawing surface and hands nearly every action on it to a WobbleRenderer.
 * The renderer is built from the saved state bundle and does both jobs: drawing and listening to
 * touches. The activity calls the crop, target, recording, preview and zoom methods here, and each
 * one forwards to the renderer. Only the zoom calls also ask the surface for a redraw.
 */
package com.solmedex.wobblemagic;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.AttributeSet;

import com.solmedex.wobblemagic.gles.WobbleRenderer;
import com.solmedex.wobblemagic.wobble.WobbleTarget;

public class WobbleView extends GLSurfaceView {

    public static final int MAX_AREA_NUM = 10;

    private WobbleRenderer mRenderer = null;
    private WobbleActivity mActivity;
    /**
     * The context version must be set before setRenderer, because GLSurfaceView picks its EGL
     * configuration when the renderer is attached.
     */
    public WobbleView(WobbleActivity activity, Bundle savedInstanceState) {
        super(activity);
        mActivity = activity;
        mRenderer = new WobbleRenderer(this, savedInstanceState);
        setEGLContextClientVersion( 2 );
        setRenderer(mRenderer);
        // The renderer receives raw touch events directly, so touch handling lives with the GL
        // state it changes.
        setOnTouchListener(mRenderer);
    }

    public WobbleActivity getActivity() {
        return mActivity;
    }

    /**
     * Leaves mRenderer and mActivity null, so the delegating methods need the activity
     * constructor.
     */
    public WobbleView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void enableCrop() {
        // Always passes true; there is no way here to enable cropping with the flag off.
        mRenderer.enableCrop(true);
    }

    public void disableCrop() {
        mRenderer.disableCrop();
    }

    public void showTargets() {
        mRenderer.showTargets();
    }

    public void hideTargets() {
        mRenderer.hideTargets();
    }

    public void doCrop() {
        mRenderer.doCrop();
    }

    /**
     * The file name is passed through unchanged; the renderer decides where and how the recording
     * is written.
     */
    public void startRecord(String filename) {
        mRenderer.StartRecord(filename);
    }

    public void stopRecord() {
        mRenderer.StopRecord();
    }

    /**
     * Lets the renderer put its state into the bundle, which the activity constructor later hands
     * back to a new renderer.
     */
    public void onSaveInstanceState(Bundle bs) {
        mRenderer.onSaveInstanceState(bs);
    }

    public void cancelCrop() {
        mRenderer.cancelCrop();
    }

    public void SetRandomMode(boolean mode) {
        mRenderer.SetRandomMode(mode);
    }
    public boolean isRandomMode() {
        return mRenderer.isRandomMode();
    }

    public void resetRenderer() {

    }

    public WobbleTarget getSelectedTarget() {
        return mRenderer.getSelectedTarget();
    }

    public void doAddMode() {
        mRenderer.doAddMode();
    }

    public void onDeleteTarget() {
        mRenderer.onDeleteTarget();
    }
    public void startPreview() {
        mRenderer.startPreview();
    }

    public void stopPreview() {
        mRenderer.stopPreview();
    }

    public void moveToTopLeft(WobbleTarget target) {
        mRenderer.moveToTopLeft(target);
    }

    public void moveToTopLeftOrFreeSpace(WobbleTarget target) {
        mRenderer.moveToTopLeftOrFreeSpace(target);
    }
    public RectF getCropArea() { return mRenderer.getCropArea(); }
    public RectF getTemporaryCropArea() { return mRenderer.getTemporaryCropArea(); }
    /**
     * Asks for a redraw whatever the renderer returned, then passes its result back to the caller.
     */
    public boolean zoomIn() {
        boolean rc = mRenderer.zoomIn();
        requestRender();
        return rc;
    }
    public boolean zoomOut() {
        boolean rc = mRenderer.zoomOut();
        requestRender();
        return rc;
    }
    public boolean cropKeepAspect() { return mRenderer.cropKeepAspect(); }
    /**
     * Keeps the getter and setter names apart: the renderer's setter is enableCropKeepAspect.
     */
    public void setCropKeepAspect(boolean value) {
        mRenderer.enableCropKeepAspect(value);
    }
}
