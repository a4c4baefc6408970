/*
 * Robolectric tests that drive the home screen (MainActivity) the way a user would. They find its
 * buttons by their label text, click them, and then check the started intent, the dialog, the
 * toast or the slot files that result. Saved slots are written to storage beforehand with slot(n).
 * Every click or tap is followed by idle(), so work posted to the main looper has run before the
 * asserts. The slot grid is opened from a background task, so openGrid polls for it instead of
 * reading the latest dialog straight away.
 */
package com.solmedex.wobblemagic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmedex.wobblemagic.osdialogs.SlotSelectionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	/**
	 * The application context; slot files are written and read through it so they can be compared
	 * with what the activity does.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	static void idle() {
		// Runs every task queued on the main looper, so dialogs, toasts and started intents exist
		// before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** First view of the class under root, with the text if one is given. */
	static <T extends View> T find(View root, Class<T> cls, String text) {
		// Depth-first and pre-order: the root is tested before its children. The cast to TextView
		// means a text may only be given together with a TextView class; any other class with a
		// text throws ClassCastException.
		if (cls.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
			return cls.cast(root);
		// Only groups are descended into; a leaf that does not match ends its branch.
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				// The first match in child order wins, so with two views carrying the same label
				// the earlier one in the tree is returned.
				T v = find(((ViewGroup) root).getChildAt(i), cls, text);
				if (v != null)
					return v;
			}
		// Gives null when nothing matches; click() then fails with a NullPointerException rather
		// than an assertion.
		return null;
	}

	static void click(Activity a, int text) {
		// The view is looked up by the localized string of the resource id, so a label change in
		// the strings file breaks every click on it.
		find(a.getWindow().getDecorView(), TextView.class, a.getString(text)).performClick();
		idle();
	}

	static MainActivity start() {
		// setup() takes the activity through create, start and resume to visible before it is
		// returned.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** A saved wobble with one target and its miniature. */
	void slot(int n) throws Exception {
		// The slot file is written first and its 6x6 PNG miniature second, so the grid sees the
		// slot as filled.
		EditorTest.writeSlot(n, new RectF(0, 0, 1, 1), 240, 160, 100);
		try (FileOutputStream o = new FileOutputStream(FileSystemSlots.miniatureFile(ctx, n))) {
			Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	static void assertStarts(Intent i, Class<?> cls) {
		// Fails with a NullPointerException if the intent names no component, for example for an
		// action-only intent.
		assertEquals(cls.getName(), i.getComponent().getClassName());
	}

	/** The cell of a slot in the grid. */
	static View cell(Dialog grid, int n) {
		// GridView children are only the cells on screen, so index n equals slot n only while the
		// grid's first visible position is 0.
		return ((GridView) grid.findViewById(R.id.grid)).getChildAt(n);
	}

	static void tap(View cell, int id) {
		cell.findViewById(id).performClick();
		idle();
	}

	/** Button 3 shows the grid from a background task; waits for it, bounded. */
	static SlotSelectionDialog openGrid(MainActivity a) throws InterruptedException {
		click(a, R.string.home_btn_open);
		// Stops as soon as the grid is the latest dialog, otherwise after 200 rounds of 20 ms,
		// about 4 s. After a timeout the cast below gets whatever dialog is latest.
		for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof SlotSelectionDialog); i++) {
			Thread.sleep(20);
			idle();
		}
		// One more idle, so work posted while the grid was shown has run before callers read its
		// cells.
		idle();
		return (SlotSelectionDialog) ShadowDialog.getLatestDialog();
	}

	static void pressPositive() {
		// Acts on the most recent AlertDialog, so callers must have just opened the confirmation
		// or name dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void continueOpensRecentSlotOrToasts() {
		MainActivity a = start();
		click(a, R.string.home_btn_continue);
		// With no recent slot set, Continue only shows a toast and starts nothing.
		assertEquals(a.getString(R.string.msg_lastwobblenotfound), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		// Once slot 4 is the recent one, the same button starts WobbleActivity with that slot id.
		FileSystemSlots.setRecentSlot(ctx, 4);
		click(a, R.string.home_btn_continue);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertStarts(i, WobbleActivity.class);
		assertEquals(4, i.getIntExtra("slotid", -1));
	}

	@Test
	public void newImageFromGalleryOrCamera() throws Exception {
		MainActivity a = start();
		Uri picked = Uri.parse("content://media/external/images/1");
		// Item 0 of the new-image list is the gallery and item 1 is the camera; each pass answers
		// the request with RESULT_OK and the same picked URI.
		for (int which = 0; which < 2; which++) {
			click(a, R.string.home_btn_new_image);
			ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
			items.performItemClick(items.getChildAt(which), which, which);
			idle();
			Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
			// Delivers the result to the activity's onActivityResult, which is what starts the
			// editor.
			shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
			Intent editor = shadowOf(a).getNextStartedActivity();
			assertStarts(editor, WobbleActivity.class);
			if (which == 0) {
				assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
				assertEquals("image/*", asked.getType());
				// Only the gallery path hands the picked URI on, as "bk:uri".
				assertEquals(picked, editor.getParcelableExtra("bk:uri"));
			} else {
				assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
				// The camera writes the private capture file through the URI it is granted.
				Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				assertEquals(ContentResolver.SCHEME_CONTENT, out.getScheme());
				// Writing through the granted content URI and then reading the path in
				// "bk:capture" proves that the URI and the editor's file are the same file.
				byte[] shot = { 1, 2, 3 };
				try (OutputStream o = ctx.getContentResolver().openOutputStream(out)) {
					o.write(shot);
				}
				assertArrayEquals(shot, Files.readAllBytes(new File(editor.getStringExtra("bk:capture")).toPath()));
			}
		}
	}

	@Test
	public void openSavedSlot() throws Exception {
		slot(1);
		MainActivity a = start();
		SlotSelectionDialog dlg = openGrid(a);
		// Slot 0 was never written, so its picture cannot be tapped; slot 1 was.
		assertFalse(cell(dlg, 0).findViewById(R.id.image).isEnabled());
		tap(cell(dlg, 1), R.id.image);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertStarts(i, WobbleActivity.class);
		assertEquals(1, i.getIntExtra("slotid", -1));
		// Opening a slot also dismisses the grid.
		assertFalse(dlg.isShowing());
		// The task that showed the grid has ended.
		EditorTest.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
	}

	@Test
	public void gridPlaySetsWallpaper() throws Exception {
		slot(2);
		MainActivity a = start();
		// Play on cell 2 makes slot 2 the current slot and asks the system to pick this app's live
		// wallpaper service.
		tap(cell(openGrid(a), 2), R.id.btn_play);
		assertEquals(2, FileSystemSlots.getCurrentSlot(ctx));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, i.getAction());
		assertEquals(new ComponentName(ctx, LiveWallpaperWobbleService.class),
				i.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
	}

	@Test
	public void gridEditRenamesSlot() throws Exception {
		slot(0);
		// The file is taken before the rename because its name changes with the slot name.
		File old = FileSystemSlots.wallpaperFile(ctx, 0);
		Dialog grid = openGrid(start());
		tap(cell(grid, 0), R.id.btn_edit);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		find(d.getWindow().getDecorView(), EditText.class, null).setText("beach");
		pressPositive();
		assertEquals("beach", FileSystemSlots.getSlotname(ctx, 0));
		// A rename moves the file: the old name is gone and the new file is the name plus ".wblm".
		assertFalse(old.exists());
		assertEquals("beach.wblm", FileSystemSlots.wallpaperFile(ctx, 0).getName());
		assertTrue(FileSystemSlots.wallpaperFile(ctx, 0).exists());
		// The open grid updates the cell's label in place, without being reopened.
		assertEquals("beach", ((TextView) cell(grid, 0).findViewById(R.id.label)).getText().toString());
	}

	@Test
	public void gridDeleteAfterConfirmAndFromPopupMenu() throws Exception {
		slot(0);
		slot(1);
		Dialog grid = openGrid(start());
		// Delete from the cell asks first; the slot stays filled until the positive button is
		// pressed.
		tap(cell(grid, 0), R.id.btn_delete);
		assertFalse(FileSystemSlots.isSlotEmpty(ctx, 0));
		pressPositive();
		assertTrue(FileSystemSlots.isSlotEmpty(ctx, 0));

		// true means the long click was handled, which opens the popup menu.
		assertTrue(cell(grid, 1).findViewById(R.id.image).performLongClick());
		idle();
		// Popup windows are tracked on the application shadow, so the menu is taken from there.
		ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class, null);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		idle();
		// Item 0 of the popup deletes at once, with no confirmation dialog, and the cell turns
		// into the empty label.
		assertTrue(FileSystemSlots.isSlotEmpty(ctx, 1));
		assertEquals(ctx.getString(R.string.label_slotempty),
				((TextView) cell(grid, 1).findViewById(R.id.label)).getText().toString());
	}

	@Test
	public void settingsOpensHelpWhoseBackFinishes() {
		MainActivity a = start();
		click(a, R.string.home_btn_settings);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertStarts(i, SettingsActivity.class);
		// The settings screen is built from the intent that was actually started, so any extras it
		// reads are the real ones.
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
		idle();
		ListView prefs = s.getListView();
		// The first preference row opens HelpActivity.
		prefs.performItemClick(prefs.getChildAt(0), 0, 0);
		i = shadowOf(s).getNextStartedActivity();
		assertStarts(i, HelpActivity.class);
		HelpActivity h = Robolectric.buildActivity(HelpActivity.class, i).setup().get();
		// Help's back button finishes the activity itself.
		click(h, R.string.help_back);
		assertTrue(h.isFinishing());
	}

	@Test
	public void shareCopiesSlotAndAsksNameWhenEmpty() throws Exception {
		slot(0);
		// Slot 1's name is set to empty before the slot is written; sharing it must then ask for a
		// name.
		FileSystemSlots.setSlotName(ctx, 1, "");
		slot(1);
		MainActivity a = start();
		for (int n = 0; n < 2; n++) {
			click(a, R.string.home_btn_share);
			// Unlike Open, Share's grid is read as the latest dialog without polling.
			Dialog grid = ShadowDialog.getLatestDialog();
			tap(cell(grid, n), R.id.image);
			assertFalse(grid.isShowing());
			if (n == 1) {
				AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
				find(ask.getWindow().getDecorView(), EditText.class, null).setText("beach");
				pressPositive();
			}
			Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			// The copy goes to "temp" in the external cache and is named after the slot:
			// "wallpaper" for slot 0 and the typed "beach" for slot 1.
			assertEquals(new File(ctx.getExternalCacheDir(), "temp/" + (n == 0 ? "wallpaper" : "beach") + ".wblm"), copy);
			// The shared copy must be byte-equal to the slot's file.
			assertArrayEquals(Files.readAllBytes(FileSystemSlots.wallpaperFile(ctx, n).toPath()),
					Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void viewIntentForwardsFileToEditor() {
		Uri file = Uri.fromFile(new File(ctx.getFilesDir(), "shared.wblm"));
		// A VIEW intent that launches the home screen is passed on with the same action and data
		// to WobbleActivity.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, file))
				.setup().get();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertStarts(i, WobbleActivity.class);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(file, i.getData());
	}
}
