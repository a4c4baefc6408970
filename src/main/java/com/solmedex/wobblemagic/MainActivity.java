/*
 * Runs the home menu: its buttons open the most recent slot, pick an image from the gallery or the
 * camera, open or share a saved slot, and open the settings, and each image path ends in
 * WobbleActivity with an extra saying where the image lives. Gallery and camera picks come back
 * through onActivityResult keyed by the request codes below. Ad calls follow the activity
 * lifecycle, and an incoming view or edit intent is passed straight on to WobbleActivity.
 * setWallpaper stores the chosen slot in FileSystemSlots and then opens the system live wallpaper
 * screen.
 */
package com.solmedex.wobblemagic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.solmedex.wobblemagic.osdialogs.SlotSelectionDialog;
import com.startapp.android.publish.StartAppAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends Activity implements
		SlotSelectionDialog.OnFileSelectedListener {
	private final static String TAG = "MainActivity";
	/**
	 * Request codes for startActivityForResult; onActivityResult handles the first two, and a
	 * sharing result matches no case in its switch.
	 */
	private final static int MENU_FROM_FILE = 100;
	private final static int MENU_FROM_CAMERA = 200;
	private final static int SHARING_INTENT = 300;
	/**
	 * Absolute path of the capture file, set in createImageFile and passed on once the camera
	 * returns.
	 */
	private String mCurrentPhotoPath;

	private SharingHelper mSharingHelper = null;
	/**
	 * The ad object is built with this activity and is told about onResume and onPause below.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		StartAppAd.showSplash(this, savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		String action = getIntent().getAction();
		// A view or edit launch starts WobbleActivity with the same action and data, yet onCreate
		// still completes here, so the menu stays beneath the editor in the back stack.
		if (Intent.ACTION_VIEW.equals(action)
				|| Intent.ACTION_EDIT.equals(action)) {
			// caught intent to view stuff (probably an image file)
			Intent i = new Intent(this, WobbleActivity.class);
			i.setAction(action);
			i.setData(getIntent().getData()); // forward Intent.data
			startActivity(i);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_screen_alt);

		createClickListeners();
		AppRater.app_launched(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		startAppAd.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// isFinishing is true only when super.onBackPressed has finished this activity, so the
		// interstitial appears only when the menu is being left.
		if (isFinishing()) {
			AppBrain.getAds().maybeShowInterstitial(this);
		}

	}
	
	private void createClickListeners(){
		ImageView button = (ImageView) findViewById(R.id.button5);
		button.setOnClickListener(new View.OnClickListener() {  
		    public void onClick(View v) {  
		    	// The current ad is shown first and an offerwall ad is then loaded for the next
		    	// click.
		    	startAppAd.showAd();
				startAppAd.loadAd(StartAppAd.AdMode.OFFERWALL);
		    }  
		});   
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent;
		switch (requestCode) {
		case MENU_FROM_FILE: {
			if (resultCode == Activity.RESULT_OK) {
				Uri imageUri = data.getData();
				Log.d(TAG, "Loading: " + imageUri.toString());
				intent = new Intent(getApplicationContext(),
						WobbleActivity.class);
				intent.putExtra(WobbleActivity.INTENT_URI, imageUri);
				startActivity(intent);
			}
		}
			break;
		case MENU_FROM_CAMERA: {
			// The write grant given in onButton2 is revoked whatever the result, so the camera
			// apps lose access even after a cancel.
			revokeUriPermission(CaptureProvider.CAPTURE_URI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (resultCode == Activity.RESULT_OK) {
				intent = new Intent(getApplicationContext(),
						WobbleActivity.class);
				intent.putExtra(WobbleActivity.INTENT_CAPTURE,
						mCurrentPhotoPath);
				startActivity(intent);
			}
		}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private File createImageFile() throws IOException {
		// Any earlier capture is deleted and an empty private file created in its place, so the
		// camera writes into a fresh file and mCurrentPhotoPath points at it.
		new File(getFilesDir(), WobbleActivity.CAPTURE_FILE_NAME).delete();
		FileOutputStream fos = openFileOutput(WobbleActivity.CAPTURE_FILE_NAME,
				Activity.MODE_PRIVATE);
		fos.close();
		File image = new File(getFilesDir(), WobbleActivity.CAPTURE_FILE_NAME);
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	public void onButton1(View view) {
		Intent intent = new Intent(getApplicationContext(), WobbleActivity.class);
		int cur = FileSystemSlots.getRecentSlot(this);
		// -1 from getRecentSlot means no recent slot is stored, which gets a toast instead of the
		// editor.
		if (cur != -1) {
			intent.putExtra(WobbleActivity.INTENT_SLOT, cur);
			startActivity(intent);
		} else {
			Toast.makeText(this, getString(R.string.msg_lastwobblenotfound), Toast.LENGTH_LONG)
					.show();
		}
	}

	public void onButton2(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.home_btn_new_image).setItems(
				R.array.menu_new_image, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 of menu_new_image opens the content picker; any other item starts
						// the camera.
						if (which == 0) {
							Intent intent = new Intent(
									Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startActivityForResult(intent, MENU_FROM_FILE);
						} else {
							try {
								createImageFile();
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// The file stays private: the camera writes it through the URI.
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										CaptureProvider.CAPTURE_URI);
								// Every activity able to take the capture intent gets write access
								// to the provider URI, since the user may pick any of them;
								// onActivityResult revokes it.
								for (ResolveInfo camera : getPackageManager().queryIntentActivities(
										intent, PackageManager.MATCH_DEFAULT_ONLY))
									grantUriPermission(camera.activityInfo.packageName,
											CaptureProvider.CAPTURE_URI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								startActivityForResult(intent,
										MENU_FROM_CAMERA);
							} catch (IOException e) {
								Log.e(MainActivity.class.getName(),
										"failed to create temp file for capture",
										e);
							}
						}
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void onButton3(View view) {
		// From Honeycomb on, execute runs tasks one at a time, so the thread pool is named to keep
		// this task from queuing behind others.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			new LoadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new LoadImageTask().execute(); //prior to HONEYCOMB
		}
	}

	public void onButton4(View view) {
		Intent intent = new Intent(this, SettingsActivity.class);
		this.startActivity(intent);
	}

	public void onButton5(View view) {
	}

	public void onButton6(View view) {
		// In share mode, picking a slot calls shareSlot instead of onFileSelected.
		SlotSelectionDialog dlg = new SlotSelectionDialog(this,
				SlotSelectionDialog.Mode.Share,
				new SlotSelectionDialog.OnFileSelectedListener() {
					public void onFileSelected(final int slotid, String name) {
						shareSlot(slotid);
					}
				});
		dlg.show();
	}

	void shareSlot(final int slot) {
		String name = FileSystemSlots.getSlotname(this, slot);
		// getSlotname falls back to wallpaper when nothing is stored, so the prompt appears only
		// for a stored name that is empty.
		if (name == null || name.length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_sharing);

			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_URI);
			builder.setView(input);

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							mSharingHelper = new SharingHelper(
									MainActivity.this);
							// The typed text is used as the shared name in place of the stored
							// one.
							Intent shareintent = mSharingHelper.share(input.getText().toString(), slot);
							startActivityForResult(Intent.createChooser(shareintent, "Share via"),
									SHARING_INTENT);
						}
					});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			builder.show();
		} else {
			mSharingHelper = new SharingHelper(this);
			Intent shareintent = mSharingHelper.share(name, slot);
			startActivityForResult(
					Intent.createChooser(shareintent, "Share via"),
					SHARING_INTENT);
		}
	}

	@Override
	public void onFileSelected(int slotid, String title) {
		File f = FileSystemSlots.wallpaperFile(this, slotid);
		if (f == null)
			return;
		Intent intent = new Intent(getApplicationContext(),
				WobbleActivity.class);
		intent.putExtra(WobbleActivity.INTENT_SLOT, slotid);
		startActivity(intent);
	}

	@SuppressLint("InlinedApi")
	public void setWallpaper(int slot) {
		// The slot is stored before any wallpaper screen opens, so it is already saved when the
		// service is chosen.
		FileSystemSlots.setCurrentSlot(this, slot);
		// Above API 15 the preview for this app's wallpaper service is opened directly by
		// component name; older versions only have the general chooser, offered through a dialog.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			Intent intent = new Intent();
			intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			final String p = LiveWallpaperWobbleService.class.getPackage()
					.getName();
			final String c = LiveWallpaperWobbleService.class
					.getCanonicalName();
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
					new ComponentName(p, c));
			Toast.makeText(getApplicationContext(),
					"The Wallpaper will be updated automatically",
					Toast.LENGTH_SHORT).show();
			startActivity(intent);
		} else {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.alert_setwp_title);
			dlg.setMessage(R.string.alert_setwp_msg);
			dlg.setPositiveButton(R.string.alert_setwp_start,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
							startActivity(intent);
						}
					});
			final AlertDialog d = dlg.create();
			d.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.alert_setwp_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							d.dismiss();
						}
					});
			d.show();
		}
	}

	/**
	 * The background thread only hands the slot dialog to the UI thread, where it must be built,
	 * and waits until it is shown.
	 */
	class LoadImageTask extends AsyncTask<Object, Void, String> {
		
		protected String doInBackground(Object... params) {
			// background
			LoadFile();
			return "";
		}

		/**
		 * Being synchronized, the method holds the task's monitor from the start, so the UI
		 * thread's synchronized block cannot reach notify until wait releases it, and the notify
		 * cannot be missed. An interrupt ends the wait early and the task finishes.
		 */
		public synchronized void LoadFile() {
			runOnUiThread(new Runnable() {
				public void run() {
					SlotSelectionDialog dlg = new SlotSelectionDialog(
							MainActivity.this, MainActivity.this, SlotSelectionDialog.Mode.Open,
							MainActivity.this);
					dlg.show();
					// The grid is up: the task's wait ends.
					synchronized (LoadImageTask.this) {
						LoadImageTask.this.notify();
					}
				}
			});
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	};
}
