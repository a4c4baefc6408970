/*
 * Draws a wallpaper image as a textured triangle mesh whose vertex positions come from a native
 * spring model, and feeds touches and accelerometer shakes into that model so the image wobbles.
 * onSurfaceCreated asks the engine to load a wallpaper, falling back to a raw resource, then
 * builds the shader, textures and mesh buffers. updateView derives the projection and view
 * matrices, which share one float array, and onDrawFrame steps the model and draws the mesh every
 * frame. Touches are mapped from screen to image pixels: in preview they hold, drag and release
 * the mesh, and otherwise they pick wobble targets or a crop rectangle, which is kept as fractions
 * of the image.
 */
package com.solmedex.wobblemagic.gles;

import static android.opengl.GLES20.*;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solmedex.wobblemagic.BitmapHelper;
import com.solmedex.wobblemagic.LiveWallpaperWobbleService;
import com.solmedex.wobblemagic.R;
import com.solmedex.wobblemagic.WobbleView;
import com.solmedex.wobblemagic.engine.CSpringModelJNIInterface;
import com.solmedex.wobblemagic.engine.CTouchEvent;
import com.solmedex.wobblemagic.wobble.WobbleTarget;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class LWPWobbleRenderer implements GLWallpaperService.Renderer, View.OnTouchListener, SensorEventListener {
	/**
	 * Time in milliseconds of the last accelerometer sample processed; samples arriving within 100
	 * ms of it are skipped.
	 */
	private long mLastTime;
	private Context mContext;
	private LiveWallpaperWobbleService.MyEngine mMyEngine;
	
	/**
	 * Indices into mTextureHandles; NUM_TEXTURES also sizes the glGenTextures call.
	 */
	public static final int TEXTURE_BACKGROUND = 0;
	private static final int TEXTURE_TARGET = 1;
	private static final int TEXTURE_CORNER = 2;
	private static final int NUM_TEXTURES = 3;
	
	public int mTextureHandles[] = new int[NUM_TEXTURES];
	
	/**
	 * Float offsets of four 4x4 matrices packed into mMatrices, so each Matrix call passes the
	 * array plus one of these offsets; 64 is 4 times 16.
	 */
	private static final int MATRIX_PROJECTION = 0;
	private static final int MATRIX_MODEL = 16;
	private static final int MATRIX_VIEW = 32;
	private static final int MATRIX_SPRING_VIEW = 48;
	private static final int NUM_MATRICES = 64;
	
	private float[] mMatrices = new float[NUM_MATRICES];
	
	private static final int SIZE_OF_FLOAT = 4;
	private static final int SIZE_OF_SHORT = 2;
	
	/**
	 * Also serves as the "no target" value of mSelectedIndex, matching indexOf's -1.
	 */
	private static final int CORNER_NONE = -1;
	
	/**
	 * Slack in screen pixels, used both to widen a target's hit box and as the largest distance at
	 * which a corner still counts as grabbed.
	 */
	private static final int THRESHOLD = 40;
	
    private static final String BUNDLE_CROP_AREA = "bk:croparea";
    private static final String BUNDLE_PREVIOUS_CROP_AREA =  "bk:prevcrop";
    private static final String BUNDLE_SELECTED_INDEX = "bk:selindex";

	public ArrayList<WobbleTarget> mWobbleTargets;
	private boolean mPreview;
	/**
	 * Left and top are the centred viewport offsets, but right and bottom hold its width and
	 * height, matching glViewport's arguments.
	 */
	private RectF mViewportLocation;
	private int mViewportWidth;
	private int mViewportHeight;
	public int mImageWidth;
	public int mImageHeight;
	private float mScaledImageWidth;
	private float mScaledImageHeight;
	/**
	 * Fractions of the image size, from 0 to 1; the full image is (0, 0, 1, 1).
	 */
	public RectF mCropArea;
	private RectF mPreviousCrop;
	private int mSelectedIndex;
	private WobbleView mWobbleView;
	private GLSLProgram mTexturedProgram;
	private CSpringModelJNIInterface mSpringModel;
	private ShortBuffer mSpringIndices;
	private float[] mSpringVerticesArray;
	private FloatBuffer mSpringVertices;
	private FloatBuffer mSpringTexCoords;
	private boolean mHaveSurface;
	private boolean mCrop = false;
	/**
	 * Both arrays are indexed by pointer id, so they cover ids 0 to 9.
	 */
	private PointF mLastProjected[] = new PointF[10];
	private boolean mTouchInfo[] = new boolean[10];
	
	private WobbleTarget mSelection;
	/**
	 * Rectangle in image pixels that the crop gesture edits; doCrop turns it into mCropArea.
	 */
	private WobbleTarget mFakeSelection;
	public Bitmap mBackgroundBitmap;
	/**
	 * 0 to 3 for left-top, right-top, left-bottom, right-bottom, as ordered in testCorners, or
	 * CORNER_NONE.
	 */
	private int mSelectedCorner;
	private int mNumSpringIndices;

	private static final String TAG = "LWPWobbleRenderer";
	/**
	 * Set only once onSurfaceCreated finishes; sensor input before that is ignored because the
	 * mesh buffers don't exist yet.
	 */
	private boolean loaded = false;
	
	/**
	 * Starts in preview mode with one wobble target and the full image as the crop area; no GL
	 * work happens here because no surface exists yet.
	 */
	public LWPWobbleRenderer(Context context,LiveWallpaperWobbleService.MyEngine myEngine) {
		mContext = context;
		mMyEngine = myEngine;
		mPreview = true;
		mWobbleTargets = new ArrayList<WobbleTarget>();
		mWobbleTargets.add(new WobbleTarget(300,300,70,80));

		mSpringModel = new CSpringModelJNIInterface();
		mFakeSelection = new WobbleTarget();
        mCropArea = new RectF(0, 0, 1, 1);
        mPreviousCrop = null;
        mSelectedIndex = CORNER_NONE;
        mHaveSurface = false;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Lets enableCrop know that image and viewport sizes can now be used.
        mHaveSurface = true;
		boolean good = false;
        try {
            // The recent wallpaper in the app's files directory is tried first; if both loads
            // fail, the method returns before any GL setup and loaded stays false.
            mMyEngine.loadFromRecent(mContext.getFilesDir().getAbsolutePath());
            good = true;
        } catch (IOException e) {
            Log.i(TAG, "A default wallpaper wasn't found, trying embedded one.");
        }
        if (!good) {
            try {
                final InputStream is =
                        mContext.getResources().openRawResource(R.raw.wobble);
                mMyEngine.loadFromInputStream(is);
            } catch (IOException x) {
                Log.e(TAG, "Cannot load stock wallpaper: " + x.getMessage());
                return;
            }
        }
        
		mTexturedProgram = new GLSLProgram();
		mTexturedProgram.compileVertexShader(mContext.getAssets(), "basic");
		mTexturedProgram.compileFragmentShader(mContext.getAssets(), "basic");
		mTexturedProgram.link();
		
		// Handles must exist before uploads, and the background upload sets mImageWidth and
		// mImageHeight, which createSpringModelMesh needs.
		glGenTextures(NUM_TEXTURES, mTextureHandles, 0);
		uploadBackgroundTexture();
		uploadTexture(mTextureHandles[TEXTURE_TARGET], R.drawable.ic_target);
		uploadTexture(mTextureHandles[TEXTURE_CORNER], R.drawable.ic_corner);
		
		createSpringModelMesh();
		
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        
        // Turns the stored mSelectedIndex back into a target reference.
        updateSelectedTarget();
        
        loaded = true;
	}
	
	/**
	 * Creates the model over the image's pixel rectangle and copies its arrays into direct
	 * buffers. The vertex buffer is reused when the vertex count is unchanged, then only texture
	 * coordinates are rewritten; otherwise both buffers are reallocated. Index buffers are always
	 * rebuilt.
	 */
	private void createSpringModelMesh()
	{
		mSpringModel.create(0, 0, mImageWidth, mImageHeight);
		mSpringModel.updateVertexArray();
		
		// m_RealVertices holds x, y, z for each vertex.
		final int vertexCount = mSpringModel.m_RealVertices.length / 3;
		// float buffer for vertices positions
		if (mSpringVerticesArray != null && mSpringVerticesArray.length == vertexCount) {
			createTexCoords(false);
		} else {
			mSpringVerticesArray = new float[3 * vertexCount];
			// Direct buffers in native order, because GL reads client-side vertex data through
			// them.
			mSpringVertices = ByteBuffer.allocateDirect(SIZE_OF_FLOAT * mSpringVerticesArray.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
			// also allocate the texture coordinate buffer
			createTexCoords(true);
		}
		// short buffer for drawing indices
		createIndices();
		
		updateVertices();
		// Hands the target list to the spring model so it knows which areas wobble.
		if(mPreview)
			startPreview();

		
	}
	
	/**
	 * Copies u, v pairs from the model. With false it refills the existing buffer, which must then
	 * be at least as long as the new data.
	 */
	private void createTexCoords(boolean createBuffer){
		int size = mSpringModel.m_RealTexCoords.length / 2;	
		float texCoords[] = new float[2 * size];
		for (int i = 0; i < size; i++) {
			texCoords[2 * i] = mSpringModel.m_RealTexCoords[2 * i];
			texCoords[2 * i + 1] = mSpringModel.m_RealTexCoords[2 * i +1];
		}
		if (createBuffer) {
			mSpringTexCoords = ByteBuffer.allocateDirect(SIZE_OF_FLOAT * texCoords.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		// Rewinding to position 0 lets GL read from the first coordinate.
		mSpringTexCoords.put(texCoords).position(0);
		
	}
	
	/**
	 * mNumSpringIndices is the count passed to glDrawElements, which reads the buffer as
	 * GL_UNSIGNED_SHORT.
	 */
	private void createIndices(){
		short indexes[] = new short[mSpringModel.m_RealIndexes.length];
		mNumSpringIndices = indexes.length;
		for (int i = 0; i < indexes.length; i++) {	
			indexes[i] = mSpringModel.m_RealIndexes[i];
		}
		mSpringIndices = ByteBuffer.allocateDirect(SIZE_OF_SHORT * indexes.length).order(ByteOrder.nativeOrder()).asShortBuffer();
		mSpringIndices.put(indexes).position(0);
		
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mViewportWidth = width;
		mViewportHeight = height;
		glViewport(0, 0, width, height);
        if (mCrop)
        		enableCrop(false);
        else
            updateView();
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
		drawBackground();
	}
	
	/**
	 * Rebuilds the MATRIX_MODEL slot as projection times spring view times a scale by the scaled
	 * image size. Mesh vertices lie in -0.5 to 0.5, so the scale stretches them to the on-screen
	 * image size, and the spring view centres them and applies the crop.
	 */
	private void drawBackground()
	{
		Matrix.setIdentityM(mMatrices, MATRIX_MODEL);
		Matrix.scaleM(mMatrices, MATRIX_MODEL, mScaledImageWidth, mScaledImageHeight, 1.0f);
		Matrix.multiplyMM(mMatrices, MATRIX_MODEL, mMatrices, MATRIX_SPRING_VIEW, mMatrices, MATRIX_MODEL);
        Matrix.multiplyMM(mMatrices, MATRIX_MODEL,mMatrices, MATRIX_PROJECTION, mMatrices, MATRIX_MODEL );

        // Advances the simulation one step per drawn frame, then copies the new positions into the
        // vertex buffer.
        mSpringModel.updateSpringModel();
		updateVertices();
		
		mTexturedProgram.use();
		mTexturedProgram.useTexture(mTextureHandles[TEXTURE_BACKGROUND]);
		mTexturedProgram.sendMVPMatrix(mMatrices, MATRIX_MODEL);
		mTexturedProgram.sendVertices(mSpringVertices);
		mTexturedProgram.sendTexCoords(mSpringTexCoords);
		glDrawElements(GL_TRIANGLES, mNumSpringIndices, GL_UNSIGNED_SHORT, mSpringIndices);
		mTexturedProgram.disableAttributes();
	}
	
	@SuppressLint("WrongCall")
	private void drawTargets(){
		final float[] mvp = new float[16];
		Matrix.setIdentityM(mMatrices, MATRIX_MODEL);
		Matrix.multiplyMM(mvp, 0, mMatrices, MATRIX_PROJECTION, mMatrices, MATRIX_VIEW);
		final QuadMesh quad = QuadMesh.getMesh();
		for (WobbleTarget target : mWobbleTargets) {
			quad.onDraw(mTexturedProgram, mTextureHandles[TEXTURE_TARGET], target.getCenter().x, mImageHeight * mCropArea.height() - target.getCenter().y, target.getWidth(), target.getHeight(), mvp);
		}

	}
	
	
	
	/**
	 * Maps pixel positions to a unit square centred on the origin with y up, and copies z
	 * unchanged. For an 800x600 image, vertex (200, 150) gives x = 0.25 - 0.5 = -0.25 and y = 0.5
	 * - 0.25 = 0.25.
	 */
	private void updateVertices(){
		mSpringModel.updateVertexArray();
		for (int i = 0; i < mSpringModel.m_RealVertices.length / 3; i++) {
			mSpringVerticesArray[3 * i] = mSpringModel.m_RealVertices[3 * i] / mImageWidth -0.5f;
			mSpringVerticesArray[3 * i + 1] = 0.5f - mSpringModel.m_RealVertices[3 * i + 1] / mImageHeight;
			mSpringVerticesArray[3 * i + 2] = mSpringModel.m_RealVertices[3 * i + 2];
		}
		mSpringVertices.put(mSpringVerticesArray).position(0);
	}
	
	/**
	 * With no bitmap, no background image is uploaded and the image size keeps its earlier value.
	 */
	private void uploadBackgroundTexture() {
		if (mBackgroundBitmap != null) {
			uploadTexture(mTextureHandles[TEXTURE_BACKGROUND],
					mBackgroundBitmap);
			mImageWidth = mBackgroundBitmap.getWidth();
			mImageHeight = mBackgroundBitmap.getHeight();
		}
	}
	
	/**
	 * If decoding returns null, the handle is left without an image.
	 */
	private void uploadTexture(int textureHandle, int resourceID) {
		final Bitmap texture = BitmapHelper.decodeBitmap(
				mContext.getResources(), resourceID );
		if (texture != null) {
			uploadTexture(textureHandle, texture);
		}
	}

	/**
	 * Linear filtering needs no mipmaps, and edge clamping allows any bitmap size. Unbinding
	 * afterwards keeps later texture state unaffected.
	 */
	public void uploadTexture(int textureHandle, Bitmap texture) {
		glBindTexture(GL_TEXTURE_2D, textureHandle);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL_TEXTURE_2D, 0, texture, 0);
		glBindTexture(GL_TEXTURE_2D, 0);
	}
	
	/**
	 * Fits the crop's aspect ratio inside the viewport. For a 1080x1920 viewport and an 800x600
	 * crop (aspect 1.333), the scaled height is 1080 / 1.333 = 810, which fits, so the image is
	 * drawn at 1080x810 and the top offset is (1920 - 810) / 2 = 555.
	 */
	public void updateView(){
		final float wallpaperCropWidth = mImageWidth * mCropArea.width();
		final float wallpaperCropHeight = mImageHeight * mCropArea.height();
		final float wallpaperCropAspect = wallpaperCropWidth / wallpaperCropHeight;
		
		mScaledImageWidth = mViewportHeight * wallpaperCropAspect;
		mScaledImageHeight = mViewportWidth / wallpaperCropAspect;
		if (mScaledImageHeight <= mViewportHeight) {
			mScaledImageWidth = mViewportWidth;
		} else {
			mScaledImageHeight = mViewportHeight;
		}
		
		// Projection in scaled-image units, with the origin at the bottom left.
		Matrix.orthoM(mMatrices, 0, 0.0f, mScaledImageWidth, 0.0f, mScaledImageHeight, -1.0f, 1.0f); // Projection matrix
		
		// View for drawing in image pixels: the crop's pixel size is scaled to the scaled image
		// size, and the crop's left edge is shifted to the origin. A z scale of 0 flattens depth.
		Matrix.setIdentityM(mMatrices, MATRIX_VIEW);
		Matrix.scaleM(mMatrices, MATRIX_VIEW, mScaledImageWidth / (mImageWidth * mCropArea.width()), mScaledImageHeight / (mImageHeight * mCropArea.height()), 0.0f);
		Matrix.translateM(mMatrices, MATRIX_VIEW, -mCropArea.left * mImageWidth, mCropArea.top * mImageHeight, 0.0f);
		
		// Spring view: moves the origin to the middle of the scaled image, zooms by the inverse
		// crop size, then shifts the crop centre onto that middle. The y term's sign is reversed
		// because image y grows downward.
		Matrix.setIdentityM(mMatrices, MATRIX_SPRING_VIEW);
		Matrix.translateM(mMatrices, MATRIX_SPRING_VIEW, mScaledImageWidth * 0.5f, mScaledImageHeight* 0.5f, 0.0f);
		Matrix.scaleM(mMatrices, MATRIX_SPRING_VIEW, 1f / mCropArea.width(), 1f / mCropArea.height(), 0.0f);
		Matrix.translateM(mMatrices, MATRIX_SPRING_VIEW, (0.5f - mCropArea.centerX()) * mScaledImageWidth, (mCropArea.centerY() - 0.5f) * mScaledImageHeight, 0.0f);
		
		// Centring makes the top margin equal to the bottom one, so it also works as glViewport's
		// bottom-up y offset.
		mViewportLocation = new RectF(
				(mViewportWidth - (int)mScaledImageWidth) / 2,
				(mViewportHeight - (int) mScaledImageHeight) / 2,
				(int) mScaledImageWidth, (int) mScaledImageHeight);
		glViewport((int) mViewportLocation.left, (int)mViewportLocation.top, (int)mViewportLocation.right, (int)mViewportLocation.bottom);
	}

	/**
	 * Screen pixels to image pixels; unproject is its inverse. With left 0, top 555, scaled size
	 * 1080x810, full crop and an 800x600 image, touch (540, 960) maps to (400, 300).
	 */
	PointF project(final float x, final float y) {
		return new PointF(mImageWidth * ((x - mViewportLocation.left) * mCropArea.width() / mScaledImageWidth + mCropArea.left),
				mImageHeight * ((y - mViewportLocation.top) * mCropArea.height() / mScaledImageHeight + mCropArea.top));
	}

	/**
	 * Image pixels to screen pixels, used to hit-test targets against raw touch coordinates.
	 */
	PointF unproject(final float x, final float y) {
		return new PointF((x / mImageWidth - mCropArea.left) * mScaledImageWidth / mCropArea.width() + mViewportLocation.left,
				(y / mImageHeight - mCropArea.top) * mScaledImageHeight / mCropArea.height() + mViewportLocation.top);
	}

	/**
	 * The first time a pointer id appears, it is a down; after that it is a move, whatever the
	 * event's action. A pointer lifted while others stay down is still listed in its
	 * ACTION_POINTER_UP event, so the last loop releases it on the next event, at its last
	 * projected position.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		final int pointerCount = event.getPointerCount();
		final PointF[] projected = new PointF[pointerCount];
		final int[] ids = new int[pointerCount];
		for (int i = 0; i < pointerCount; i++) {
			projected[i] = project(event.getX(i), event.getY(i));
			ids[i] = event.getPointerId(i);
		}
		for (int i = 0; i < pointerCount; i++) {
			if(!mTouchInfo[ids[i]]){
				mTouchInfo[ids[i]] = true;
				onActionDown(event,projected[i],ids[i]);
				mLastProjected[ids[i]] = projected[i];
			}else{
				onActionMove(event,projected[i],ids[i]);
				mLastProjected[ids[i]] = projected[i];
			}
		}
		// getAction() without masking matches only the last pointer going up, or a cancelled
		// gesture. On that event, every pointer still in the event is released.
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			for (int i = 0; i < pointerCount; i++) {
				onActionUp(event,projected[i],ids[i]);
				mTouchInfo[ids[i]] = false;
			}
		}
		
		
		//CHECK ALL HOLD POINTER FOR ACTION UP
		for (int i = 0; i < 10; i++) {
			if(mTouchInfo[i]){
				boolean found = false;
				for (int j = 0; j < pointerCount; j++) {
					if(ids[j]==i){
						found = true;
						break;
					}
				}
				if(!found){
					onActionUp(event,mLastProjected[i],i);
					mTouchInfo[i] = false;
				}
					
			}
		}
		return true;
	}

	/**
	 * The first matching case wins. In crop mode, pointer 0 hit-tests the crop rectangle; in
	 * preview, each pointer holds the mesh at its image-pixel point; in editing, pointer 0 picks a
	 * target. The current selection is tested first so that overlapping targets don't steal it.
	 */
	private void onActionDown(MotionEvent event,PointF projected,int id){
		if (mCrop && id == 0) {
			mSelection = null;
			if (selects(mFakeSelection, event)) {
				mSelection = mFakeSelection;
			}
		} else if(mPreview){
			// The model takes an array plus a count; coordinates are truncated to whole image
			// pixels.
			CTouchEvent[] touches = {new CTouchEvent()};
			touches[0].curPt.x = (int) projected.x;
			touches[0].curPt.y = (int) projected.y;
			touches[0].id = id;
			mSpringModel.HoldVertex(touches, 1);
		}else if(id == 0){
            boolean selected = false;
            // Consider the selection first
            if (mSelection != null && selects(mSelection, event)) {
                    selected = true;
            }
            if (!selected) {
                mSelection = null;
                for (WobbleTarget target : mWobbleTargets) {
                        if (selects(target, event)) {
                                mSelection = target;
                                selected = true;
                                break;
                        }
                }
            }
            // Keeps mSelectedIndex in step with mSelection, using -1 when nothing is picked.
            updateSelectedIndex();
            // Only an editor's view has an activity whose state follows the selection.
            if (mWobbleView != null)
                mWobbleView.getActivity().switchToBestNormalState();
		}
	}

	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * Last accepted accelerometer x and y, the shake vector reused for each call, and a counter
	 * shared by all pointers that thins out move events.
	 */
	private float lastX = 0,lastY = 0;
	private float power[] = new float[2];
	private int moveCount = 0;
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(!loaded){
			return;
		}
		
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {				
			long currentTime = System.currentTimeMillis();
			long gapOfTime = currentTime - mLastTime;
			if (gapOfTime > 100) {
				mLastTime = currentTime;

				float x = event.values[SensorManager.DATA_X];
				float y = event.values[SensorManager.DATA_Y];
				
				float len = (float) Math.sqrt(((x - lastX) * (x - lastX)) + ((y - lastY) * (y - lastY)));

				float speed = Math.abs(len) / gapOfTime * 10000;
				
				x -= lastX;
				y -= lastY;
				if (speed > 8000) {
					x = (float) ((x * 8000.0) / speed);
					y = (float) ((y * 8000.0) / speed);
				}
				
				if (speed > 1000/2) {
					power[0] = x * 0.25f;
					power[1] = y * 0.25f;
					mSpringModel.setShakePower(power);
					lastX = event.values[SensorManager.DATA_X];
					lastY = event.values[SensorManager.DATA_Y];
				} else {
					power[0] = 0;
					power[1] = 0;
					mSpringModel.setShakePower(power);
					lastX = event.values[SensorManager.DATA_X];
					lastY = event.values[SensorManager.DATA_Y];
				}
			}
		}
		
	}
	
	/**
	 * Builds the target's box in screen pixels from its centre and its size scaled by the zoom. On
	 * a hit it sets mSelection and mSelectedCorner as side effects; on a miss both are left as
	 * they were. It always tests the first pointer's position.
	 */
	private boolean selects(WobbleTarget target, MotionEvent event) {
		PointF center = unproject(target.getCenter().x, target.getCenter().y);
		float width = target.getWidth() * mScaledImageWidth / (mImageWidth * mCropArea.width());
		float height = target.getHeight() * mScaledImageHeight / (mImageHeight * mCropArea.height());
		float left = center.x - width / 2;
		float right = center.x + width / 2;
		float up = center.y - height / 2;
		float down = center.y + height / 2;

		if (isInside(event.getX(), event.getY(), left, right, up, down)) {
			mSelection = target;
			testCorners(event.getX(), event.getY(), left, right, up, down);
			return true;
		}
		return false;
	}

	/**
	 * Grows the box by THRESHOLD on each side; only the top comparison is strict.
	 */
	private boolean isInside(float touchedX, float touchedY, float left, float right, float up, float down) {
		return touchedX + THRESHOLD >= left && touchedX - THRESHOLD <= right
				&& touchedY + THRESHOLD > up && touchedY - THRESHOLD <= down;
	}

	/**
	 * Picks the nearest of the four corners, keeping the earlier one on ties, and keeps it only if
	 * it lies within THRESHOLD.
	 */
	private boolean testCorners(float touchedX, float touchedY, float left, float right, float up, float down) {
		final float[] x = { left, right, left, right };
		final float[] y = { up, up, down, down };

		mSelectedCorner = CORNER_NONE;
		float minDistance = Float.POSITIVE_INFINITY;
		for (int i = 0; i < 4; i++) {
			float d = PointF.length(touchedX - x[i], touchedY - y[i]);
			if (d < minDistance) {
				minDistance = d;
				mSelectedCorner = i;
			}
		}
		if (minDistance > THRESHOLD)
			mSelectedCorner = CORNER_NONE;
		return mSelectedCorner != CORNER_NONE;
	}

	/**
	 * In preview, sends one move in five: four calls raise moveCount from 0 to 4, and the fifth
	 * sends and resets it.
	 */
	private void onActionMove(MotionEvent event,PointF projected,int id) {
		if(mPreview && moveCount > 3)
		{
			moveCount = 0;
			CTouchEvent[] touches = {new CTouchEvent()};
			touches[0].curPt.x = (int) projected.x;
			touches[0].curPt.y = (int) projected.y;
			touches[0].id = id;
			mSpringModel.HoldVertexMove(touches, 1);
		}else{
			moveCount++;
		}
	}

	/**
	 * Releases the hold for this pointer id; outside preview nothing happens.
	 */
	private void onActionUp(MotionEvent event,PointF projected,int id){
		if(mPreview)
		{
			CTouchEvent[] touches = {new CTouchEvent()};
			touches[0].curPt.x = (int) projected.x;
			touches[0].curPt.y = (int) projected.y;
			touches[0].id = id;
			mSpringModel.UnHoldVertex(touches, 1);
		}
	}
	
	/**
	 * Without a surface only the flag is set, and onSurfaceChanged repeats the call later. The
	 * index is saved before mSelection is cleared, so disableCrop can restore the selection. The
	 * fake selection starts as 90% of the image, centred.
	 */
	public void enableCrop(boolean resetCropArea) {
		mCrop = true;
        if (mHaveSurface) {
            if (resetCropArea) {
                    mPreviousCrop = mCropArea;
                    mCropArea = new RectF(0, 0, 1, 1);
            }
            mFakeSelection.getCenter().x = mImageWidth / 2;
            mFakeSelection.getCenter().y = mImageHeight / 2;
            mFakeSelection.setWidth(mImageWidth * 0.9f);
            mFakeSelection.setHeight(mImageHeight * 0.9f);
            updateSelectedIndex();
            mSelection = null;
            updateView();
        }
	}

	private void updateSelectedIndex() {
		if (mSelection != null) {
			mSelectedIndex = mWobbleTargets.indexOf(mSelection);
		} else {
			mSelectedIndex = CORNER_NONE;
		}
	}

	/**
	 * Dropping mPreviousCrop means a later cancelCrop keeps the current area.
	 */
	public void disableCrop() {
		mCrop = false;
		updateSelectedTarget();
		mPreviousCrop = null;
	}

	/**
	 * mSelectedIndex must be below the list size, or get throws.
	 */
	private void updateSelectedTarget() {
		if (mSelectedIndex >= 0) {
			mSelection = mWobbleTargets.get(mSelectedIndex);
		} else {
			mSelection = null;
		}
	}
	
	/**
	 * Converts the fake selection's pixel box to fractions. For an 800x600 image with a 720x540
	 * box centred at (400, 300), this gives left 0.05, top 0.05, right 0.95, bottom 0.95. The
	 * current RectF is changed in place, and updateView is not called.
	 */
	public void doCrop() {
		mCropArea.left = (mFakeSelection.getCenter().x - mFakeSelection.getWidth() / 2) / mImageWidth;
		mCropArea.top = (mFakeSelection.getCenter().y - mFakeSelection.getHeight() / 2) / mImageHeight;
		mCropArea.right = mCropArea.left + mFakeSelection.getWidth() / mImageWidth;
		mCropArea.bottom = mCropArea.top + mFakeSelection.getHeight() / mImageHeight;
	}

	/**
	 * During crop mode mSelection is null, so the index is refreshed only outside it, which keeps
	 * the remembered target. The previous crop may be null.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putParcelable(BUNDLE_CROP_AREA, mCropArea);
		savedInstanceState.putParcelable(BUNDLE_PREVIOUS_CROP_AREA, mPreviousCrop);
		if (!mCrop)
			updateSelectedIndex();
		savedInstanceState.putInt(BUNDLE_SELECTED_INDEX, mSelectedIndex);
	}

	public void cancelCrop() {
		// A crop begun before the surface saved no area and kept the current one, which stays.
		if (mPreviousCrop != null)
			mCropArea = mPreviousCrop;
	}
	
	/**
	 * Rebuilds the selection from the index before returning it.
	 */
	public WobbleTarget getSelectedTarget()
	{
		updateSelectedTarget();
		return mSelection;
	}
	
	/**
	 * Removes the selection from the list, then clears the selection and sets the index to -1.
	 */
	public void onDeleteTarget()
	{
		mWobbleTargets.remove(mSelection);
		mSelection = null;
		updateSelectedIndex();
	}
	
	/**
	 * Passes the current targets and image size to the model.
	 */
	public void startPreview()
	{
		mPreview = true;
		mSpringModel.setWobbleAreaFromContainer(mWobbleTargets, null, mImageWidth, mImageHeight, mImageHeight);
	}
	
	/**
	 * Only the flag changes; the model keeps its state.
	 */
	public void stopPreview()
	{
		mPreview = false;
	}

	/**
	 * Places the target so that its top-left corner meets the crop's top-left corner in image
	 * pixels. With crop left 0.25, an 800-pixel image and a width of 70, x = 200 + 35 = 235.
	 */
	public void moveToTopLeft(WobbleTarget target) {
		target.getCenter().x = mCropArea.left * mImageWidth + target.getWidth() / 2;
		target.getCenter().y = mCropArea.top * mImageHeight + target.getHeight() / 2;
	}
	
	/**
	 * Returns the live object, so a caller's changes take effect at the next updateView.
	 */
	public RectF getCropArea()
	{
		return mCropArea;
	}

    static {
            // Loads the native library when the class initialises, before any instance calls into
            // it through the spring model.
            System.loadLibrary("springmodel");
    }

	public void release() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

}
