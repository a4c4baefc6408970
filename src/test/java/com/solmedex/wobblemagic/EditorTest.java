/*
 * Robolectric tests that drive WobbleActivity the way a user would: menus go through
 * onOptionsItemSelected, touches are dispatched to the WobbleView at screen coordinates, and
 * dialogs are answered through their buttons. open starts the activity and then fires the surface
 * callbacks by hand at 1080x1920, which the picture-to-screen arithmetic in touch depends on.
 * writeSlot writes a slot file in the layout the editor reads back, and waitFor polls for work
 * that finishes off the main thread, such as saves.
 */
package com.solmedex.wobblemagic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.solmedex.wobblemagic.wobble.WobbleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The editor's jobs, from WobbleActivity's start as MainActivity opens it. The 480x320 pictures
 * are fitted into a 1080x1920 surface: scale 2.25, picture top at y 600, centre at (540, 960).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Runs every task queued on the main looper, so posted dialogs, toasts and clicks finish
	 * before an assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 100 times, 20 ms apart, for about two seconds in all, idling the main looper
	 * each time so that results posted back from background work arrive; fails if the condition is
	 * still false.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	Intent editor() {
		return new Intent(ctx, WobbleActivity.class);
	}

	/** Starts the editor, then brings its surface up as Android does when the window shows. */
	WobbleActivity open(Intent intent) {
		return surface(Robolectric.buildActivity(WobbleActivity.class, intent).setup().get());
	}

	/**
	 * Calls surfaceCreated on each callback registered with the view's holder, then reports a
	 * 1080x1920 size, the screen that every touch conversion here assumes.
	 */
	static WobbleActivity surface(WobbleActivity a) {
		ShadowSurfaceView.FakeSurfaceHolder holder =
				((ShadowSurfaceView) Shadow.extract(view(a))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
		holder.emitSurfaceChanged(1, 1080, 1920);
		idle();
		return a;
	}

	static WobbleView view(WobbleActivity a) {
		// Relies on the WobbleView being the first child of the editor's layout.
		return (WobbleView) a.mLayout.getChildAt(0);
	}

	static void menu(WobbleActivity a, int id) {
		// Uses the item from the activity's own inflated menu; findItem gives null for an id that
		// is not in it.
		a.onOptionsItemSelected(a.menu.findItem(id));
		idle();
	}

	static void touchScreen(WobbleActivity a, int action, float x, float y) {
		view(a).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
		idle();
	}

	/** A touch at picture pixels, unzoomed. */
	static void touch(WobbleActivity a, int action, float x, float y) {
		// Picture point (240, 160) lands at screen (540, 960), the surface centre; this holds only
		// at zoom 1 with no pan.
		touchScreen(a, action, x * 2.25f, 600 + y * 2.25f);
	}

	/**
	 * A drag with no movement, as in the settings test, acts as a tap that selects the target
	 * under it.
	 */
	static void drag(WobbleActivity a, float x, float y, float toX, float toY) {
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		touch(a, MotionEvent.ACTION_MOVE, toX, toY);
		touch(a, MotionEvent.ACTION_UP, toX, toY);
	}

	/**
	 * Works only on dialogs whose custom view is an EditText, such as the name prompt; it fills in
	 * the text, then presses the positive button.
	 */
	static AlertDialog answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	static void pickSlot(int slot) {
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid);
		grid.getChildAt(slot).findViewById(R.id.image).performClick();
		idle();
	}

	/** Largest distance of a mesh point from where it was. */
	static float moved(WobbleActivity a, float[] rest) {
		// Brings the vertex array up to date from the spring model first; the result is the
		// largest per-coordinate difference, not a Euclidean distance.
		a.getSpringModel().updateVertexArray();
		float[] v = a.getSpringModel().m_RealVertices;
		float m = 0;
		for (int i = 0; i < v.length; i++)
			m = Math.max(m, Math.abs(v[i] - rest[i]));
		return m;
	}

	/** A 480x320 wobble file with the given targets (x, y, size) and crop. */
	static File writeSlot(int slot, RectF crop, float... targets) throws Exception {
		File f = FileSystemSlots.wallpaperFile(RuntimeEnvironment.getApplication(), slot);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		// Layout: the target count, then for each target x, y, width and height as floats and two
		// ints, then the crop as left, right, top, bottom, then the picture as PNG.
		out.writeInt(targets.length / 3);
		for (int i = 0; i < targets.length; i += 3) {
			out.writeFloat(targets[i]);
			out.writeFloat(targets[i + 1]);
			out.writeFloat(targets[i + 2]);
			// Width and height both take the size, so targets are square.
			out.writeFloat(targets[i + 2]);
			// 90 is the sensitivity the settings test reads back.
			out.writeInt(90);
			out.writeInt(75);
		}
		out.writeFloat(crop.left);
		out.writeFloat(crop.right);
		out.writeFloat(crop.top);
		out.writeFloat(crop.bottom);
		Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	@Test
	public void startsFromSlotFileElseStock() throws Exception {
		writeSlot(2, new RectF(0.1f, 0.2f, 0.9f, 0.8f), 100, 100, 50, 300, 200, 60);
		WobbleActivity a = open(editor().putExtra("slotid", 2));
		assertEquals(2, a.getWobbleTargets().size());
		assertEquals(300, a.getWobbleTargets().get(1).getCenter().x, 0);
		assertEquals(new RectF(0.1f, 0.2f, 0.9f, 0.8f), view(a).getCropArea());
		assertEquals(2, FileSystemSlots.getRecentSlot(ctx));
		assertEquals(WobbleActivity.STATE_NO_TARGET_SELECTED, a.mState);

		// Slot 5 has no file here, so the stock wobble loads: one target centred on the 480-wide
		// picture, and the recent slot stays 2.
		WobbleActivity stock = open(editor().putExtra("slotid", 5));
		assertEquals(1, stock.getWobbleTargets().size());
		assertEquals(240, stock.getWobbleTargets().get(0).getCenter().x, 0);
		assertEquals(480, stock.getBackgroundBitmap().getWidth());
		assertEquals(2, FileSystemSlots.getRecentSlot(ctx));
	}

	@Test
	public void startsWithNewPicture() throws Exception {
		File png = new File(ctx.getCacheDir(), "pic.png");
		Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		WobbleActivity a = open(editor().putExtra("bk:uri", Uri.fromFile(png)));
		assertEquals(600, a.getBackgroundBitmap().getWidth());
		// A new picture starts with no targets at all, unlike a slot, which starts with none
		// selected.
		assertEquals(WobbleActivity.STATE_NO_TARGET, a.mState);

		File capture = new File(ctx.getFilesDir(), "capture.jpg");
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(capture));
		WobbleActivity b = open(editor().putExtra("bk:capture", capture.getAbsolutePath()));
		assertEquals(200, b.getBackgroundBitmap().getHeight());
	}

	@Test
	public void opensWobbleFileFromUri() throws Exception {
		File f = writeSlot(1, new RectF(0, 0, 1, 1), 100, 100, 50);
		File beach = new File(ctx.getCacheDir(), "beach.wblm");
		assertTrue(f.renameTo(beach));
		WobbleActivity a = open(editor().setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(beach)));
		assertEquals(1, a.getWobbleTargets().size());
		// The title is the file name without its .wblm extension.
		assertEquals("beach", a.mTitle);

		// No surface is brought up here; the load error dialog appears during setup, and the
		// activity finishes only once it is dismissed.
		WobbleActivity bad = Robolectric.buildActivity(WobbleActivity.class, editor()
				.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(ctx.getCacheDir(), "none.wblm"))))
				.setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.msg_cannotload_fromuri), shadowOf(d).getMessage());
		assertFalse(bad.isFinishing());
		d.dismiss();
		idle();
		assertTrue(bad.isFinishing());
	}

	@Test
	public void addsSelectsDragsResizesAndDeletesTargets() {
		WobbleActivity a = open(editor().putExtra("slotid", 5));
		List<WobbleTarget> targets = a.getWobbleTargets();
		menu(a, R.id.menu_add_target);
		WobbleTarget added = targets.get(1);
		assertEquals(120, added.getWidth(), 0);
		assertEquals(80, added.getHeight(), 0);
		// Placed in free space: inside the picture, clear of the stock target (180..300, 100..220).
		assertTrue(added.getCenter().x - 60 >= 300 || added.getCenter().y + 40 <= 100);
		assertTrue(added.getCenter().x + 60 <= 480 && added.getCenter().y - 40 >= 0);
		assertEquals(WobbleActivity.STATE_TARGET_SELECTED, a.mState);
		assertSame(added, view(a).getSelectedTarget());

		WobbleTarget stock = targets.get(0);
		// The stock target spans 180..300 by 100..220; a press at its centre selects it, and the
		// move shifts it by (10, 10).
		drag(a, 240, 160, 250, 170);
		assertSame(stock, view(a).getSelectedTarget());
		assertEquals(250, stock.getCenter().x, 0.01);
		assertEquals(170, stock.getCenter().y, 0.01);

		drag(a, 190, 110, 180, 100); // its top-left corner
		// After the move it spans 190..310 by 110..230; pulling the top-left corner to (180, 100)
		// keeps the right edge at 310, giving width 130 and centre x (180 + 310) / 2 = 245.
		assertEquals(130, stock.getWidth(), 0.01);
		assertEquals(245, stock.getCenter().x, 0.01);

		// Delete removes the selected target, the stock one from the drags above.
		menu(a, R.id.menu_delete);
		assertEquals(1, targets.size());
		assertSame(added, targets.get(0));
		assertEquals(WobbleActivity.STATE_NO_TARGET_SELECTED, a.mState);
	}

	static WobbleTarget tap(WobbleActivity a, float x, float y) {
		touchScreen(a, MotionEvent.ACTION_DOWN, x, y);
		touchScreen(a, MotionEvent.ACTION_UP, x, y);
		return view(a).getSelectedTarget();
	}

	@Test
	public void zoomsAndPans() throws Exception {
		writeSlot(2, new RectF(0, 0, 1, 1), 400, 160, 40);
		WobbleActivity a = open(editor().putExtra("slotid", 2));
		WobbleTarget t = a.getWobbleTargets().get(0);
		// Target (400, 160) with size 40 spans x 380..420; screen x 1008 is picture 1008 / 2.25 =
		// 448, outside it.
		assertNull(tap(a, 1008, 960)); // picture x 448
		a.findViewById(R.id.menu_zoomin).performClick();
		// Zooming about the centre, picture x 400 lands at 540 + (400 - 240) * 2.25 * 1.3 = 1008.
		assertSame(t, tap(a, 1008, 960)); // picture x 400 at zoom 1.3

		touchScreen(a, MotionEvent.ACTION_DOWN, 300, 700); // nothing there: pans
		touchScreen(a, MotionEvent.ACTION_MOVE, 150, 700);
		touchScreen(a, MotionEvent.ACTION_UP, 150, 700);
		// The pan shifted the picture 150 screen px left, so the target now sits at 1008 - 150 =
		// 858.
		assertNull(tap(a, 1008, 960));
		assertSame(t, tap(a, 858, 960));

		a.findViewById(R.id.menu_zoomout).performClick();
		assertNull(tap(a, 1008, 960));
		// 900 = 540 + 160 * 2.25, which is picture x 400 with no zoom and no pan offset, so
		// zooming out drops the pan.
		assertSame(t, tap(a, 900, 960));
	}

	@Test
	public void settingsDialogSetsTargetFactors() throws Exception {
		writeSlot(2, new RectF(0, 0, 1, 1), 100, 100, 50, 300, 200, 60);
		WobbleActivity a = open(editor().putExtra("slotid", 2));
		List<WobbleTarget> targets = a.getWobbleTargets();
		// A drag without movement at (300, 200) selects the second target, so the dialog edits
		// only that one.
		drag(a, 300, 200, 300, 200);
		menu(a, R.id.menu_settings);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar sens = (SeekBar) d.findViewById(R.id.settings_sensivity);
		assertEquals(90, sens.getProgress());
		sens.setProgress(40);
		((SeekBar) d.findViewById(R.id.settings_slowing)).setProgress(20);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(40, targets.get(1).getSensitivity());
		assertEquals(20, targets.get(1).getSlowingFactor());
		assertEquals(90, targets.get(0).getSensitivity());

		menu(a, R.id.menu_settings);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(40, ((SeekBar) d.findViewById(R.id.settings_sensivity)).getProgress());
		((CheckBox) d.findViewById(R.id.settings_apply_to_all)).setChecked(true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(40, targets.get(0).getSensitivity());
		assertEquals(20, targets.get(0).getSlowingFactor());
	}

	@Test
	public void cropsKeepsAspectCancelsAndExports() throws Exception {
		WobbleActivity a = open(editor().putExtra("slotid", 5));
		WobbleView v = view(a);
		menu(a, R.id.menu_crop);
		assertEquals(WobbleActivity.STATE_CROP, a.mState);
		// The frame covers 90% of the picture: 24..456 x 16..304. Its bottom-right corner is pulled in.
		drag(a, 456, 304, 408, 272);
		a.findViewById(R.id.menu_ok).performClick();
		idle();
		RectF crop = v.getCropArea();
		// Right is 408 / 480 = 0.85 and bottom is 272 / 320 = 0.85; the untouched left edge stays
		// at 24 / 480 = 0.05.
		assertEquals(0.05f, crop.left, 1e-4);
		assertEquals(0.85f, crop.right, 1e-4);
		assertEquals(0.85f, crop.bottom, 1e-4);
		assertEquals(WobbleActivity.STATE_NO_TARGET_SELECTED, a.mState);

		menu(a, R.id.menu_crop);
		menu(a, R.id.menu_keep_aspect);
		assertTrue(v.cropKeepAspect());
		drag(a, 456, 304, 456, 256); // 48 px up: the width follows, 72 px
		RectF frame = v.getTemporaryCropArea();
		// The new frame starts again at 90%, 432x288; taking 48 px off the height leaves 240, and
		// the width follows at 3:2 to 360.
		assertEquals(360f / 480, frame.width(), 1e-4);
		assertEquals(240f / 320, frame.height(), 1e-4);

		menu(a, R.id.menu_save_cropimage);
		answer("my crop");
		// The crop export is inserted through the content resolver, with the typed name as its
		// display name.
		assertEquals("my crop", shadowOf(ctx.getContentResolver()).getInsertStatements().get(0)
				.getContentValues().getAsString("_display_name"));

		a.findViewById(R.id.menu_cancel).performClick();
		idle();
		// Cancel drops the aspect-locked frame and keeps the crop committed earlier.
		assertEquals(0.85f, v.getCropArea().right, 1e-4);
		assertEquals(WobbleActivity.STATE_NO_TARGET_SELECTED, a.mState);
	}

	@Test
	public void cropBeforeSurfaceThenNarrowerThanNewTarget() {
		// The crop menu is chosen before the surface exists, and the surface comes up afterwards;
		// cancelling must leave the full-picture crop.
		WobbleActivity a = Robolectric.buildActivity(WobbleActivity.class, editor().putExtra("slotid", 5))
				.setup().get();
		menu(a, R.id.menu_crop);
		surface(a);
		a.findViewById(R.id.menu_cancel).performClick();
		idle();
		assertEquals(new RectF(0, 0, 1, 1), view(a).getCropArea());

		menu(a, R.id.menu_crop);
		drag(a, 456, 304, 100, 304); // the frame is 76 px wide, a new target 120
		a.findViewById(R.id.menu_ok).performClick();
		idle();
		menu(a, R.id.menu_add_target);
		// The new 120-wide target is placed with its left edge on the crop's left edge, 24, so its
		// centre is at 84 even though it overruns the 76-px frame.
		assertEquals(24 + 60, a.getWobbleTargets().get(1).getCenter().x, 0.01);
	}

	@Test
	public void shakeSensorOnlyWhileShown() {
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<WobbleActivity> c =
				Robolectric.buildActivity(WobbleActivity.class, editor().putExtra("slotid", 5)).setup();
		assertTrue(shadowOf(sm).hasListener(c.get()));
		c.pause();
		assertFalse(shadowOf(sm).hasListener(c.get()));
		c.resume();
		assertTrue(shadowOf(sm).hasListener(c.get()));
	}

	@Test
	public void previewWobblesOnTouchShakeAndAutoplay() throws Exception {
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		WobbleActivity a = open(editor().putExtra("slotid", 5));
		WobbleView v = view(a);
		a.getSpringModel().updateVertexArray();
		float[] rest = a.getSpringModel().m_RealVertices.clone();
		menu(a, R.id.menu_preview);
		assertEquals(WobbleActivity.STATE_PREVIEW, a.mState);

		touch(a, MotionEvent.ACTION_DOWN, 240, 160);
		touch(a, MotionEvent.ACTION_MOVE, 260, 175);
		// The 20 px move in x shows as a largest coordinate change of 20, matching the drag's
		// offset in picture pixels.
		assertEquals(20, moved(a, rest), 0.5);
		touch(a, MotionEvent.ACTION_UP, 260, 175);
		// 2000 frames let the springs come back to rest within 0.01.
		for (int i = 0; i < 2000; i++)
			v.requestRender();
		assertEquals(0, moved(a, rest), 0.01);

		for (float x : new float[] { 0, 15 }) {
			// Two readings 150 ms apart on both the looper clock and the real clock, with x going
			// from 0 to 15, count as a shake.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			Thread.sleep(150);
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { x, 0, 9.8f }).setTimestamp(1).build());
		}
		v.requestRender();
		assertTrue(moved(a, rest) > 1);
		for (int i = 0; i < 2000; i++)
			v.requestRender();

		menu(a, R.id.menu_autoplay);
		assertTrue(v.isRandomMode());
		float most = 0;
		for (int i = 0; i < 200; i++) {
			v.requestRender();
			most = Math.max(most, moved(a, rest));
		}
		// Autoplay moves the mesh by itself within 200 frames, with no touch or sensor input.
		assertTrue(most > 1);

		menu(a, R.id.menu_edit);
		assertEquals(WobbleActivity.STATE_NO_TARGET_SELECTED, a.mState);
		assertEquals(0, moved(a, rest), 0);
	}

	@Test
	public void savesIntoSlotWithOverwriteConfirmAndOnBack() throws Exception {
		final WobbleActivity a = open(editor().putExtra("slotid", 5));
		menu(a, R.id.menu_add_target);
		menu(a, R.id.menu_save);
		pickSlot(4);
		answer("beach");
		// Saving runs off the main thread, so this waits for the named file in slot 4 and for the
		// dirty flag to clear.
		waitFor(() -> new File(FileSystemSlots.slotPath(ctx, 4), "beach.wblm").exists() && !a.mDirty);
		assertTrue(FileSystemSlots.miniatureFile(ctx, 4).length() > 0);
		assertEquals(2, open(editor().putExtra("slotid", 4)).getWobbleTargets().size());

		menu(a, R.id.menu_delete);
		menu(a, R.id.menu_save);
		pickSlot(4);
		// Slot 4 is taken now, so picking it asks to overwrite before the name prompt.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.msg_queryoverwrite), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("beach", ((EditText) shadowOf(answer("beach")).getView()).getText().toString());
		waitFor(() -> !a.mDirty);
		assertEquals(1, open(editor().putExtra("slotid", 4)).getWobbleTargets().size());

		final WobbleActivity b = open(editor().putExtra("slotid", 4));
		menu(b, R.id.menu_add_target);
		b.onBackPressed();
		// Back on a changed wobble saves it into its slot and finishes once the save is done.
		waitFor(b::isFinishing);
		assertEquals(2, open(editor().putExtra("slotid", 4)).getWobbleTargets().size());

		// A slot file that cannot be written: back keeps the editor and its changes.
		assertTrue(FileSystemSlots.wallpaperFile(ctx, 6).mkdir());
		final WobbleActivity c = open(editor().putExtra("slotid", 6));
		menu(c, R.id.menu_add_target);
		c.onBackPressed();
		waitFor(() -> ctx.getString(R.string.msg_save_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(c.isFinishing());
		assertTrue(c.mDirty);
	}

	@Test
	public void setsWallpaperAfterSavingIntoSlot() throws Exception {
		WobbleActivity a = open(editor().putExtra("slotid", 5));
		menu(a, R.id.menu_add_target);
		menu(a, R.id.menu_set_wallpaper);
		pickSlot(7);
		answer("sunset");
		// The picker request arrives from background work, so it is polled for.
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent wp = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", wp.getAction());
		assertEquals(new ComponentName(ctx, LiveWallpaperWobbleService.class),
				wp.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
		// Slot 7 becomes the one the live wallpaper loads.
		assertEquals(7, FileSystemSlots.getCurrentSlot(ctx));
		assertFalse(FileSystemSlots.isSlotEmpty(ctx, 7));
	}

	@Test
	public void sharesThroughScratchSlot() throws Exception {
		writeSlot(4, new RectF(0, 0, 1, 1), 100, 100, 50);
		WobbleActivity a = open(editor().putExtra("slotid", 4));
		menu(a, R.id.menu_add_target);
		menu(a, R.id.menu_share);
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
		Intent send = shadowOf(a).getNextStartedActivityForResult().intent
				.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("wallpaper.wblm", shared.getName());
		// Slot 99 serves as scratch space: the shared file has the same length as that slot's
		// wobble file.
		assertEquals(FileSystemSlots.wallpaperFile(ctx, 99).length(), shared.length());
		// Back still saves the change into the wobble's own slot.
		a.onBackPressed();
		waitFor(a::isFinishing);
		assertEquals(2, open(editor().putExtra("slotid", 4)).getWobbleTargets().size());
	}

	@Test
	public void survivesRotation() throws Exception {
		writeSlot(2, new RectF(0.1f, 0.2f, 0.9f, 0.8f), 100, 100, 50, 300, 200, 60);
		WobbleActivity a = open(editor().putExtra("slotid", 2));
		drag(a, 300, 200, 310, 200);
		float x = a.getWobbleTargets().get(1).getCenter().x;
		Bundle state = new Bundle();
		a.onSaveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(state);
		// A 480x320 ARGB picture alone is 480 * 320 * 4 = 614,400 bytes, far over this bound.
		assertTrue(parcel.dataSize() < 100000); // the picture stays out of the binder's way
		WobbleActivity b = Robolectric.buildActivity(WobbleActivity.class, editor().putExtra("slotid", 2))
				.setup(state).get();
		assertEquals(2, b.getWobbleTargets().size());
		assertEquals(x, b.getWobbleTargets().get(1).getCenter().x, 0);
		assertEquals(new RectF(0.1f, 0.2f, 0.9f, 0.8f), view(b).getCropArea());
		assertEquals(WobbleActivity.STATE_TARGET_SELECTED, b.mState);
		assertEquals(480, b.getBackgroundBitmap().getWidth());
	}
}
