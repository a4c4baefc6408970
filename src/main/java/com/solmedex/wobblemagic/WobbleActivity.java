/*
 * Hosts the wobble editor. It loads a wobble from a file URI, a numbered slot or the stock raw
 * resource, and lets the user place and tune targets, crop the background, and preview the spring
 * animation driven by the accelerometer. It can then save, share or set the wobble as live
 * wallpaper. The editing mode lives in mState; setState runs onExitState for the old mode, then
 * onEnterState, then rebuilds the menu from the toolbar array of the new mode. The document is
 * mWobbleTargets, the crop rect owned by mWobbleView and mBackgroundBitmap, and saveToFile,
 * readWobbleFile, getBitmapStream and the bundle methods all walk these in one field order. mDirty
 * decides whether leaving saves first, saves run in AsyncTasks behind a progress dialog, and a
 * one-thread scheduler hides the action bar again after a timeout.
 */
package com.solmedex.wobblemagic;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solmedex.wobblemagic.engine.CSpringModelJNIInterface;
import com.solmedex.wobblemagic.gles.WobbleRenderer;
import com.solmedex.wobblemagic.osdialogs.SlotSelectionDialog;
import com.solmedex.wobblemagic.wobble.WobbleTarget;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WobbleActivity extends SherlockActivity implements
		SensorEventListener {

	/**
	 * Bundle key for the marshalled target and crop bytes that saveToBundle writes and
	 * loadFromBundle reads.
	 */
	private static final String BUNDLE_DATA = "data";
	/**
	 * Serves both as the bundle key for the cached picture's path and as the cache file's base
	 * name, so the picture is kept in bitmap.png under the cache directory.
	 */
	private static final String BUNDLE_BMP = "bitmap";

	/**
	 * Holds the settings dialog while it is open; the OK listener finds the seek bars and check
	 * box through this field, and both buttons set it back to null.
	 */
	private AlertDialog mAlertDialog;

	private WobbleView mWobbleView;
	/**
	 * Native spring simulation; leaving preview resets it and onSensorChanged feeds it shake
	 * power.
	 */
	private CSpringModelJNIInterface mSpringModel;
	RelativeLayout mLayout;
	RelativeLayout.LayoutParams mWobbleViewParams;
	/**
	 * Set by editing actions, and cleared after loading and after a successful save. onBackPressed
	 * saves before leaving only when it is true, and the wallpaper action routes through the slot
	 * dialog when it is true.
	 */
	boolean mDirty = false;

	/**
	 * Each toolbar array lists the menu ids shown in one state; updateMenuVisibility hides every
	 * other item. With no targets, preview, delete and settings are absent.
	 */
	final int toolbarNoTarget[] = { R.id.menu_add_target, R.id.menu_crop,
			R.id.menu_new_image, R.id.menu_save, R.id.menu_set_wallpaper,
			R.id.menu_share };
	/**
	 * Targets exist but none is selected: preview is offered, delete and settings are not.
	 */
	final int toolbarNoSelect[] = { R.id.menu_preview, R.id.menu_add_target,
			R.id.menu_crop, R.id.menu_save, R.id.menu_set_wallpaper,
			R.id.menu_share };
	/**
	 * A selected target adds delete and settings to the no-selection set.
	 */
	final int toolbarSelected[] = { R.id.menu_preview, R.id.menu_add_target,
			R.id.menu_delete, R.id.menu_crop, R.id.menu_save,
			R.id.menu_set_wallpaper, R.id.menu_share, R.id.menu_settings };
	/**
	 * In preview, menu_edit is the way back to editing, and autoplay toggles random motion.
	 */
	final int toolbarPreview[] = { R.id.menu_autoplay, R.id.menu_edit,
			R.id.menu_crop, R.id.menu_set_wallpaper, R.id.menu_share,  };

	/**
	 * Crop mode shows only the export and keep-aspect items; the crop bar buttons handle OK and
	 * cancel.
	 */
	final int toolbarCrop[] = { R.id.menu_save_cropimage, R.id.menu_keep_aspect };	
	
	/**
	 * Values held in mState; 3 is not used. STATE_RECORD is entered only through startRecord,
	 * which bypasses the enter and exit hooks.
	 */
	public static final int STATE_NO_TARGET = 0;
	public static final int STATE_TARGET_SELECTED = 1;
	public static final int STATE_NO_TARGET_SELECTED = 2;
	public static final int STATE_PREVIEW = 4;
	public static final int STATE_CROP = 5;
	public static final int STATE_RECORD = 6;
	private static final String BUNDLE_STATE = "bk:state";
	/**
	 * Start value of mState, so the first setState's exit hook matches no case and runs no exit
	 * work.
	 */
	public static final int STATE_NONE = -1;
	private static final String TAG = "WobbleActivity";
	/**
	 * Handed to the render thread through getWobbleTargets; the add-target path locks on this
	 * list. The add path and both readers keep it at no more than WobbleRenderer.MAX_TARGETS
	 * entries.
	 */
	private ArrayList<WobbleTarget> mWobbleTargets;

	public int mState;
	protected SharingHelper mSharingHelper;

	public static final int REQUEST_SET_WALLPAPER = 9;

	/**
	 * Intent extra keys, read by hasBitmapURI, hasBitmapCapture and getBitmapPath.
	 */
	public static final String INTENT_URI = "bk:uri";
	public static final String INTENT_CAPTURE = "bk:capture";

	/**
	 * Extra carrying the slot number that onCreate loads on a fresh start.
	 */
	public static final String INTENT_SLOT = "slotid";

	/**
	 * Private app file that getBitmapStream opens when no slot is loaded.
	 */
	public static final String CAPTURE_FILE_NAME = "capture.jpg";

	/**
	 * Full background picture: written as PNG after the header in slot files, and kept in a cache
	 * file for instance state.
	 */
	private Bitmap mBackgroundBitmap;

	int mPreviousSlot; // The slot which was active before we set our new
	// wallpaper

	private int mCurrentSlot = -1;

	/**
	 * Request code for the share chooser; onActivityResult acts only on REQUEST_SET_WALLPAPER.
	 */
	protected static final int SHARING_INTENT = 101;

	private ImageButton mButtonZoomLess;

	private ImageButton mButtonZoomPlus;

	private Button mButtonCropOk;
	private Button mButtonCropAspect;

	private LinearLayout mCropBarLayout;
	private RelativeLayout.LayoutParams mCropBarLayoutParams;

	private LinearLayout.LayoutParams mButtonCropOkParams;

	private LinearLayout.LayoutParams mButtonCropAspectParams;
	private Button mButtonCropCancel;
	private LinearLayout.LayoutParams mButtonCropCancelParams;

	private RelativeLayout.LayoutParams mButtonZoomOutParams;
	private RelativeLayout.LayoutParams mButtonZoomInParams;

	/**
	 * When true, the action bar and zoom buttons hide again HideBarTimeout seconds after being
	 * shown, and a touch shows them again. initHideBarTask creates the scheduler only when this is
	 * true.
	 */
	private boolean mHideBar = true;

	/**
	 * Stores the state number that onCreate reads back, then the document through saveToBundle,
	 * then the view's own state. onCreate gives the same bundle to the WobbleView constructor and
	 * to loadFromBundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(BUNDLE_STATE, mState);
		saveToBundle(outState);
		mWobbleView.onSaveInstanceState(outState);
	}

	/**
	 * Builds the view tree, then fills the document from one source. On a fresh start the source
	 * is a file URI, else the slot named by INTENT_SLOT, else the stock wobble; on a restart it is
	 * the saved bundle. mDirty is cleared before the first setState so that loading does not count
	 * as an edit.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Let the action bar overlay the wobble view
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
      
		super.onCreate(savedInstanceState);
		// The native library this interface needs is loaded by the static block, which runs when
		// the class is initialised, before any instance exists.
		mSpringModel = new CSpringModelJNIInterface();
		// mState starts at STATE_NONE so that setState below has no previous mode to exit.
		mState = STATE_NONE;
		int startState = STATE_NO_TARGET;
		Log.d(TAG, "Start state[1] " + startState);
		// get state if present
		if (savedInstanceState != null)
			startState = savedInstanceState.getInt(BUNDLE_STATE);

		mWobbleTargets = new ArrayList<WobbleTarget>();
		// The view must exist before buildViews(true), which adds it to the new layout and sets
		// that layout as content.
		mWobbleView = new WobbleView(this, savedInstanceState);

		buildViews(true);

		if (savedInstanceState == null) {
			// get slot to load
			mCurrentSlot = -1;
			// Becomes true once a wobble source has been handled; it gates the stock fallback and
			// the final toast-and-finish.
			boolean ok = false;

			Uri uri = getIntent().getData();
			if (uri != null) {
				Log.e(TAG, "Open from URI: " + uri);
				try {
					loadFromUri(uri);
					mDirty = false;

					// Set title
					String scheme = uri.getScheme();
					// Only file URIs yield a title: the last path segment with ".wblm" removed, so
					// ".../beach.wblm" gives "beach". Content URIs leave mTitle null, so the slot
					// dialog offers no default name.
					if (ContentResolver.SCHEME_FILE.equals(scheme)) {
						mTitle = uri.getLastPathSegment();
						// Hide also the extension
						mTitle = mTitle.replace(".wblm", "");
					}
				} catch (IOException e) {
				
					// On a failed read, the message is shown and the activity finishes when it is
					// dismissed. The return skips the state, action bar and sensor setup, so
					// mSensorManager and mAccelerometerSensor stay null, which onPause and
					// onResume check.
					AlertDialog dlg = new AlertDialog.Builder(this).create();
					dlg.setMessage(getString(R.string.msg_cannotload_fromuri));
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
	
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
						
					});
					dlg.show();
					return;

				}
			} else {
				Bundle bundle = getIntent().getExtras();
				// Without INTENT_SLOT, mCurrentSlot stays -1.
				if (bundle.containsKey(INTENT_SLOT)) {
					mCurrentSlot = bundle.getInt(INTENT_SLOT);

				}

				// Normal Load at start

				try {
					// With mCurrentSlot still -1, nothing is read here but ok is still set, so the
					// stock wobble is loaded only when reading a slot file throws.
					if (mCurrentSlot != -1) {
						// Load from file
						File f = FileSystemSlots.wallpaperFile(this, mCurrentSlot);
						Log.i(TAG, "Loading from: " + mCurrentSlot	+ f.getAbsolutePath());
						loadFromFile(f);
					
						// The slot is marked recent only after its file was read without error.
						FileSystemSlots.setRecentSlot(this, mCurrentSlot);
					}
					
					ok = true;
				} catch (IOException e) {
				}

				if (!ok) {
					try {
						// Load from Stock
						Log.i(TAG, "Load from stock");
						loadFromStock();
						ok = true;
					} catch (IOException e) {
					}
				}

				if (!ok) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.msg_lastwobblenotfound),
							Toast.LENGTH_LONG).show();
					finish();
				}

			}

			// On a fresh start the state comes from the loaded targets; a restart keeps the state
			// saved under BUNDLE_STATE.
			if (mWobbleTargets.isEmpty())
				startState = STATE_NO_TARGET;
			else
				startState = STATE_NO_TARGET_SELECTED;
		} else // from bundle
		{
			// loadFromBundle fills the targets, crop rect and picture, then picks a normal state;
			// setState below then moves to the saved state.
			loadFromBundle(savedInstanceState);
		}

		Log.d(TAG, "Start state[3] " + startState);
		mDirty = false;
		// Runs the enter hook for the start state; for example, a restored preview starts the
		// preview and hides the bar.
		setState(startState);
		// The switch has only a default branch, so this block runs for every start state. It
		// creates the hide scheduler before showActionBar uses it, styles the action bar, shows it
		// (which schedules the first hide) and looks up the accelerometer.
		switch (mState) {
		default: {
				initHideBarTask();

					ActionBar ab = getSupportActionBar();
					ab.setBackgroundDrawable(new ColorDrawable(Color
						.parseColor("#33808080")));
					ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
						| ActionBar.DISPLAY_SHOW_HOME);

					ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

					ab.setIcon(R.drawable.ic_launcher);
					ab.setLogo(R.drawable.ic_launcher);

					ab.setDisplayHomeAsUpEnabled(true);
					ab.setHomeButtonEnabled(true);
	
				showActionBar();
				mSensorManager = (SensorManager) this
					.getSystemService(SENSOR_SERVICE);
				mAccelerometerSensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

				// onResume, which follows, registers the shake listener.

			}
		}
	}

	/**
	 * Builds a fresh RelativeLayout holding the full-screen wobble view, two zoom buttons on the
	 * right edge and the crop bar along the bottom, which stays hidden until switchToCropState
	 * shows it. With createInstance false, the wobble view is first detached from the old layout,
	 * since a view can have only one parent, and the new layout is neither filled nor set as
	 * content.
	 */
	public void buildViews(boolean createInstance) {
		if (!createInstance) {
			mLayout.removeView(mWobbleView);	
		}
		mLayout = new RelativeLayout(this);

		mWobbleViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mWobbleViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mWobbleViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mWobbleViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mWobbleViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		mButtonZoomPlus = new ImageButton(this);
		// The zoom buttons take the menu ids, and the zoom-out button's BELOW rule needs the
		// zoom-in button's id to place it.
		mButtonZoomPlus.setId(R.id.menu_zoomin);
		mButtonZoomPlus.setImageResource(R.drawable.zoomin);
		mButtonZoomPlus.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		mButtonZoomPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				doZoomIn();
			}
		});

		mButtonZoomInParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mButtonZoomInParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mButtonZoomInParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		mButtonZoomLess = new ImageButton(this);
		mButtonZoomLess.setId(R.id.menu_zoomout);
		mButtonZoomLess.setImageResource(R.drawable.zoomout);
		mButtonZoomLess.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		mButtonZoomLess.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doZoomOut();

			}
		});

		mButtonZoomOutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Zoom-in is centred vertically on the right edge and zoom-out sits directly under it.
		mButtonZoomOutParams.addRule(RelativeLayout.BELOW, R.id.menu_zoomin);
		mButtonZoomOutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		mCropBarLayout = new LinearLayout(this);
		mCropBarLayout.setOrientation(LinearLayout.HORIZONTAL);
		mCropBarLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mCropBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mCropBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mCropBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		mButtonCropAspect = new Button(this);
		mButtonCropAspect.setText(R.string.menu_keep_aspect);
		mButtonCropAspect.setId(R.id.menu_ok);
		mButtonCropAspect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doKeepAspect();

			}
		});

		mButtonCropAspectParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each crop-bar button gets weight 1, so the three buttons share the bar's spare width
		// equally.
		mButtonCropAspectParams.weight = 1;

		mButtonCropOk = new Button(this);
		mButtonCropOk.setText(android.R.string.ok);
		mButtonCropOk.setId(R.id.menu_ok);
		mButtonCropOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doCrop();

			}
		});

		mButtonCropOkParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mButtonCropOkParams.weight = 1;

		mButtonCropCancel = new Button(this);
		mButtonCropCancel.setText(android.R.string.cancel);
		mButtonCropCancel.setId(R.id.menu_cancel);
		mButtonCropCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doCancelCrop();

			}
		});

		mButtonCropCancelParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mButtonCropCancelParams.weight = 1;
		mCropBarLayout.addView(mButtonCropOk, mButtonCropOkParams);

		mCropBarLayout.addView(mButtonCropAspect, mButtonCropAspectParams);

		mCropBarLayout.addView(mButtonCropCancel,
				mButtonCropCancelParams);

		// The bar starts hidden; switchToCropState shows it, and doCrop and doCancelCrop hide it.
		mCropBarLayout.setVisibility(View.GONE);

		if (createInstance) {
			mLayout.addView(mWobbleView, mWobbleViewParams);
			mLayout.addView(mButtonZoomPlus, mButtonZoomInParams);
			mLayout.addView(mButtonZoomLess, mButtonZoomOutParams);
			mLayout.addView(mCropBarLayout, mCropBarLayoutParams);
			
			setContentView(mLayout);
		}
	}

	/**
	 * On prepare options menu.
	 * 
	 * @param menu
	 *            the menu
	 * @return true, if successful
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Chooses the toolbar array for mState. STATE_RECORD and STATE_NONE match no case and
		// leave the items as they were. Preparing the menu in the selected-target or crop state
		// also sets mDirty, so merely being in those states makes onBackPressed save.
		switch (mState) {
		case STATE_NO_TARGET:
			updateMenuVisibility(menu, toolbarNoTarget);

			break;
		case STATE_TARGET_SELECTED:
			mDirty = true;

			updateMenuVisibility(menu, toolbarSelected);
			break;
		case STATE_NO_TARGET_SELECTED:
			updateMenuVisibility(menu, toolbarNoSelect);
			break;
		case STATE_PREVIEW: {
			// The autoplay icon is reset to the endless icon each time the menu is prepared in
			// preview.
			menu.findItem(R.id.menu_autoplay).setIcon(R.drawable.ic_action_endless);
			
			updateMenuVisibility(menu, toolbarPreview);
			break;
		}
		case STATE_CROP:
			mDirty = true;

			updateMenuVisibility(menu, toolbarCrop);
			
			menu.findItem(R.id.menu_keep_aspect).setChecked(mWobbleView.cropKeepAspect());

			break;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Hides every item, then shows the listed ids. An id with no item in this menu gives null from
	 * findItem and is skipped.
	 */
	void updateMenuVisibility(Menu menu, int[] toolbar) {

		for (int i = 0; i < menu.size(); i++)
			menu.getItem(i).setVisible(false);

		for (int i = 0; i < toolbar.length; i++) {
			MenuItem itm = menu.findItem(toolbar[i]);
			if (itm != null)
				itm.setVisible(true);

		}

	}

	/**
	 * Change action bar icons.
	 */
	public void changeActionBarIcons() {
		// menu is null until onCreateOptionsMenu has run, so state changes made during onCreate
		// only set mState; the menu is prepared from it later.
		if (menu != null)

			onPrepareOptionsMenu(menu);

	}

	@Override
	protected void onPause() {

		super.onPause();

		// The view pauses before the listener is removed; both restart in onResume.
		mWobbleView.onPause();
		// The shake sensor runs only while the editor shows; onResume starts it again.
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
	}

	@Override
	protected void onResume() {

		super.onResume();
		mWobbleView.onResume();
		// Registration is skipped when there is no accelerometer or onCreate returned early.
		// SENSOR_DELAY_GAME delivers events more often than the 100 ms throttle in onSensorChanged
		// accepts.
		if (mAccelerometerSensor != null)
			mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_GAME);

	}

	/**
	 * Kept from onCreateOptionsMenu so that changeActionBarIcons can rerun onPrepareOptionsMenu
	 * directly.
	 */
	Menu menu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)

	{

		this.menu = menu;

		getSupportMenuInflater().inflate(R.menu.activity_wobble, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Both checks read the launching intent's extras.
	 */
	public boolean hasBitmapURI() {
		Bundle bundle = getIntent().getExtras();
		return (bundle.containsKey(INTENT_URI));
	}

	public boolean hasBitmapCapture() {
		return (getIntent().getExtras().containsKey(INTENT_CAPTURE));
	}

	/**
	 * True whenever mCurrentSlot is set, including SLOT_RECENT after leaving with a save.
	 */
	public boolean hasLoadedBitmap() {
		return mCurrentSlot != -1;
	}

	/**
	 * Gets the bitmap path.
	 * 
	 * @return the bitmap path
	 */
	public String getBitmapPath() {
	
			// Returns the string form of the Uri extra stored under INTENT_URI.
			Uri b = getIntent().getExtras().getParcelable(INTENT_URI);
		return b.toString();
	}

	/**
	 * Gets the bitmap stream.
	 * 
	 * @return the bitmap stream
	 */
	public InputStream getBitmapStream() {
		// Returns a stream positioned at the PNG picture, or null when the file is missing or
		// unreadable, and leaves the stream open for the caller. For a slot it reads past the
		// header that saveToFile writes: a 4-byte count, 24 bytes per target (four floats and two
		// ints) and 16 bytes of crop. Two targets, for example, skip 4 + 48 + 16 = 68 bytes.
		InputStream in = null;
		try {
			if (hasLoadedBitmap()) {

				FileInputStream fis = new FileInputStream(
						FileSystemSlots.wallpaperFile(this, mCurrentSlot));

				// Wrap it in a data input stream and drop the target count
				DataInputStream dataInputStream = new DataInputStream(fis);
				in = dataInputStream;
				// Drop all wobble targets
				int targets = dataInputStream.readInt();
				// The field order here must match saveToFile and readWobbleFile, or the stream
				// stops at the wrong byte.
				for (int i = 0; i < targets; i++) {
					dataInputStream.readFloat(); // Center X
					dataInputStream.readFloat(); // Center Y
					dataInputStream.readFloat(); // Height
					dataInputStream.readFloat(); // Width
					dataInputStream.readInt(); // Sensitivity
					dataInputStream.readInt(); // Dampen
				}
				// Drop all cropping data
				dataInputStream.readFloat(); // Left
				dataInputStream.readFloat(); // Right
				dataInputStream.readFloat(); // Top
				dataInputStream.readFloat(); // Bottom
			} else {
				// We just created the wobble, so we're dumping from an exported
				// bitmap
				in = openFileInput(CAPTURE_FILE_NAME);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Couldn't find file", e);
			return null;
		} catch (IOException e) {
			// A short or corrupt header closes the partly read file before null is returned.
			Log.e(TAG, "Couldn't read stream", e);
			try {
				in.close();
			} catch (IOException x) {
			}
			return null;
		}
		return in;
	}

	@Override
	public void onBackPressed() {
		// Preview and crop step back to editing instead of leaving; preview has no break, so it
		// turns random mode off and falls into the crop case. Every other state leaves the
		// activity, saving first when mDirty is set.
		switch (mState) {
		case STATE_PREVIEW:
			mWobbleView.SetRandomMode(false);
			
		case STATE_CROP:
			switchToBestNormalState();
			break;

		default:

			// Recording is stopped before the activity either saves or leaves.
			if (mState == STATE_RECORD)
				mWobbleView.stopRecord();
			

			// If nothing changed, leave at once. Otherwise save into the current slot, or slot 99
			// when none is set, and leave only after the save task has written it.
			if (!mDirty) {
				super.onBackPressed();
			} else {

				// A wobble with no slot is given SLOT_RECENT, and the slot is recorded with
				// setRecentSlot before the save starts.
				if (mCurrentSlot == -1)
					mCurrentSlot = FileSystemSlots.SLOT_RECENT;
				FileSystemSlots.setRecentSlot(this, mCurrentSlot);

				// save with progress bar
				AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

					ProgressDialog dlg;

					@Override
					protected void onPreExecute() {

						dlg = new ProgressDialog(WobbleActivity.this);
						dlg.setMessage(getString(R.string.msg_save_in_progress));
						dlg.show();
						super.onPreExecute();

					}

					@Override
					protected Boolean doInBackground(Void... params) {

						boolean saved = saveToFile(
								FileSystemSlots.wallpaperFile(WobbleActivity.this,
										mCurrentSlot), true);
					
						// Save the miniature of the bitmap
							try {
								FileSystemSlots.saveMiniature(WobbleActivity.this, mCurrentSlot,
										mBackgroundBitmap, mWobbleView.getCropArea());
							} catch (IOException e) {
								e.printStackTrace();
							}
						
						return saved;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						// On failure the dialog closes and the activity stays open with mDirty
						// still set. On success mDirty is cleared before the inherited back
						// handling finishes the activity.
						if (!result) {
							saveFailed(dlg);
							return;
						}
						mDirty = false;

						dlg.cancel();
						// WobbleActivity.super calls the inherited back handling rather than this
						// override, so it does not loop back into the save path.
						WobbleActivity.super.onBackPressed();
						super.onPostExecute(result);
					}

				};
				task.execute();

			}
			break;
		}

	}

	/**
	 * The exit hook runs while mState still holds the old state, the enter hook runs after it
	 * holds the new one, and the menu is rebuilt last. Both hooks switch on mState, which at each
	 * call equals their argument. Passing the current state reruns both hooks; the switchTo
	 * methods prevent that.
	 */
	private void setState(int state) {
		onExitState(mState);
		mState = state;
		onEnterState(state);
		changeActionBarIcons();
	}

	/**
	 * Only preview and crop have entry work, since the three normal states share the plain editing
	 * view. Preview hides the bar and zoom buttons without scheduling their return; onTouchOutside
	 * shows them again.
	 */
	private void onEnterState(int state) {
		Log.d(TAG, "onEnterState: " + state);

		switch (mState) {

		case STATE_PREVIEW:
			hideActionBar();

			mWobbleView.startPreview();
			mWobbleView.hideTargets();


			break;
	
		case STATE_CROP:
			mWobbleView.enableCrop();
			mWobbleView.hideTargets();
			break;
		}
	}

	/**
	 * Leaving preview resets the native spring model, so the next preview starts from rest;
	 * leaving either mode shows the targets again.
	 */
	private void onExitState(int state) {
		Log.d(TAG, "onExitState: " + state);
		switch (mState) {
	
		case STATE_PREVIEW:
			mSpringModel.Reset();
			mWobbleView.stopPreview();
			mWobbleView.showTargets();

			break;
	
		case STATE_CROP:
			mWobbleView.disableCrop();
			mWobbleView.showTargets();

			break;
		}
	}

	/**
	 * Always true, so adding a target always creates it directly, and the doAddMode branch is not
	 * taken.
	 */
	boolean isAutoAddMode() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_zoomin:
			doZoomIn();

			break;
		case R.id.menu_zoomout:
			doZoomOut();
			break;
		case R.id.menu_add_target:
			// Counts as an edit even when the target limit is reached and nothing is added.
			mDirty = true;
			// Synchronized with the render thread
			synchronized (mWobbleTargets) {
				// We only support up to 100 targets
				if (mWobbleTargets.size() < WobbleRenderer.MAX_TARGETS) {
					// The new target is a quarter of the picture in each dimension, so a 1024x768
					// background gives 256x192. moveToTopLeftOrFreeSpace then places it, and the
					// state moves to target-selected.
					if (isAutoAddMode())
					{
						// Create a new target and move it into texture space
						// and select it
						WobbleTarget target = new WobbleTarget();
						target.setWidth(mBackgroundBitmap.getWidth() / 4);
						target.setHeight(mBackgroundBitmap.getHeight() / 4);

						mWobbleTargets.add(target);
						mWobbleView.moveToTopLeftOrFreeSpace(target);
						switchToTargetSelectedState();
					} else {
						// Start interactive mode for adding a target
						mWobbleView.doAddMode();
					}
				}
				// This break leaves the synchronized block, which releases the lock, and ends the
				// switch case.
				break;
			}
		case R.id.menu_preview:
			switchToPreviewState();
			break;
		case R.id.menu_edit:

			mDirty = true;
			// Returning from preview counts as an edit and picks the normal state from the current
			// targets and selection.
			switchToBestNormalState();
			break;
		case R.id.menu_settings:
			buildSettingsDialog();
			break;
		case R.id.menu_delete:
			mDirty = true;
			// After the view removes the selected target, the state is recomputed; deleting the
			// last target returns to the no-target state.
			mWobbleView.onDeleteTarget();
			
			switchToBestNormalState();
			break;
		case R.id.menu_crop:
			// The renderer is reset before crop mode begins; switchToCropState shows the crop bar.
			mDirty = true;
			mWobbleView.resetRenderer();
			switchToCropState();
			break;	
		case R.id.menu_keep_aspect:
			doKeepAspect();
			break;	
		
		case R.id.menu_save:
			
			// The slot dialog runs first; the callback records the saved slot as current, so later
			// wallpaper and share actions use it.
			doSelectSlotAndSaveWithProgressBar(new OnSaveCompleted() {

				@Override
				public void onSaveCompleted(int slot) {
					mCurrentSlot = slot;
					Log.i(TAG, "Save: " + slot);
				}
			});
			break;
			
		case R.id.menu_save_cropimage:
			
			saveCropped();
			break;
			
		case R.id.menu_ok:
			doCrop();
			 
			break;
		case R.id.menu_autoplay:
		{
				// The new value comes from the view's current random mode, not from the item's
				// check, and is then written into the check that SetRandomMode reads. While
				// autoplay is on, the item shows the endless-no icon.
				boolean en = !mWobbleView.isRandomMode();
				item.setChecked(en);
				
				if (en)
				item.setIcon(R.drawable.ic_action_endlessno);
				else item.setIcon(R.drawable.ic_action_endless);
				
				Toast t = Toast.makeText(this, 
						getResources().
						getString(en ?  
								R.string.msg_autoplay_enabled
								: R.string.msg_autoplay_disabled ) 
						, 
						Toast.LENGTH_LONG);
				
				t.show();
			
			mWobbleView.SetRandomMode(item.isChecked());
			
			// Returning false reports the item as not consumed.
			retValue=false;
		}
			break;
			case R.id.menu_cancel:
				
				doCancelCrop();
				
				break;
		case R.id.menu_set_wallpaper:
			// The wallpaper is always taken from a saved slot. Unsaved edits, no slot, or the
			// shared SLOT_RECENT slot go through the slot dialog and a save first; a clean,
			// numbered slot is used as it is.
			if (mDirty || mCurrentSlot == -1 || mCurrentSlot == FileSystemSlots.SLOT_RECENT) {
				SlotSelectionDialog sfd = new SlotSelectionDialog(this,
						SlotSelectionDialog.Mode.Save,
						new SlotSelectionDialog.OnFileSelectedListener() {

							@Override
							public void onFileSelected(final int slotid, String title) {
								doSaveWithProgressBar(slotid, title, new OnSaveCompleted() {

									@Override
									public void onSaveCompleted(int slot) {
										FileSystemSlots
												.setRecentSlot(WobbleActivity.this, slotid);
										mCurrentSlot = slotid;
										setWallpaper(mCurrentSlot);

									}
								});
							}
						});
				sfd.show();
			} else {
				setWallpaper(mCurrentSlot);
			}

			break;
		case R.id.menu_share:
			doShare();
			break;
			
		
		default:
			Toast.makeText(getApplicationContext(),
					"Not Implemented: " + item.getTitle(), Toast.LENGTH_SHORT)
					.show();
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	
	
	}

	void doZoomIn() {
		mWobbleView.zoomIn();
	}

	void doZoomOut() {
		mWobbleView.zoomOut();
	}

	/**
	 * Applies the pending crop, resets the renderer, returns to the best normal state and hides
	 * the crop bar. doCancelCrop follows the same order but discards the crop.
	 */
	void doCrop() {
		mWobbleView.doCrop();
		mWobbleView.resetRenderer();
		
		switchToBestNormalState();	
		mCropBarLayout.setVisibility(View.GONE);
	}

	/**
	 * Flips the keep-aspect flag; onPrepareOptionsMenu mirrors it into the menu check.
	 */
	void doKeepAspect() {
		mWobbleView.setCropKeepAspect(!mWobbleView.cropKeepAspect());
	}
	
	void doCancelCrop() {
		mWobbleView.cancelCrop();
		mWobbleView.resetRenderer();
		
		switchToBestNormalState();
		mCropBarLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Default name offered by the slot dialog; set from a file URI in onCreate and from each
	 * titled save.
	 */
	String mTitle = null;

	/**
	 * Lets the user pick a slot, then saves into it with a progress dialog.
	 * 
	 * @param savecallback
	 *            called once the save is done
	 */
	void doSelectSlotAndSaveWithProgressBar(OnSaveCompleted savecallback){
		// The save starts only from the dialog's selection listener, which passes the chosen slot
		// and title on to doSaveWithProgressBar.
		SlotSelectionDialog sfd = new SlotSelectionDialog(this,
				SlotSelectionDialog.Mode.Save,
				new SlotSelectionDialog.OnFileSelectedListener() {

					@Override
					public void onFileSelected(final int slotid, String title) {
						doSaveWithProgressBar(slotid, title, savecallback);
					}
				});
		if (mTitle != null) {
			sfd.setDefaultName(mTitle);
		}
		sfd.show();

		
	}
	
	/**
	 * The progress dialog is shown and removed on the UI thread, while the file, slot name and
	 * miniature are written on a background thread. The callback runs on the UI thread after
	 * mDirty is cleared. A failed miniature is only logged; a failed wobble file leaves mDirty
	 * as it was, says so and skips the callback.
	 */
	void doSaveWithProgressBar(final int slot_id, final String title,
			OnSaveCompleted onSaveCompletedCallback) {

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			ProgressDialog dlg;

			@Override
			protected void onPreExecute() {

				dlg = new ProgressDialog(WobbleActivity.this);
			
				dlg.setMessage(getString(R.string.msg_save_in_progress));
				dlg.show();
				super.onPreExecute();

			}

			@Override
			protected Boolean doInBackground(Void... params) {

				// The wobble file is written first, then the slot name and mTitle, then the
				// miniature. The name is written even when the file save failed.
				boolean saved = saveToFile(FileSystemSlots.wallpaperFile(WobbleActivity.this, slot_id), true);
				if (title != null) {
					FileSystemSlots.setSlotName(WobbleActivity.this, slot_id, title);
					mTitle = title;
				}

				// Save the miniature of the bitmap
				try {
					FileSystemSlots.saveMiniature(WobbleActivity.this, slot_id,
							mBackgroundBitmap, mWobbleView.getCropArea());
				} catch (IOException e) {
					e.printStackTrace();
				}

				return saved;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (!result) {
					saveFailed(dlg);
					return;
				}
				mDirty = false;

				dlg.cancel();
				
				// A null callback is allowed.
				if (onSaveCompletedCallback != null)
					onSaveCompletedCallback.onSaveCompleted(slot_id);

				super.onPostExecute(result);
			}

		};
		task.execute();

	}

	/**
	 * Do share.
	 */
	void doShare() {
		// Sharing first saves the current wobble into slot 99 under the current slot's name, then
		// shares slot 99. That copy does not save the wobble's own slot, so mDirty stays as it was.
		String title = FileSystemSlots.getSlotname(this, mCurrentSlot);
		// Captured before the save because doSaveWithProgressBar clears mDirty on success before
		// it runs the callback.
		final boolean dirty = mDirty;
		// Passing the current slot's name makes it the name of SLOT_RECENT, which doShare(slot)
		// then reads back.
		doSaveWithProgressBar(FileSystemSlots.SLOT_RECENT, title, new OnSaveCompleted() {

			@Override
			public void onSaveCompleted(int slot) {
				mDirty = dirty;
				doShare(slot);
			}
		});
	}

	/**
	 * Do share.
	 */
	private void doShare(final int slot) {

		// With a missing or empty slot name, the user is asked for one first. That text goes only
		// to SharingHelper.share; the slot itself is not renamed.
		String name = FileSystemSlots.getSlotname(this, slot);
		if (name == null || name.length() == 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.title_sharing);

			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_URI);

			builder.setView(input);

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mSharingHelper = new SharingHelper(WobbleActivity.this);
							Intent sharingIntent = mSharingHelper.share(input
									.getText().toString(), slot);
							startActivityForResult(
									Intent.createChooser(sharingIntent, "Share via"),
									SHARING_INTENT);
						}
					});

			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});

			builder.show();
		} else {

			// A named slot is shared at once through the system chooser.
			mSharingHelper = new SharingHelper(this);
			startActivityForResult(Intent.createChooser(mSharingHelper.share(name,
					slot), "Share via"), SHARING_INTENT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the wallpaper request is handled; the share result is ignored.
		if (requestCode == REQUEST_SET_WALLPAPER)
		{
			Log.i(TAG, "Result: " + resultCode);

			// A cancelled picker sets nothing, so the wallpaper's slot goes back to the previous one.
			if (resultCode == RESULT_OK)
				Toast.makeText(getApplicationContext(), getString(R.string.msg_wp_set),
						Toast.LENGTH_SHORT).show();
			else
				FileSystemSlots.setCurrentSlot(this, mPreviousSlot);
		}
	}

	@SuppressLint("NewApi")
	private void setWallpaper(int slot) {
		
		// The slot becomes current before the picker opens, and the old slot is kept in
		// mPreviousSlot so onActivityResult can restore it on cancel.
		mPreviousSlot = FileSystemSlots.getCurrentSlot(this);
		FileSystemSlots.setCurrentSlot(this, slot);
		
		
		// API 16 and later can open the preview for this app's live wallpaper service directly,
		// naming it by the service class's package and canonical name. Older versions show an
		// explanation dialog that opens the general live wallpaper chooser.
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			
			Intent intent = new Intent();
			intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			String p=LiveWallpaperWobbleService.class.getPackage().getName();
			String c=LiveWallpaperWobbleService.class.getCanonicalName();
			
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
					new ComponentName(p,c));
			Toast.makeText(getApplicationContext(),"The Wallpaper will be updated automatically", Toast.LENGTH_SHORT).show();
			startActivityForResult(intent, REQUEST_SET_WALLPAPER);
		} else {
		
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.alert_setwp_title);
			dlg.setMessage(R.string.alert_setwp_msg);
			
			dlg.setPositiveButton(R.string.alert_setwp_start,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
							startActivityForResult(intent, REQUEST_SET_WALLPAPER);
						}
					});
			final AlertDialog d=dlg.create();
			d.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.alert_setwp_cancel) , new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
							d.dismiss();
					
				}
			});	
			d.show();		
			}
		
	}

	/**
	 * A file that cannot be opened gives false with no stream created; otherwise the stream
	 * overload writes the file and closes it.
	 */
	private boolean saveToFile(File file, boolean showToast) {

		DataOutputStream output;
		try {
			output = new DataOutputStream(new FileOutputStream(file));
			return saveToFile(output, showToast);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes the wobble file layout: an int target count, then for each target four floats (center
	 * x, center y, height, width) and two ints (sensitivity, slowing factor), then the crop rect
	 * as left, right, top, bottom, then the background as PNG. readWobbleFile and getBitmapStream
	 * read the same fields in the same order, so a change here has to be made in all three.
	 * Returns whether the whole file was written; the stream is closed either way.
	 */
	private boolean saveToFile(DataOutputStream output, boolean showToast) {
		try {
			// Write all the targets
			output.writeInt(mWobbleTargets.size());
			for (WobbleTarget target : mWobbleTargets) {
				output.writeFloat(target.getCenter().x);
				output.writeFloat(target.getCenter().y);
				output.writeFloat(target.getHeight());
				output.writeFloat(target.getWidth());
				output.writeInt(target.getSensitivity());
				output.writeInt(target.getSlowingFactor());
			}

			// Write the cropping rect
			RectF crop = mWobbleView.getCropArea();
			output.writeFloat(crop.left);
			output.writeFloat(crop.right);
			output.writeFloat(crop.top);
			output.writeFloat(crop.bottom);

			// Write the bitmap
			if (mBackgroundBitmap == null)
				BitmapHelper.loadBackground(this);

			// PNG is lossless, so the quality value 100 does not change the output. compress
			// reports a failed write only in its result.
			if (!mBackgroundBitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
				throw new IOException("Cannot write the picture");


			output.close();
			// The toast appears only on the main thread. The save tasks call this from
			// doInBackground, so their saves show no toast here.
			if (showToast && Looper.myLooper() == Looper.getMainLooper()) {
				Toast.makeText(getApplicationContext(),
						"Wobble file saved succesfully", Toast.LENGTH_LONG)
						.show();
			}
			return true;

		} catch (FileNotFoundException e) {
			Log.e(TAG, "Failed to open slot", e);
		} catch (IOException e) {
			Log.e(TAG, "IO error writing to slot", e);
		}
		try {
			output.close();
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Ends a save task whose wobble file could not be written: the wobble stays dirty.
	 */
	private void saveFailed(ProgressDialog dlg) {
		// Closes the progress dialog and reports the failure; the callers return before clearing
		// mDirty.
		dlg.cancel();
		Toast.makeText(this, R.string.msg_save_failed, Toast.LENGTH_LONG).show();
	}

	/**
	 * Same layout as the wobble file, except that the bitmap is not appended. It goes into a cache
	 * file whose path the bundle holds under BUNDLE_BMP: in the bundle itself, a picture of a few
	 * megabytes would pass the binder's transaction limit.
	 */
	private void saveToBundle(Bundle bundle) {
		Parcel data = Parcel.obtain();

		// Write all the targets
		data.writeInt(mWobbleTargets.size());
		for (WobbleTarget t : mWobbleTargets) {
			data.writeFloat(t.getCenter().x);
			data.writeFloat(t.getCenter().y);
			data.writeFloat(t.getHeight());
			data.writeFloat(t.getWidth());
			data.writeInt(t.getSensitivity());
			data.writeInt(t.getSlowingFactor());
		}

		// Write the bounds
		RectF crop = mWobbleView.getCropArea();
		data.writeFloat(crop.left);
		data.writeFloat(crop.right);
		data.writeFloat(crop.top);
		data.writeFloat(crop.bottom);

		// Put data into bundle
		bundle.putByteArray(BUNDLE_DATA, data.marshall());

		// A null picture leaves BUNDLE_BMP unset, and loadFromBundle then leaves mBackgroundBitmap
		// untouched. A failed write is logged and the path is left out.
		if (mBackgroundBitmap != null) {
			File bmp = new File(getCacheDir(), BUNDLE_BMP + ".png");
			try {
				FileOutputStream out = new FileOutputStream(bmp);
				mBackgroundBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				bundle.putString(BUNDLE_BMP, bmp.getPath());
			} catch (IOException e) {
				Log.e(TAG, "Cannot keep the picture", e);
			}
		}

		// Recycle parcel
		data.recycle();
	}

	/**
	 * Reads the fields back in the order saveToBundle wrote them. The rewind is needed because
	 * unmarshall leaves the data position at the end of the data.
	 */
	private void loadFromBundle(Bundle bundle) {
		Parcel data = Parcel.obtain();
		byte[] asData = bundle.getByteArray(BUNDLE_DATA);
		data.unmarshall(asData, 0, asData.length);
		data.setDataPosition(0);

		mWobbleTargets.clear();

		// Read all targets
		int targetCount = data.readInt();
		for (int i = 0; i < targetCount; i++) {
			WobbleTarget target = new WobbleTarget();
			target.getCenter().x = data.readFloat();
			target.getCenter().y = data.readFloat();
			target.setHeight(data.readFloat());
			target.setWidth(data.readFloat());
			target.setSensitivity(data.readInt());
			target.setSlowingFactor(data.readInt());
			// Targets past the limit are still read, so that the crop fields after them are read
			// from the right place; they are just not added.
			if (mWobbleTargets.size() < WobbleRenderer.MAX_TARGETS)
				mWobbleTargets.add(target);
		}

		// Read crop bounds
		RectF crop = mWobbleView.getCropArea();
		crop.left = data.readFloat();
		crop.right = data.readFloat();
		crop.top = data.readFloat();
		crop.bottom = data.readFloat();

		// Read background bitmap
		String bmp = bundle.getString(BUNDLE_BMP);
		if (bmp != null)
			mBackgroundBitmap = BitmapFactory.decodeFile(bmp);
		
		// The normal state is chosen from the restored targets and the view's selection.
		switchToBestNormalState();

		// Recycle parcel
		data.recycle();
	}

	private void loadFromFile(File file) throws IOException {
		Log.d(TAG, "Load from File(1) : " + file.getAbsolutePath());
		// The stream is closed by the DataInputStream overload, whether reading succeeds or fails.
		DataInputStream input = new DataInputStream(new FileInputStream(file));
		loadFromFile(input);
	}

	private void loadFromUri(Uri uri) throws IOException {
		Log.d(TAG, "Load from URI: " + uri);

			ContentResolver contentResolver = this.getContentResolver();
			DataInputStream input = new DataInputStream(
					contentResolver.openInputStream(uri));
			loadFromFile(input);

	}

	private void loadFromStock() throws IOException {
		// The stock wobble is a raw resource in the same layout as a slot file.
		InputStream is = this.getResources().openRawResource(R.raw.wobble);
		loadFromFile(new DataInputStream(is));
	}

	/**
	 * The stream is closed even when reading fails. An exception skips switchToBestNormalState, so
	 * the state changes only after a full read.
	 */
	private void loadFromFile(DataInputStream input) throws IOException {
		try {
			mBackgroundBitmap = readWobbleFile(this, input, mWobbleTargets, mWobbleView.getCropArea());
		} finally {
			input.close();
		}
		switchToBestNormalState();
	}

	/**
	 * Reads the layout that saveToFile writes: the targets into wobbleTargets, the crop bounds
	 * into crop. Returns the background bitmap. The live wallpaper reads its files here too.
	 */
	static Bitmap readWobbleFile(Context context, DataInputStream input,
			ArrayList<WobbleTarget> wobbleTargets, RectF crop) throws IOException {
		// The list is cleared first, so a read that fails partway leaves only the targets read so
		// far.
		wobbleTargets.clear();

		// Read all targets
		int targetCount = input.readInt();
		for (int i = 0; i < targetCount; i++) {
			WobbleTarget target = new WobbleTarget();
			target.getCenter().x = input.readFloat();
			target.getCenter().y = input.readFloat();
			target.setHeight(input.readFloat());
			target.setWidth(input.readFloat());
			target.setSensitivity(input.readInt());
			target.setSlowingFactor(input.readInt());
			// Extra targets are read but dropped, so the crop fields and the picture are still
			// read from the right place.
			if (wobbleTargets.size() < WobbleRenderer.MAX_TARGETS)
				wobbleTargets.add(target);
		}
		// Read crop bounds
		crop.left = input.readFloat();
		crop.right = input.readFloat();
		crop.top = input.readFloat();
		crop.bottom = input.readFloat();

		// Read background bitmap
		return BitmapHelper.decodeBitmap(context, input, 1);
	}

	/**
	 * Opens only when a target is selected. The seek bars start at that target's values, and OK
	 * applies them either to it alone or, with the check box, to every target. The views are
	 * looked up after show(), because the dialog's content exists only after it is shown.
	 */
	private void buildSettingsDialog() {
		WobbleTarget target = mWobbleView.getSelectedTarget();
		if (target != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setView(getLayoutInflater().inflate(R.layout.settings_dialog,
					null))
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									int sens = ((SeekBar) mAlertDialog
											.findViewById(R.id.settings_sensivity))
											.getProgress();
									int slow = ((SeekBar) mAlertDialog
											.findViewById(R.id.settings_slowing))
											.getProgress();
									boolean applyToAll = ((CheckBox) mAlertDialog
											.findViewById(R.id.settings_apply_to_all))
											.isChecked();

									if (applyToAll) {
										for (WobbleTarget target : mWobbleTargets) {
											target.setSensitivity(sens);
											target.setSlowingFactor(slow);
										}
									} else {
										WobbleTarget target = mWobbleView
												.getSelectedTarget();
										// The selection is read again when OK is pressed, so the
										// values go to whichever target is selected at that
										// moment.
										target.setSensitivity(sens);
										target.setSlowingFactor(slow);
									}

									mAlertDialog = null;
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mAlertDialog = null;
								}
							});

			mAlertDialog = builder.create();
			mAlertDialog.show();

			SeekBar sb = (SeekBar) mAlertDialog
					.findViewById(R.id.settings_sensivity);
			sb.setProgress(target.getSensitivity());

			sb = (SeekBar) mAlertDialog.findViewById(R.id.settings_slowing);
			sb.setProgress(target.getSlowingFactor());

		}
	}

	/**
	 * Each switchTo method changes state only when it differs from mState, which avoids rerunning
	 * the hooks.
	 */
	private void switchToNoTargetState() {
		if (mState != STATE_NO_TARGET) {
			Log.d(WobbleActivity.class.getName(), "Switching to STATE_NO_TARGET");
			setState(STATE_NO_TARGET);
		}
	}

	private void switchToNoTargetSelectedState() {
		if (mState != STATE_NO_TARGET_SELECTED) {
			Log.d(WobbleActivity.class.getName(),
					"Switching to STATE_NO_TARGET_SELECTED");
			setState(STATE_NO_TARGET_SELECTED);
		}
	}

	private void switchToTargetSelectedState() {
		if (mState != STATE_TARGET_SELECTED) {
			Log.d(WobbleActivity.class.getName(), "Switching to STATE_TARGET_SELECTED");
			setState(STATE_TARGET_SELECTED);
		}
	}

	private void switchToCropState() {
	
		if (mState != STATE_CROP) {
			Log.d(WobbleActivity.class.getName(), "Switching to STATE_CROP");
			// The crop bar is shown before the state changes; doCrop and doCancelCrop hide it
			// again.
			mCropBarLayout.setVisibility(View.VISIBLE);	
			setState(STATE_CROP);
		}
	}

	private void switchToPreviewState() {
		if (mState != STATE_PREVIEW) {
			Log.d(WobbleActivity.class.getName(), "Switching to STATE_PREVIEW");

			setState(STATE_PREVIEW);

		}
	}

	/**
	 * No targets gives the no-target state, targets without a selection give the no-selection
	 * state, and a selected target gives the selected state.
	 */
	public void switchToBestNormalState() {
		if (mWobbleTargets.isEmpty())
			switchToNoTargetState();
		else if (mWobbleView.getSelectedTarget() == null)
			switchToNoTargetSelectedState();
		else
			switchToTargetSelectedState();
	}

	/**
	 * Sets mState directly, without exit or enter hooks, then refreshes the menu; onBackPressed
	 * calls stopRecord on the way out.
	 */
	public void startRecord() {
		mState = STATE_RECORD;
		changeActionBarIcons();
	}

	public CSpringModelJNIInterface getSpringModel() {
		return mSpringModel;
	}

	/**
	 * Returns the live list itself, which the add-target path locks while changing it.
	 */
	public ArrayList<WobbleTarget> getWobbleTargets() {
		return mWobbleTargets;
	}

	public Bitmap getBackgroundBitmap() {
		Log.d(TAG, "What is bitmap in cache: " + mBackgroundBitmap);
		return mBackgroundBitmap;
	}

	/**
	 * Replaces the picture that saveToFile, saveToBundle and saveCropped use.
	 */
	public void cacheBackgroundBitmap(Bitmap bitmap) {
		Log.d(TAG, "Storing bitmap in cache: " + bitmap);
		mBackgroundBitmap = bitmap;
	}

	/**
	 * Called on the UI thread by the save tasks with the slot just written.
	 */
	private interface OnSaveCompleted {
		void onSaveCompleted(int slotid);
	};

	/**
	 * Time of the last accepted sample; starting at 0 lets the first event through.
	 */
	private long mLastTime;
	private Sensor mAccelerometerSensor;
	private SensorManager mSensorManager;
	private float lastX = 0;
	private float lastY = 0;
	/**
	 * One array is reused and handed to setShakePower on each accepted sample.
	 */
	private float[] power = new float[2];

		
	/**
	 * Acts only in preview. It takes at most one sample per 100 ms, turns the change since the
	 * last accepted reading into a speed, and passes a quarter of that change as shake power when
	 * the speed exceeds 500; otherwise it passes zero.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Adjust according to the gap of time:
		// faster shake, stronger impact
		// maximum frame for update is 10 times/second
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && mState == STATE_PREVIEW) {
			long currentTime = System.currentTimeMillis();
			long gapOfTime = currentTime - mLastTime;
			if (gapOfTime > 100) {
				mLastTime = currentTime;

				float nowX = event.values[0];
				float nowY = event.values[1];
				float speed = (float) Math.sqrt((nowX - lastX) * (nowX - lastX) + (nowY - lastY) * (nowY - lastY));
				// The distance is divided by the elapsed milliseconds and scaled by 10000. A
				// change of (6, 8) over 120 ms is 10 / 120 * 10000 ≈ 833.
				speed = Math.abs(speed) / gapOfTime * 10000;
				nowX = nowX - lastX;
				nowY = nowY - lastY;
				// Above 8000 the change is scaled down to that cap. A change of (72, 96) over 125
				// ms is 120 / 125 * 10000 = 9600, so both parts are multiplied by 8000 / 9600.
				if (speed > 8000) {
					nowX = (float) (nowX * 8000.0 / speed);
					nowY = (float) (nowY * 8000.0 / speed);
				}
				// It is used to adjust the sensitivity:
				// only a speed above 500 is considered as shaking
				if (speed > 500) {
					// With the 833 example above, the change (6, 8) becomes a power of (1.5, 2).
					nowX *= 0.25;
					nowY *= 0.25;
					power[0] = nowX;
					power[1] = nowY;
					mSpringModel.setShakePower(power);
					lastX = event.values[0];
					lastY = event.values[1];
				} else {
					// Slower movement sends zero power. Both branches move the baseline to this
					// reading, so each speed is measured from the last accepted sample.
					power[0] = 0;
					power[1] = 0;
					mSpringModel.setShakePower(power);
					lastX = event.values[0];
					lastY = event.values[1];
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	ScheduledFuture<?> futureTask = null;

	ScheduledExecutorService scheduler;

	/**
	 * A pending hide is cancelled with interruption and the scheduler thread is stopped before the
	 * activity goes.
	 */
	@Override
	protected void onDestroy() {
		if (futureTask != null)
			futureTask.cancel(true);
		if (scheduler != null)
			scheduler.shutdownNow();
		super.onDestroy();
	}

	HideBarTask hideTask;

	static{
	    // Runs once, when the class is initialised, so the native spring code is present before
	    // onCreate creates the model.
	    System.loadLibrary("springmodel");
	  }
	
	private static final long HideBarTimeout = 10; // seconds
	

	/**
	 * Must run before showActionBar, which schedules on scheduler; with hiding off, no scheduler
	 * is created and showActionBar does not use it.
	 */
	void initHideBarTask() {
		if (mHideBar) {
			scheduler = Executors.newScheduledThreadPool(1);

			hideTask 
			=
			new HideBarTask(
					getSupportActionBar());
		}
	}

	/**
	 * Cancels any pending hide without interrupting it, shows the bar and zoom buttons, and
	 * schedules a new hide. Each call therefore restarts the full HideBarTimeout wait.
	 */
	void showActionBar() {
		if (futureTask != null)
			futureTask.cancel(false);

		getSupportActionBar().show();
		mButtonZoomPlus.setVisibility(View.VISIBLE);
		mButtonZoomLess.setVisibility(View.VISIBLE);

		if (mHideBar) {
			// Schedule hiding the bar again
			futureTask = scheduler.schedule(
					hideTask, HideBarTimeout,
					TimeUnit.SECONDS);
		}

	}

	void hideActionBar() {
		getSupportActionBar().hide();
		mButtonZoomPlus.setVisibility(View.GONE);
		mButtonZoomLess.setVisibility(View.GONE);
	}

	/**
	 * Shows the bar again and restarts the hide timer, but only when hiding is enabled.
	 */
	public void onTouchOutside() {	
		if (mHideBar) {

					showActionBar();
		}
		
	}

	 /**
	  * run is called on the scheduler thread and posts the hide to the UI thread, where views must
	  * be changed. The hide happens only if the editor is still in preview when the post runs.
	  */
	 class HideBarTask 
	implements Runnable
		{

		public HideBarTask(
				ActionBar supportActionBar) {
	
		}

		@Override
		public void run() {
	
		
			WobbleActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mHideBar && mState==STATE_PREVIEW){
					hideActionBar();
					}
				}

			});
		}
	};
		
	
	/**
	 * Exports the cropped region to the media store, using the user's text as the image title.
	 */
	void saveCropped(){
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(getString(R.string.title_exportcropped));
		alert.setMessage(getString(R.string.msg_query_exportcropped));
		
		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			
			// The crop rect holds fractions of the picture size; in crop mode the area still being
			// edited is used. For a 1000x800 picture with left 0.1, top 0.25, right 0.6 and bottom
			// 0.75, the copy starts at (100, 200) and is 500x400.
			RectF crop = mWobbleView.getCropArea();
			if (mState==STATE_CROP	)	
				crop = mWobbleView.getTemporaryCropArea();

			Bitmap newbmp=Bitmap.createBitmap(mBackgroundBitmap,
			(int) (crop.left*mBackgroundBitmap.getWidth()),
			(int) (crop.top*mBackgroundBitmap.getHeight()),
			(int) (crop.width()*mBackgroundBitmap.getWidth()),
			(int) (crop.height()*mBackgroundBitmap.getHeight())
			);
			
         String description = input.getText().toString();
			
			MediaStore.Images.Media.insertImage(getContentResolver(), newbmp, description, "Cropped from WobbleMagic");

		}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();
		
	}
	
	
	}
