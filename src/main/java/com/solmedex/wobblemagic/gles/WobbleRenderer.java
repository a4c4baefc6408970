/*
 * Renders a background image deformed by a native spring model, with target rectangles, selection
 * handles and a crop box drawn over it, and turns touches into selecting, dragging, resizing,
 * panning or spring-model holds. The GL callbacks run in order: onSurfaceCreated uploads textures
 * and builds the mesh from the image size, onSurfaceChanged records the viewport and calls
 * updateView, and onDrawFrame relies on the matrices and mViewportLocation that updateView leaves
 * behind. Geometry lives in three spaces: normalized crop fractions in mCropArea, image pixels for
 * targets and touches after project(), and scaled screen pixels for drawing. The target list is
 * shared with the activity and guarded by its own monitor, while drawing, touch and zoom share the
 * renderer's monitor.
 */
package com.solmedex.wobblemagic.gles;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solmedex.wobblemagic.BitmapHelper;
import com.solmedex.wobblemagic.R;
import com.solmedex.wobblemagic.WobbleActivity;
import com.solmedex.wobblemagic.WobbleView;
import com.solmedex.wobblemagic.engine.CSpringModelJNIInterface;
import com.solmedex.wobblemagic.engine.CTouchEvent;
import com.solmedex.wobblemagic.wobble.WobbleTarget;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView calls the Renderer methods on its GL thread and onTouch arrives on the UI thread,
 * so the synchronized methods below serialize them on this object.
 */
public class WobbleRenderer implements GLSurfaceView.Renderer, View.OnTouchListener {
    private static final String BUNDLE_CROP_AREA = "bk:croparea";
    private static final String BUNDLE_PREVIOUS_CROP_AREA = "bk:prevcrop";
    private static final String BUNDLE_SELECTED_INDEX = "bk:selindex";
    private static final String BUNDLE_X = "zx";
    private static final String BUNDLE_Y = "zy";
    private static final String BUNDLE_ZOOM = "zm";
    private static final int CORNER_BOTTOM_LEFT = 2;
    private static final int CORNER_BOTTOM_RIGHT = 3;
    private static final int CORNER_NONE = -1;
    private static final int CORNER_TOP_LEFT = 0;
    private static final int CORNER_TOP_RIGHT = 1;
    /**
     * Offsets into mMatrices, which packs four 4x4 matrices of 16 floats each: projection at 0,
     * model at 16, view at 32 and spring view at 48.
     */
    private static final int MATRIX_MODEL = 16;
    private static final int MATRIX_PROJECTION = 0;
    private static final int MATRIX_SPRING_VIEW = 48;
    private static final int MATRIX_VIEW = 32;
    public static final int MAX_TARGETS = 100;
    private static final int NUM_MATRICES = 64;
    private static final int NUM_TEXTURES = 3;
    private static final int SIZE_OF_FLOAT = 4;
    private static final int SIZE_OF_SHORT = 2;
    private static final String TAG = "WobbleRenderer";
    /**
     * Slots in mTextureHandles, not GL texture names.
     */
    private static final int TEXTURE_BACKGROUND = 0;
    private static final int TEXTURE_CORNER = 2;
    private static final int TEXTURE_TARGET = 1;
    static {
        // Loads the native spring-model library once, when the class is initialised and before any
        // instance exists.
        System.loadLibrary("springmodel");
    }
    /**
     * Pixel count of a quarter centimetre at the display density, set in onSurfaceChanged.
     */
    private int mMaxThreshold;
    /**
     * Touch tolerance around a rectangle, measured in image pixels; selects() recomputes it for
     * each candidate.
     */
    private int mThreshold;
    /**
     * Corner handles are cornerRatio of the target size, clamped between minCorner and maxCorner
     * of the crop size; selects() uses the same ratios for its hit tolerance.
     */
    private float cornerRatio;
    private float maxCorner;
    private float minCorner;
    /**
     * Width over height of the crop box, captured by enableCropKeepAspect and held while resizing
     * with aspect kept.
     */
    private float mCropAspectXoverY;
    private WobbleView mWobbleView;
    private ArrayList<WobbleTarget> mWobbleTargets;
    /**
     * The crop box; it is edited through the same selection, drag and resize paths as a real
     * target, but never joins mWobbleTargets.
     */
    private WobbleTarget mFakeSelection;
    private int mImageHeight;
    private int mImageWidth;
    /**
     * Raw screen coordinates of the last panning touch, not image coordinates.
     */
    private float mLastMoveX;
    private float mLastMoveY;
    private boolean mPreview;
    private CSpringModelJNIInterface mSpringModel;
    /**
     * Number of shorts in mSpringIndices, passed to glDrawElements.
     */
    private int mNumSpringIndices;
    /**
     * Mesh positions as x, y, z triples in the centered unit square that updateVertices produces.
     */
    private float[] mSpringVerticesArray;
    private ShortBuffer mSpringIndices;
    private FloatBuffer mSpringTexCoords;
    private FloatBuffer mSpringVertices;
    /**
     * Position of mSelection in mWobbleTargets, or -1; it survives crop mode and state saving
     * while mSelection may point at the crop box.
     */
    private int mSelectedIndex;
    private int mViewportHeight;
    private int mViewportWidth;
    private boolean mHaveSurface;
    private GLSLProgram mLineProgram;
    private GLSLProgram mTexturedProgram;
    /**
     * Filled with fixed names 1, 2 and 3 in onSurfaceCreated.
     */
    private int[] mTextureHandles = new int[NUM_TEXTURES];
    private float[] mMatrices = new float[NUM_MATRICES];
    private boolean mShowTargets = true;

    public void StartRecord(String output) {
    }

    public void StopRecord() {
    }

    private boolean mCrop = false;
    private boolean mCropKeepAspect = false;
    /**
     * Visible part of the image as fractions from 0 to 1 of its width and height, with top above
     * bottom in image rows.
     */
    private RectF mCropArea;
    /**
     * Where the zoomed and panned image sits in GL viewport coordinates, whose y axis counts up
     * from the bottom of the surface.
     */
    private RectF mViewportLocation;
    /**
     * One-shot flag: the next down in onActionDown places a new target there.
     */
    private boolean mAdd = false;

    /**
     * Last image-space point of each pointer id, used to release pointers that vanish from later
     * events.
     */
    private PointF[] mLastProjected = new PointF[10];
    /**
     * First pointer's image point from the previous touch event; drag and resize measure their
     * deltas from it.
     */
    private PointF mLastProjectedPoint;

    private WobbleTarget mSelection;
    /**
     * One of the CORNER_ values, set by testCorners during hit-testing and read by onActionMove.
     */
    private int mSelectedCorner;

    /**
     * Per pointer id, whether a down has been sent and not yet released; indexed directly by id,
     * so only ids 0 to 9 fit.
     */
    private boolean mTouchInfo[] = new boolean[10];

    private boolean mRandomWobble = false;

    public void SetRandomMode(boolean random) {

        mRandomWobble = random;
    }

    public boolean isRandomMode()
    {
        return mRandomWobble;
    }

    private Random mRandom = new Random();

    /**
     * Zoom factor of at least 1 and pan offset in screen pixels; updateView clamps mX and mY to
     * the pan limits.
     */
    private float mZoom = 1;
    private int mX = 0;
    private int mY = 0;

    /**
     * Crop area saved by enableCrop(true) so cancelCrop can restore it; null when nothing is
     * saved.
     */
    private RectF mPreviousCrop;

    /**
     * Takes the shared target list and spring model from the view's activity, so targets edited
     * here are the ones the activity sees.
     */
    public WobbleRenderer(WobbleView wobbleView, Bundle savedInstanceState) {
        cornerRatio = 0.15F;
        minCorner = 0.02F;
        maxCorner = 0.1F;
        mWobbleView = wobbleView;

        mWobbleTargets = mWobbleView.getActivity().getWobbleTargets();
        mSpringModel = mWobbleView.getActivity().getSpringModel();
        mFakeSelection = new WobbleTarget();
        // The keys match those written in onSaveInstanceState; anything missing from a present
        // bundle comes back as zero or null.
        if (savedInstanceState != null) {
            mCropArea = savedInstanceState.getParcelable(BUNDLE_CROP_AREA);
            mPreviousCrop = savedInstanceState.getParcelable(BUNDLE_PREVIOUS_CROP_AREA);
            mSelectedIndex = savedInstanceState.getInt(BUNDLE_SELECTED_INDEX);
            mZoom = savedInstanceState.getFloat(BUNDLE_ZOOM);
            mX = savedInstanceState.getInt(BUNDLE_X);
            mY = savedInstanceState.getInt(BUNDLE_Y);
        } else {
            // Without saved state the whole image is visible, nothing is selected and there is no
            // zoom or pan.
            mCropArea = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
            mPreviousCrop = null;
            mSelectedIndex = -1;
            mZoom = 1.0F;
            mY = 0;
            mX = 0;
        }
        this.mHaveSurface = false;
    }

    /**
     * Runs on the GL thread whenever a new EGL context is made, so shaders, textures and the mesh
     * are rebuilt each time and mSelection is taken again from mSelectedIndex.
     */
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        this.mHaveSurface = true;
        this.mTexturedProgram = new GLSLProgram();
        this.mTexturedProgram.compileVertexShader(this.mWobbleView.getContext().getAssets(), "basic");
        this.mTexturedProgram.compileFragmentShader(this.mWobbleView.getContext().getAssets(), "basic");
        this.mTexturedProgram.link();
        this.mLineProgram = new GLSLProgram();
        this.mLineProgram.compileVertexShader(this.mWobbleView.getContext().getAssets(), "line");
        this.mLineProgram.compileFragmentShader(this.mWobbleView.getContext().getAssets(), "line");
        this.mLineProgram.link();
        // Texture names are assigned directly rather than generated; the three uploads below bind
        // to them.
        this.mTextureHandles[TEXTURE_BACKGROUND] = 1;
        this.mTextureHandles[TEXTURE_TARGET] = 2;
        this.mTextureHandles[TEXTURE_CORNER] = 3;
        // Must come before createSpringModelMesh, because it sets mImageWidth and mImageHeight,
        // which size the mesh; with no background bitmap they keep their earlier values, zero on
        // first run.
        uploadBackgroundTexture();
        uploadTexture(this.mTextureHandles[TEXTURE_TARGET], R.drawable.ic_target);
        uploadTexture(this.mTextureHandles[TEXTURE_CORNER], R.drawable.ic_corner);
        createSpringModelMesh();
        // Standard alpha blending for the overlay quads; onDrawFrame enables blending only around
        // them.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        updateSelectedTarget();
    }

    /**
     * Builds the spring model over the image rectangle in pixels, then copies its vertices,
     * texture coordinates and indices into direct native-order buffers that GL reads when drawing.
     */
    private void createSpringModelMesh() {
        mSpringModel.create(0.0F, 0.0F, this.mImageWidth, this.mImageHeight);
        this.mSpringModel.updateVertexArray();
        // The native arrays hold three floats per vertex.
        int numVertices = this.mSpringModel.m_RealVertices.length / 3;
        // A new vertex array and buffer are made in this case, with a new tex-coord buffer;
        // otherwise the existing tex-coord buffer is refilled.
        if ((this.mSpringVerticesArray == null) || (this.mSpringVerticesArray.length != numVertices)) {
            this.mSpringVerticesArray = new float[numVertices * 3];
            this.mSpringVertices = ByteBuffer.allocateDirect(SIZE_OF_FLOAT * this.mSpringVerticesArray.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
            createTexCoords(true);
        } else {
            createTexCoords(false);
        }
        // Indices are copied after the vertex setup, and updateVertices then fills the position
        // buffer from the model's current state.
        createIndices();
        updateVertices();
        // A model rebuilt during preview loses its wobble areas, so startPreview hands the targets
        // over again.
        if (mPreview) {
            startPreview();
        }
    }

    /**
     * Copies the model's u, v pairs; with new_buffer false it writes into the buffer made earlier,
     * which must already have room for them.
     */
    private void createTexCoords(boolean new_buffer) {
        int num_coords = this.mSpringModel.m_RealTexCoords.length / 2;
        float[] coords = new float[num_coords * 2];
        for (int i = 0; i < num_coords; i++) {
            coords[i * 2] = this.mSpringModel.m_RealTexCoords[i * 2];
            coords[i * 2 + 1] = this.mSpringModel.m_RealTexCoords[i * 2 + 1];
        }
        if (new_buffer) {
            mSpringTexCoords = ByteBuffer.allocateDirect(SIZE_OF_FLOAT * coords.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        // Rewinding to 0 makes GL read from the first coordinate.
        mSpringTexCoords.put(coords).position(0);

    }

    /**
     * Always allocates a fresh direct buffer, since the index count can change between models; GL
     * reads it as unsigned shorts.
     */
    private void createIndices() {
        int num_indices = this.mSpringModel.m_RealIndexes.length;
        short[] indices = new short[num_indices];
        this.mNumSpringIndices = indices.length;
        for (int i = 0; i < num_indices; i++) {
            indices[i] = this.mSpringModel.m_RealIndexes[i];
        }
        this.mSpringIndices = ByteBuffer.allocateDirect(SIZE_OF_SHORT * indices.length).order(ByteOrder.nativeOrder()).asShortBuffer();
        this.mSpringIndices.put(indices).position(0);
    }

    /**
     * Records the surface size, derives touch thresholds, then rebuilds the view; in crop mode
     * enableCrop(false) resets the crop box and calls updateView without backing up the crop area
     * again.
     */
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        Log.d(TAG, "SurfaceChanged: " + width + "+" + height);
        this.mViewportWidth = width;
        this.mViewportHeight = height;
        // Starting tolerance, one twelfth of the surface width; selects() replaces it on the next
        // hit test.
        mThreshold = mViewportWidth / 12;

        DisplayMetrics metrics = new DisplayMetrics();
        mWobbleView.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // densityDpi is pixels per inch, so dividing by 2.54 gives pixels per centimetre; at 320
        // dpi this is (int)(0.25 * 320 / 2.54) = 31.
        mMaxThreshold = (int) (0.25 * metrics.densityDpi / 2.54);

        if (mCrop)
            enableCrop(false);
        else
            updateView();
    }

    /**
     * Clears, then points the GL viewport at the zoomed and panned image rectangle, which can
     * extend past the surface when zoomed; mViewportLocation must already be set by updateView.
     */
    synchronized public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClearDepthf(1.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glViewport((int) mViewportLocation.left, (int) mViewportLocation.top, (int) mViewportLocation.width(), (int) mViewportLocation.height());
        GLES20.glDepthRangef(0.0F, 1.0F);
        // Depth testing applies only to the spring mesh, whose vertices carry z values from the
        // model.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDepthMask(true);
        synchronized (mWobbleTargets) {
            drawBackground();
        }
        // Overlays draw with blending and no depth test, so they always appear above the mesh.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        if (this.mShowTargets)
            synchronized (mWobbleTargets) {
                drawTargets();
                // The selection box and corner handles show only while the activity is in its
                // target-selected state.
                if (mWobbleView.getActivity().mState == WobbleActivity.STATE_TARGET_SELECTED)
                    drawSelection();
            }
        // The crop box is drawn last, over the targets.
        if (this.mCrop)
            synchronized (mWobbleTargets) {
                drawCropArea();
            }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Draws the crop box outline using projection times view, which maps image pixels into the
     * scaled drawing space.
     */
    private void drawCropArea() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(this.mMatrices, MATRIX_MODEL);
        Matrix.multiplyMM(matrix, 0, this.mMatrices, MATRIX_PROJECTION, this.mMatrices, MATRIX_VIEW);
        QuadMesh mesh = QuadMesh.getMesh();
        // Passing crop height in pixels minus y flips image rows to GL's upward y; with the view
        // translation this gives bottom*H − y, the distance above the crop's bottom edge.
        mesh.onDrawBox(this.mLineProgram, this.mFakeSelection.getCenter().x, mImageHeight * mCropArea.height() - this.mFakeSelection.getCenter().y, this.mFakeSelection.getWidth(), this.mFakeSelection.getHeight(), matrix);
    }

    /**
     * Builds model = projection × spring view × scale(scaled size), since the mesh lies in a unit
     * square centered on the origin, then steps the physics and draws the deformed image.
     */
    private void drawBackground() {
        Matrix.setIdentityM(this.mMatrices, MATRIX_MODEL);
        Matrix.scaleM(this.mMatrices, MATRIX_MODEL, mScaledImageWidth, mScaledImageHeight, 1.0F);
        Matrix.multiplyMM(this.mMatrices, MATRIX_MODEL, this.mMatrices, MATRIX_SPRING_VIEW, this.mMatrices, MATRIX_MODEL);
        Matrix.multiplyMM(this.mMatrices, MATRIX_MODEL, this.mMatrices, MATRIX_PROJECTION, this.mMatrices, MATRIX_MODEL);
        // nextInt(10) > 8 holds only for 9, so about one frame in ten gets a shake of length 5
        // whose angle is nextFloat() radians, between 0 and 1.
        if (mRandomWobble && mRandom.nextInt(10) > 8) {
            float vec = mRandom.nextFloat();
            mSpringModel.setShakePower(new float[]{5 * (float) Math.cos(vec), 5 * (float) Math.sin(vec)});
        }
        // One physics step per frame; the vertex buffer is refreshed from it before drawing.
        this.mSpringModel.updateSpringModel();
        updateVertices();
        this.mTexturedProgram.use();
        this.mTexturedProgram.useTexture(this.mTextureHandles[TEXTURE_BACKGROUND]);
        this.mTexturedProgram.sendMVPMatrix(this.mMatrices, MATRIX_MODEL);
        this.mTexturedProgram.sendVertices(this.mSpringVertices);
        this.mTexturedProgram.sendTexCoords(this.mSpringTexCoords);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.mNumSpringIndices, GLES20.GL_UNSIGNED_SHORT, this.mSpringIndices);
        this.mTexturedProgram.disableAttributes();
    }

    /**
     * Draws every target as a textured quad at its center and size in image pixels, with y flipped
     * the same way as the crop box.
     */
    @SuppressLint("WrongCall")
    private void drawTargets() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(this.mMatrices, MATRIX_MODEL);
        Matrix.multiplyMM(matrix, 0, this.mMatrices, MATRIX_PROJECTION, this.mMatrices, MATRIX_VIEW);
        QuadMesh mesh = QuadMesh.getMesh();
        synchronized (mWobbleTargets) {
            Iterator<WobbleTarget> it = mWobbleTargets.iterator();
            while (it.hasNext()) {
                WobbleTarget target = it.next();
                mesh.onDraw(this.mTexturedProgram, this.mTextureHandles[TEXTURE_TARGET], target.getCenter().x, mImageHeight * mCropArea.height() - target.getCenter().y, target.getWidth(), target.getHeight(), matrix);
            }
        }
    }

    /**
     * Draws the selected target's outline plus four corner handles, each placed inside the box so
     * its outer edges line up with the box's corner.
     */
    @SuppressLint("WrongCall")
    private void drawSelection() {
        if (mSelection != null && mSelection.getCenter() != null) {
            PointF center = mSelection.getCenter();
            float targetWidth = mSelection.getWidth();
            float targetHeight = mSelection.getHeight();
            float[] matrix = new float[16];
            Matrix.setIdentityM(this.mMatrices, MATRIX_MODEL);
            Matrix.multiplyMM(matrix, 0, this.mMatrices, MATRIX_PROJECTION, this.mMatrices, MATRIX_VIEW);
            // Handle size is 15% of the target, clamped to 2%–10% of the crop's pixel size; with a
            // 1000-pixel-wide crop a 400-wide target gets 60 and a 1000-wide one gets 100.
            float cornerWidth = targetWidth * cornerRatio;
            float cornerHeight = targetHeight * cornerRatio;

            if (cornerWidth > mCropArea.width() * mImageWidth * maxCorner) {
                cornerWidth = mCropArea.width() * mImageWidth * maxCorner;
            }
            if (cornerWidth < mCropArea.width() * mImageWidth * minCorner) {
                cornerWidth = mCropArea.width() * mImageWidth * minCorner;
            }

            if (cornerHeight > mCropArea.height() * mImageHeight * maxCorner) {
                cornerHeight = mCropArea.height() * mImageHeight * maxCorner;
            }
            if (cornerHeight < mCropArea.height() * mImageHeight * minCorner) {
                cornerHeight = mCropArea.height() * mImageHeight * minCorner;
            }

            QuadMesh mesh = QuadMesh.getMesh();
            mesh.onDrawBox(this.mLineProgram, center.x, mImageHeight * mCropArea.height() - center.y, targetWidth, targetHeight, matrix);
            // The four quads follow the CORNER order: top-left, top-right, bottom-left,
            // bottom-right in image rows, each offset by half the target size minus half the
            // handle size.
            mesh.onDraw(this.mTexturedProgram, this.mTextureHandles[TEXTURE_CORNER], center.x - 0.5F * targetWidth + 0.5F * cornerWidth, mImageHeight * mCropArea.height() - center.y - 0.5F * targetHeight + 0.5F * cornerHeight, cornerWidth, cornerHeight, matrix);
            mesh.onDraw(this.mTexturedProgram, this.mTextureHandles[TEXTURE_CORNER], center.x + 0.5F * targetWidth - 0.5F * cornerWidth, mImageHeight * mCropArea.height() - center.y - 0.5F * targetHeight + 0.5F * cornerHeight, cornerWidth, cornerHeight, matrix);
            mesh.onDraw(this.mTexturedProgram, this.mTextureHandles[TEXTURE_CORNER], center.x - 0.5F * targetWidth + 0.5F * cornerWidth, mImageHeight * mCropArea.height() - center.y + 0.5F * targetHeight - 0.5F * cornerHeight, cornerWidth, cornerHeight, matrix);
            mesh.onDraw(this.mTexturedProgram, this.mTextureHandles[TEXTURE_CORNER], center.x + 0.5F * targetWidth - 0.5F * cornerWidth, mImageHeight * mCropArea.height() - center.y + 0.5F * targetHeight - 0.5F * cornerHeight, cornerWidth, cornerHeight, matrix);
        }
    }

    /**
     * Maps image pixels into a unit square centered on the origin with y pointing up: with width
     * 1000, x = 250 becomes −0.25, and with height 800, y = 200 becomes 0.25.
     */
    private void updateVertices() {
        this.mSpringModel.updateVertexArray();
        int num_vertices = this.mSpringModel.m_RealVertices.length / 3;
        for (int i = 0; i < num_vertices; i++) {
            // Requires mImageWidth and mImageHeight to be non-zero.
            mSpringVerticesArray[i * 3] = this.mSpringModel.m_RealVertices[i * 3] / this.mImageWidth - 0.5F;
            mSpringVerticesArray[i * 3 + 1] = 0.5F - this.mSpringModel.m_RealVertices[(i * 3 + 1)] / this.mImageHeight;
            mSpringVerticesArray[(i * 3 + 2)] = this.mSpringModel.m_RealVertices[(i * 3 + 2)];
        }
        mSpringVertices.put(this.mSpringVerticesArray).position(0);
    }

    /**
     * Reads the image size from the loaded bitmap and hands the bitmap to the activity's cache; if
     * loading yields null, the texture and size are left as they were.
     */
    private void uploadBackgroundTexture() {
        Bitmap backgroundBitmap = BitmapHelper.loadBackground(this.mWobbleView.getActivity());
        if (backgroundBitmap != null) {
            uploadTexture(this.mTextureHandles[TEXTURE_BACKGROUND], backgroundBitmap);
            this.mImageWidth = backgroundBitmap.getWidth();
            this.mImageHeight = backgroundBitmap.getHeight();
            mWobbleView.getActivity().cacheBackgroundBitmap(backgroundBitmap);
        }
    }

    /**
     * Decodes a drawable resource and uploads it; a null decode leaves that texture empty.
     */
    private void uploadTexture(int handle, int resid) {
        Bitmap b = BitmapHelper.decodeBitmap(mWobbleView.getActivity().getResources(), resid);
        if (b != null) uploadTexture(handle, b);
    }

    /**
     * Linear filtering with edges clamped, so quads sample no wrapped texels; the binding is reset
     * to 0 afterwards.
     */
    private void uploadTexture(int handle, Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Uploads the bitmap as mip level 0, letting GLUtils choose the format from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Size of the crop fitted to the viewport at zoom 1, in screen pixels.
     */
    private float mScaledImageWidth;
    private float mScaledImageHeight;

    /**
     * Fits the crop into the viewport while keeping its aspect, rebuilds projection, view and
     * spring-view matrices, recomputes pan limits and places the image rectangle; drawing and
     * project() both depend on its results.
     */
    public void updateView() {
        float cropWidth = mImageWidth * mCropArea.width();
        float cropHeight = mImageHeight * mCropArea.height();
        float aspect = cropWidth / cropHeight;
        // Both candidates are computed and the one that fits is kept: image 1000x500 in a 800x600
        // viewport gives aspect 2, height 800/2 = 400 ≤ 600, so the result is 800x400.
        this.mScaledImageWidth = (aspect * this.mViewportHeight);
        this.mScaledImageHeight = (this.mViewportWidth / aspect);
        if (this.mScaledImageHeight <= this.mViewportHeight) {
            this.mScaledImageWidth = this.mViewportWidth;
        } else {
            this.mScaledImageHeight = this.mViewportHeight;
        }
        // Orthographic projection over the scaled image, so one unit is one scaled pixel.
        Matrix.orthoM(this.mMatrices, MATRIX_PROJECTION, 0.0F, this.mScaledImageWidth, 0.0F, this.mScaledImageHeight, -10.0F, 10.0F);
        Matrix.setIdentityM(this.mMatrices, MATRIX_VIEW);
        // Scales crop pixels to scaled pixels, e.g. 800/1000 = 0.8; z is scaled to 0 so the flat
        // overlays sit at depth 0.
        Matrix.scaleM(this.mMatrices, MATRIX_VIEW, this.mScaledImageWidth / (mImageWidth * mCropArea.width()), this.mScaledImageHeight / (mImageHeight * mCropArea.height()), 0.0F);
        // Moves the crop's left edge to x = 0; the positive top term pairs with the bottom*H − y
        // flip used by the draw calls.
        Matrix.translateM(this.mMatrices, MATRIX_VIEW, -mCropArea.left * mImageWidth, mCropArea.top * mImageHeight, 0.0F);
        // Centers the unit mesh in the scaled space, magnifies it by 1/crop size and shifts it so
        // the crop's center lands in the middle.
        Matrix.setIdentityM(this.mMatrices, MATRIX_SPRING_VIEW);
        Matrix.translateM(this.mMatrices, MATRIX_SPRING_VIEW, this.mScaledImageWidth * 0.5F, this.mScaledImageHeight * 0.5F, 0.0F);
        Matrix.scaleM(this.mMatrices, MATRIX_SPRING_VIEW, 1.0F / mCropArea.width(), 1.0F / mCropArea.height(), 0.0F);
        Matrix.translateM(this.mMatrices, MATRIX_SPRING_VIEW, (0.5F - mCropArea.centerX()) * mScaledImageWidth, (mCropArea.centerY() - 0.5F) * mScaledImageHeight, 0.0F);
        // These work out to mX within ±scaledWidth·(zoom − 1)/2 and mY within ±scaledHeight·(zoom
        // − 1)/2; at zoom 1.3 and width 800 that is ±120, and at zoom 1 panning is pinned to 0.
        mxmin = -(mViewportWidth - mScaledImageWidth * mZoom) / 2;
        mymin = -(mViewportHeight - mScaledImageHeight * mZoom) / 2;
        mxmax = -(((mViewportWidth - mScaledImageWidth * mZoom) / 2 + mScaledImageWidth * mZoom - mScaledImageWidth));
        mymax = -(((mViewportHeight - mScaledImageHeight * mZoom) / 2 + mScaledImageHeight * mZoom - mScaledImageHeight));

        // Offset that centers the zoomed image in the viewport before panning is added.
        float xl = (mViewportWidth - mScaledImageWidth * mZoom) / 2;
        float yl = (mViewportHeight - mScaledImageHeight * mZoom) / 2;
        mxmin += (mViewportWidth - mScaledImageWidth) / 2;
        mxmax += (mViewportWidth - mScaledImageWidth) / 2;
        mymin += (mViewportHeight - mScaledImageHeight) / 2;
        mymax += (mViewportHeight - mScaledImageHeight) / 2;
        checkPanLimits();
        // GL viewport rectangle of the zoomed image: left and bottom include the pan, and width
        // and height are the scaled size times the zoom.
        mViewportLocation = new RectF(mX + xl, mY + yl, mX + xl + mScaledImageWidth * mZoom, mY + yl + mScaledImageHeight * mZoom);

    }

    /**
     * Pan bounds from updateView; mxmin and mymin are the upper bounds and mxmax and mymax the
     * lower ones.
     */
    private float mxmin;
    private float mymin;
    private float mxmax;
    private float mymax;

    /**
     * Clamps the pan in place, truncating the float bounds to whole pixels.
     */
    void checkPanLimits() {
        if (mX > mxmin) mX = (int) mxmin;
        if (mY > mymin) mY = (int) mymin;
        if (mX < mxmax) mX = (int) mxmax;
        if (mY < mymax) mY = (int) mymax;
    }

    /**
     * Converts a screen point to image pixels by undoing viewport offset, zoom and crop; with an
     * 800-wide scaled image at zoom 1 and the whole 1000-pixel image visible, x = 400 maps to 500.
     */
    PointF project(float x, float y) {
        float nx = mCropArea.left + (x - mViewportLocation.left) / mZoom * mCropArea.width() / mScaledImageWidth;
        // glViewport's y counts from the bottom, so the image's top on screen is yl − mY; since
        // mViewportLocation.top is mY + yl, adding mY twice turns this into y − (yl − mY).
        float ny = mCropArea.top + (mY * 2 + y - mViewportLocation.top) / mZoom * mCropArea.height() / mScaledImageHeight;
        nx *= mImageWidth;
        ny *= mImageHeight;
        return new PointF(nx, ny);
    }

    /**
     * Each reported pointer gets a down on first sight and a move after that. Only the last
     * pointer's ACTION_UP, or a cancelled gesture, releases all of them at once. Synchronized
     * with onDrawFrame, which reads what a touch changes.
     */
    synchronized public boolean onTouch(View v, MotionEvent event) {
        // All pointers are projected before any handler runs, so each handler sees points from the
        // same event.
        int count = event.getPointerCount();
        PointF[] projected = new PointF[count];
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            projected[i] = project(event.getX(i), event.getY(i));
            ids[i] = event.getPointerId(i);
        }
        for (int i = 0; i < count; i++) {
            // mLastProjected is written after each handler, so handlers can still read the
            // pointer's previous point.
            if (mTouchInfo[ids[i]] == false) {
                mTouchInfo[ids[i]] = true;
                onActionDown(i, event, projected[i], ids[i]);
                mLastProjected[ids[i]] = projected[i];
            } else {
                onActionMove(i, event, projected[i], ids[i]);
                mLastProjected[ids[i]] = projected[i];
            }
        }
        // Compares the whole action value, so a pointer leaving while others stay is not matched
        // here and is released by the pass below once it disappears.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            for (int i = 0; i < count; i++) {
                onActionUp(event, projected[i], ids[i]);
                mTouchInfo[ids[i]] = false;
            }
        }
        // Release pointers that are still marked as held but no longer reported
        for (int n = 0; n < 10; n++) {
            if (mTouchInfo[n]) {
                boolean found = false;
                for (int i = 0; i < count; i++) {
                    if (ids[i] == n) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    onActionUp(event, mLastProjected[n], n);
                    mTouchInfo[n] = false;
                }
            }
        }

        // Set only after every handler has run, so during handling it still holds the previous
        // event's point for drag and resize deltas.
        mLastProjectedPoint = projected[0];

        return true;
    }

    /**
     * Arms mAdd so the next touch-down places a target.
     */
    public void doAddMode() {
        mAdd = true;
    }

    /**
     * The first branch that matches handles the down: crop mode with pointer 0, add mode, preview,
     * then ordinary selection with pointer 0; a standard action also records the raw point for
     * panning.
     */
    private void onActionDown(int index, MotionEvent event, PointF projected, int id) {
        boolean standardAction = false;
        // In crop mode only the crop box can be picked; missing it leaves no selection, so a later
        // move pans.
        if (this.mCrop && id == 0) {
            if (selects(this.mFakeSelection, event, projected)) {
                mSelection = this.mFakeSelection;
            } else {
                mSelection = null;
            }
            standardAction = true;
        } else if (mAdd) {
            synchronized (mWobbleTargets) {
                if (mWobbleTargets.size() < MAX_TARGETS) {
                    WobbleTarget target = new WobbleTarget();
                    target.getCenter().x = projected.x;
                    target.getCenter().y = projected.y;
                    mWobbleTargets.add(target);
                }
            }
            mAdd = false;
        } else if (mPreview) {
            CTouchEvent[] touches = new CTouchEvent[1];
            touches[0] = new CTouchEvent();
            touches[0].curPt.x = (int) projected.x;
            touches[0].curPt.y = (int) projected.y;
            touches[0].id = id;
            mSpringModel.HoldVertex(touches, 1);
            standardAction = true;

        } else if (id == 0) {
            // A touch still on the current selection keeps it, even when it overlaps other
            // targets; otherwise the first target in list order that is hit wins.
            if ((this.mSelection == null) || (!selects(this.mSelection, event, projected))) {
                this.mSelection = null;
                synchronized (mWobbleTargets) {
                    Iterator<WobbleTarget> it = mWobbleTargets.iterator();
                    while (it.hasNext()) {
                        WobbleTarget target = it.next();
                        if (selects(target, event, projected)) {

                            this.mSelection = target;
                            break;
                        }
                    }
                }
            }
            updateSelectedIndex();
            if (this.mSelection == null) standardAction = true;
            mWobbleView.getActivity().switchToBestNormalState();

        }
        // The raw screen point seeds panning in onActionMove, and the activity is told the touch
        // landed outside a target.
        if (standardAction) {
            mLastMoveX = event.getX(index);
            mLastMoveY = event.getY(index);
            mWobbleView.getActivity().onTouchOutside();
        }
    }

    /**
     * Hit-tests with a tolerance, and on a hit also makes the candidate mSelection and picks the
     * corner for resizing.
     */
    private boolean selects(WobbleTarget candidate, MotionEvent event, PointF projected) {
        PointF touch = new PointF(projected.x, projected.y);
        PointF location = new PointF(candidate.getCenter().x, candidate.getCenter().y);
        float w = candidate.getWidth();
        float h = candidate.getHeight();
        float left = location.x - w / 2.0F;
        float right = location.x + w / 2.0F;
        float top = location.y - h / 2.0F;
        float bottom = location.y + h / 2.0F;
        // Tolerance is 15% of the smaller side, clamped to 2%–10% of the smaller viewport side
        // divided by zoom: a 200x100 target in an 800x600 view at zoom 1 gets 15, and a 40x40 one
        // is raised to 12.
        mThreshold = (int) (Math.min(w, h) * cornerRatio);
        if (mThreshold < Math.min(mViewportWidth / mZoom, mViewportHeight / mZoom) * minCorner) mThreshold = (int) (Math.min(mViewportWidth / mZoom, mViewportHeight / mZoom) * minCorner);
        if (mThreshold > Math.min(mViewportWidth / mZoom, mViewportHeight / mZoom) * maxCorner) mThreshold = (int) (Math.min(mViewportWidth / mZoom, mViewportHeight / mZoom) * maxCorner);
        boolean found = false;
        if (isInside(touch.x, touch.y, left, right, top, bottom)) {
            this.mSelection = candidate;
            testCorners(touch.x, touch.y, left, right, top, bottom);
            found = true;
        }
        return found;
    }

    /**
     * Accepts touches up to mThreshold outside the rectangle.
     */
    private boolean isInside(float x, float y, float left, float right, float top, float bottom) {
        return ((mThreshold + x) >= left) && ((x - mThreshold) <= right) && ((mThreshold + y) > top) && ((y - mThreshold) <= bottom);
    }

    /**
     * Picks the nearest of the four corners to the touch; on equal distances the earlier corner is
     * kept.
     */
    private boolean testCorners(float x, float y, float left, float right, float top, float bottom) {
        // Corner order matches the CORNER constants: top-left, top-right, bottom-left,
        // bottom-right.
        float[] cornersX = new float[]{left, right, left, right};
        float[] cornersY = new float[]{top, top, bottom, bottom};
        this.mSelectedCorner = CORNER_NONE;
        float minDistance = Float.POSITIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            float distance = PointF.length(x - cornersX[i], y - cornersY[i]);
            if (distance < minDistance) {
                minDistance = distance;
                this.mSelectedCorner = i;
            }
        }
        // A corner counts only within mThreshold. -1 means the move will drag instead of resize.
        if (minDistance > mThreshold) this.mSelectedCorner = CORNER_NONE;
        return this.mSelectedCorner != CORNER_NONE;
    }

    /**
     * The first match handles the move: preview moves the held vertex; pointer 0 with a selection
     * resizes or drags it; pointer 0 without one pans.
     */
    private void onActionMove(int index, MotionEvent event, PointF projected, int id) {
        if (mPreview) {
            CTouchEvent[] touches = new CTouchEvent[1];
            touches[0] = new CTouchEvent();
            touches[0].curPt.x = (int) projected.x;
            touches[0].curPt.y = (int) projected.y;
            touches[0].id = id;
            mSpringModel.HoldVertexMove(touches, 1);
        } else if ((this.mSelection != null) && (id == 0)) {
            if (this.mSelectedCorner != CORNER_NONE) {
                if (this.mCrop && this.mCropKeepAspect)
                    onResizeCropAndKeepAspect(event, projected);
                else
                    onResize(event, projected);
            } else {
                onDrag(event, projected);
            }
        } else if ((this.mSelection == null) && id == 0) {
            // Panning uses raw screen deltas, not projected points, so it is unaffected by the
            // view moving underneath.
            float x = event.getX(index);
            float y = event.getY(index);
            mX += (int) (x - mLastMoveX);
            // The y delta is negated because mY shifts a GL viewport whose y axis points up.
            mY += -(int) (y - mLastMoveY);
            checkPanLimits();
            mLastMoveX = x;
            mLastMoveY = y;
            updateView();
        }
    }

    /**
     * Moves the selection by the projected delta, accepting each axis only when the box then stays
     * inside the image; with width 100 in a 1000-pixel image, center x must stay in [50, 950).
     */
    private void onDrag(MotionEvent event, PointF projected) {
        float x = mSelection.getCenter().x + projected.x - mLastProjectedPoint.x;
        float y = mSelection.getCenter().y + projected.y - mLastProjectedPoint.y;
        if (x >= mSelection.getWidth() / 2 && x < mImageWidth - mSelection.getWidth() / 2)
            mSelection.getCenter().x = x;
        if (y >= mSelection.getHeight() / 2 && y < mImageHeight - mSelection.getHeight() / 2)
            mSelection.getCenter().y = y;
    }

    /**
     * Moves the two edges that meet at the grabbed corner by the projected delta, keeping each
     * dimension at least 5 image pixels, then stores the new center and size.
     */
    private void onResize(MotionEvent event, PointF projected) {
        Log.i(TAG, "onResize");
        RectF bounds = new RectF(
                mSelection.getCenter().x - mSelection.getWidth() / 2,
                mSelection.getCenter().y - mSelection.getHeight() / 2,
                mSelection.getCenter().x + mSelection.getWidth() / 2,
                mSelection.getCenter().y + mSelection.getHeight() / 2);
        // Corners 0 and 1 move the top edge, corners 2 and 3 the bottom.
        switch (this.mSelectedCorner) {
            case CORNER_TOP_LEFT:
            case CORNER_TOP_RIGHT:
                bounds.top += projected.y - mLastProjectedPoint.y;
                bounds.top = Math.min(bounds.top, bounds.bottom - 5.0F);
                break;
            case CORNER_BOTTOM_LEFT:
            case CORNER_BOTTOM_RIGHT:
                bounds.bottom += projected.y - mLastProjectedPoint.y;
                bounds.bottom = Math.max(bounds.bottom, bounds.top + 5.0F);
                break;
        }
        switch (this.mSelectedCorner) {
            case CORNER_TOP_LEFT:
            case CORNER_BOTTOM_LEFT:
                bounds.left += projected.x - mLastProjectedPoint.x;
                bounds.left = Math.min(bounds.left, bounds.right - 5.0F);
                break;
            case CORNER_TOP_RIGHT:
            case CORNER_BOTTOM_RIGHT:
                bounds.right += projected.x - mLastProjectedPoint.x;
                bounds.right = Math.max(bounds.right, bounds.left + 5.0F);
                break;
        }
        mSelection.getCenter().x = bounds.centerX();
        mSelection.getCenter().y = bounds.centerY();
        mSelection.setWidth(bounds.width());
        mSelection.setHeight(bounds.height());
    }

    /**
     * The dragged corner's horizontal edge follows the pointer, and the vertical edge is
     * recomputed from height times the kept aspect; if that crosses the image edge, width is fixed
     * there and height is derived from it.
     */
    private void onResizeCropAndKeepAspect(MotionEvent event, PointF projected) {
        Log.i(TAG, "onResize");
        RectF bounds = new RectF(
                mSelection.getCenter().x - mSelection.getWidth() / 2,
                mSelection.getCenter().y - mSelection.getHeight() / 2,
                mSelection.getCenter().x + mSelection.getWidth() / 2,
                mSelection.getCenter().y + mSelection.getHeight() / 2);
        switch (this.mSelectedCorner) {
            case CORNER_TOP_LEFT:
            case CORNER_TOP_RIGHT:
                bounds.top += projected.y - mLastProjectedPoint.y;
                bounds.top = Math.min(bounds.top, bounds.bottom - 5.0F);
                break;
            case CORNER_BOTTOM_LEFT:
            case CORNER_BOTTOM_RIGHT:
                bounds.bottom += projected.y - mLastProjectedPoint.y;
                bounds.bottom = Math.max(bounds.bottom, bounds.top + 5.0F);
                break;
        }
        switch (this.mSelectedCorner) {
            case CORNER_TOP_LEFT:
            case CORNER_BOTTOM_LEFT:
                // With aspect 1.5, right at 600 and height 300, left becomes 150; with height 500,
                // left would be −150, so it is set to 0 and the free vertical edge is moved to
                // make height 600/1.5 = 400.
                bounds.left = bounds.right - mCropAspectXoverY * bounds.height();
                if (bounds.left < 0)
                {
                    bounds.left = 0;
                    if (mSelectedCorner == CORNER_BOTTOM_LEFT)
                        bounds.bottom = bounds.top + bounds.width() / mCropAspectXoverY;
                    else
                        bounds.top = bounds.bottom - bounds.width() / mCropAspectXoverY;
                }
                break;
            case CORNER_TOP_RIGHT:
            case CORNER_BOTTOM_RIGHT:
                bounds.right = bounds.left + mCropAspectXoverY * bounds.height();
                if (bounds.right > this.mImageWidth) {
                    bounds.right = this.mImageWidth;
                    if (mSelectedCorner == CORNER_BOTTOM_RIGHT)
                        bounds.bottom = bounds.top + bounds.width() / mCropAspectXoverY;
                    else
                        bounds.top = bounds.bottom - bounds.width() / mCropAspectXoverY;
                }
                break;
        }
        mSelection.getCenter().x = bounds.centerX();
        mSelection.getCenter().y = bounds.centerY();
        mSelection.setWidth(bounds.width());
        mSelection.setHeight(bounds.height());
    }

    /**
     * Only preview mode acts on release, letting go of the vertex held by that pointer id.
     */
    private void onActionUp(MotionEvent event, PointF projected, int id) {
        if (mPreview) {
            CTouchEvent[] touches = new CTouchEvent[1];
            touches[0] = new CTouchEvent();
            touches[0].curPt.x = (int) projected.x;
            touches[0].curPt.y = (int) projected.y;
            touches[0].id = id;
            mSpringModel.UnHoldVertex(touches, 1);
        }
    }

    /**
     * Sets crop mode at once, but resets the crop box only when a surface exists; onSurfaceChanged
     * calls this again later with false.
     */
    public void enableCrop(boolean backupIndices) {
        this.mCrop = true;
        if (this.mHaveSurface) {
            // With true, the current area is saved for cancelCrop and the full image is shown, so
            // crop box coordinates equal full-image pixels.
            if (backupIndices) {
                this.mPreviousCrop = mCropArea;
                mCropArea = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
            }
            this.mFakeSelection.getCenter().x = (mImageWidth / 2);
            this.mFakeSelection.getCenter().y = (mImageHeight / 2);
            this.mFakeSelection.setWidth(mImageWidth * 0.9F);
            this.mFakeSelection.setHeight(mImageHeight * 0.9F);
            // Records the selection's index before mSelection is cleared, so disableCrop can bring
            // it back.
            updateSelectedIndex();
            this.mSelection = null;
            updateView();
        }
    }

    /**
     * The aspect ratio is captured from the crop box at the moment of enabling and stays fixed
     * until enabled again.
     */
    public void enableCropKeepAspect(boolean enable) {
        this.mCropKeepAspect = enable;
        if (enable) {
            this.mCropAspectXoverY = (this.mFakeSelection.getWidth() / this.mFakeSelection.getHeight());
        }
    }

    public boolean cropKeepAspect() {
        return this.mCropKeepAspect;
    }

    /**
     * indexOf returns -1 for the crop box or a removed target, the same as no selection.
     */
    private void updateSelectedIndex() {
        synchronized (this.mWobbleTargets) {
            if (this.mSelection != null)
                this.mSelectedIndex = this.mWobbleTargets.indexOf(this.mSelection);
            else
                this.mSelectedIndex = -1;
        }
    }

    /**
     * Restores the selection saved by enableCrop and drops the saved crop area, so a later
     * cancelCrop no longer reverts.
     */
    public void disableCrop() {
        this.mCrop = false;
        updateSelectedTarget();
        this.mPreviousCrop = null;
    }

    /**
     * Rebuilds mSelection from mSelectedIndex; the index must be -1 or within the list.
     */
    private void updateSelectedTarget() {
        synchronized (mWobbleTargets) {
            if (this.mSelectedIndex >= 0)
                this.mSelection = this.mWobbleTargets.get(this.mSelectedIndex);
            else
                this.mSelection = null;
        }
    }

    public void showTargets() {
        this.mShowTargets = true;
    }

    public void hideTargets() {
        this.mShowTargets = false;
    }

    /**
     * Turns the crop box into normalized fractions, clamps each edge to the image and refits the
     * view; a box of 900x720 centered on a 1000x800 image gives 0.05 to 0.95 on both axes.
     */
    public void doCrop() {
        mCropArea.left = ((this.mFakeSelection.getCenter().x - this.mFakeSelection.getWidth() / 2.0F) / this.mImageWidth);
        mCropArea.top = ((this.mFakeSelection.getCenter().y - this.mFakeSelection.getHeight() / 2.0F) / this.mImageHeight);
        mCropArea.right = (mCropArea.left + this.mFakeSelection.getWidth() / this.mImageWidth);
        mCropArea.bottom = (mCropArea.top + this.mFakeSelection.getHeight() / this.mImageHeight);

        mCropArea.left = Math.max(0.0F, mCropArea.left);
        mCropArea.right = Math.min(1.0F, mCropArea.right);
        mCropArea.top = Math.max(0.0F, mCropArea.top);
        mCropArea.bottom = Math.min(1.0F, mCropArea.bottom);
        updateView();
    }


    /**
     * Saves crop areas, selection index, zoom and pan under the keys the constructor reads.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(BUNDLE_CROP_AREA, mCropArea);
        outState.putParcelable(BUNDLE_PREVIOUS_CROP_AREA, mPreviousCrop);
        // In crop mode mSelection may be the crop box, so the index recorded by enableCrop is
        // saved instead.
        if (!this.mCrop)
            updateSelectedIndex();
        outState.putInt(BUNDLE_SELECTED_INDEX, this.mSelectedIndex);
        outState.putFloat(BUNDLE_ZOOM, this.mZoom);
        outState.putInt(BUNDLE_X, mX);
        outState.putInt(BUNDLE_Y, mY);
    }

    /**
     * Restores the area saved by enableCrop(true). A crop begun before the surface saved none and
     * kept the current area, which then stays.
     */
    public void cancelCrop() {
        if (mPreviousCrop != null)
            mCropArea = mPreviousCrop;
        updateView();
    }

    /**
     * Resyncs mSelection from mSelectedIndex before returning it.
     */
    public WobbleTarget getSelectedTarget() {
        updateSelectedTarget();
        return this.mSelection;
    }

    /**
     * Removes the selected target under the list lock, then records -1 as the selected index.
     */
    public void onDeleteTarget() {
        synchronized (mWobbleTargets) {
            mWobbleTargets.remove(mSelection);
            mSelection = null;
        }
        updateSelectedIndex();
    }

    /**
     * Turns random wobble off, hands the targets and image size to the spring model, and clears
     * every pointer flag so the first preview touch arrives as a down.
     */
    public void startPreview() {
        mRandomWobble = false;
        mPreview = true;
        mSpringModel.setWobbleAreaFromContainer(mWobbleTargets, null, mImageWidth, mImageHeight, mImageHeight);
        for (int n = 0; n < 10; n++) {
            mTouchInfo[n] = false;
        }
    }

    /**
     * Clears pointer flags so a finger still down is not treated as a move once editing resumes.
     */
    public void stopPreview() {
        mPreview = false;
        for (int n = 0; n < 10; n++) {
            mTouchInfo[n] = false;
        }
    }

    /**
     * Places the target so its top-left corner sits at the crop's top-left corner, in image
     * pixels.
     */
    public void moveToTopLeft(WobbleTarget target) {
        target.getCenter().x = (mCropArea.left * mImageWidth + target.getWidth() / 2);
        target.getCenter().y = (mCropArea.top * mImageHeight + target.getHeight() / 2);
    }

    public void moveToTopLeftOrFreeSpace(WobbleTarget target) {
        // At least one slot each way, even for a target larger than the crop.
        int wpack = Math.max(1, (int) (Math.floor(mCropArea.width() * mImageWidth / target.getWidth())));
        int hpack = Math.max(1, (int) (Math.floor(mCropArea.height() * mImageHeight / target.getHeight())));
        // Slots are numbered by list size, row by row, wrapping after wpack·hpack; a 1000x800 crop
        // with 200x200 targets gives 5x4 slots, and size 7 puts the center at column 2, row 1,
        // i.e. left + 500 and top + 300.
        int i = mWobbleTargets.size();
        i %= wpack * hpack;
        Log.d(TAG, "i=" + i + " (" + wpack + "," + hpack + ") => " + i % wpack + "," + i / wpack);
        target.getCenter().x = (i % wpack * target.getWidth() + mCropArea.left * mImageWidth + target.getWidth() / 2);
        target.getCenter().y = (i / wpack * target.getHeight() + mCropArea.top * mImageHeight + target.getHeight() / 2);
        Log.d(TAG, "Centere: " + target.getCenter().x + "," + target.getCenter().y);
        // The placed target is selected, as the add command expects.
        mSelection = target;
        updateSelectedIndex();
    }

    public RectF getCropArea() {
        return mCropArea;
    }

    /**
     * Same conversion as doCrop but without clamping or applying it, so edges can fall outside 0
     * to 1.
     */
    public RectF getTemporaryCropArea() {
        RectF r = new RectF();
        r.left = ((this.mFakeSelection.getCenter().x - this.mFakeSelection.getWidth() / 2.0F) / this.mImageWidth);
        r.top = ((this.mFakeSelection.getCenter().y - this.mFakeSelection.getHeight() / 2.0F) / this.mImageHeight);
        r.right = (r.left + this.mFakeSelection.getWidth() / this.mImageWidth);
        r.bottom = (r.top + this.mFakeSelection.getHeight() / this.mImageHeight);
        return r;
    }

    /**
     * Recomputes the fitted size as updateView does, then refuses when zoom is already at least
     * 2.1 or the next step would pass 5000 pixels; returns true when nothing changed.
     */
    synchronized public boolean zoomIn() {
        boolean maximumZoom = false;
        float cropWidth = mImageWidth * mCropArea.width();
        float cropHeight = mImageHeight * mCropArea.height();
        float aspect = cropWidth / cropHeight;
        this.mScaledImageWidth = (aspect * this.mViewportHeight);
        this.mScaledImageHeight = (this.mViewportWidth / aspect);
        if (this.mScaledImageHeight <= this.mViewportHeight) {
            this.mScaledImageWidth = this.mViewportWidth;
        } else {
            this.mScaledImageHeight = this.mViewportHeight;
        }
        // Steps run 1 → 1.3 → 1.69 → 2.197, so without the size limit three zoom-ins reach the
        // maximum.
        if ((mZoom >= 2.1f) || (mScaledImageWidth * mZoom * 1.3f > 5000) || (mScaledImageHeight * mZoom * 1.3f > 5000)) {
            maximumZoom = true;
        } else {
            mZoom *= 1.3f;
            Log.d(TAG, "ZOOM is: " + mZoom);
            updateView();
        }
        return maximumZoom;
    }

    /**
     * Divides by the same 1.3 step with a floor of 1; updateView then clamps the pan to the
     * smaller limits, and the result is always false.
     */
    synchronized public boolean zoomOut() {
        mZoom /= 1.3f;
        if (mZoom < 1) mZoom = 1;
        updateView();
        return false;
    }

}
