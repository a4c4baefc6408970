/*
 * Keeps each numbered wallpaper slot as a directory under the app's internal files folder, holding
 * a named .wblm file and a miniature.png preview, while slot names and the current and recent slot
 * numbers live in the default SharedPreferences. The path helpers create the slot directory as a
 * side effect, so callers can write straight to the returned file. Because the wallpaper file name
 * is built from the stored slot name, setSlotName must move the file in the same step as it stores
 * the new name.
 */
package com.solmedex.wobblemagic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helper class.
 * 
 * Provides a set of helper functions to manage the files in the file system.
 */
public class FileSystemSlots {
	private final static String TAG="FileSystemSlots";
	/**
	 * Each side of a miniature is the original's side divided by this.
	 */
	final static int MINIATURE_SHRINKING_FACTOR = 3;

	/**
	 * Special slot for recent file.
	 */
	public final static int SLOT_RECENT=99;
	/**
	 * Maximal number of slots.
	 */
	public final static int Max_Slots=12;
	/**
	 * Saved file name.
	 */
	public static final String DEFAULT_SLOTNAME="wallpaper";
	public static final String WBL_EXTENSION=".wblm";

	private static final String KEY_CURRENT = "CurrentSlot";
	private static final String KEY_TITLE_FORMAT = "SlotName_%d";
	private static final String KEY_RECENT = "RecentSlot";
	
	public static File miniatureFile(Context ctx,int slotn){
		// The file sits inside the slot's numbered directory, and mkdirs creates that directory
		// even when only the path is wanted.
		File f=new File(FileSystemSlots.slotPath(ctx, slotn)+"/miniature.png");
		Log.d(TAG,"slot: "+f.getAbsolutePath());
		f.getParentFile().mkdirs();
		return f;
	}
	public static File wallpaperFile(Context ctx,int slotn){
		// With no stored name the file is wallpaper.wblm in the slot directory.
		File f=new File(FileSystemSlots.slotPath(ctx, slotn)+"/"+
				FileSystemSlots.getSlotname(ctx,slotn)+FileSystemSlots.WBL_EXTENSION);
		
		f.getParentFile().mkdirs();
		
		return f;
	}
	
	@SuppressLint("DefaultLocale")
	public static String slotPath(Context ctx, int slotn){
		return String.format(FileSystemSlots.getBasePath(ctx)+"/wallpapers/%d/",slotn);
	}
	
	/**
	 * crop holds fractions of the original's size: for a 1200x900 original with left 0.25 and
	 * width 0.5, the cut starts at x 300 and is 600 wide. The cut is then scaled to a third of the
	 * whole original, 400x300 here, whatever size the crop had.
	 */
	public static void saveMiniature(Context ctx,int slotn,Bitmap original,RectF crop) throws IOException{
		File miniature = miniatureFile(ctx,slotn); 
		Bitmap newbmp=Bitmap.createBitmap(original,
				(int)(crop.left*original.getWidth()),
				(int)(crop.top*original.getHeight()),
				(int)(crop.width()*original.getWidth()),
				(int)(crop.height()*original.getHeight()));
		newbmp=Bitmap.createScaledBitmap(newbmp,original.getWidth()/MINIATURE_SHRINKING_FACTOR,
				original.getHeight()/MINIATURE_SHRINKING_FACTOR, true);
		FileOutputStream out = new FileOutputStream(miniature);
		newbmp.compress(Bitmap.CompressFormat.PNG, 0, out);
		out.close();
		Log.d(TAG,"Compressed bmp: "+miniature.getAbsolutePath()+
				" dim: "+newbmp.getWidth()+"x"+newbmp.getHeight());
	}
	
	
	/**
	 * Only the wallpaper file counts, so a leftover miniature does not make the slot occupied.
	 */
	public static boolean isSlotEmpty(Context ctx,int slotn) {
		File f = wallpaperFile(ctx,slotn);
		return !f.exists();
	}

	public static boolean emptySlot(Context ctx,int slotn) {
		// The delete results are ignored and the directory and stored name stay, so true is
		// returned even when nothing was removed.
		wallpaperFile(ctx,slotn).delete();
		miniatureFile(ctx,slotn).delete();
		return true;
	}

	public static int getCurrentSlot(Context ctx){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// -1 means no current slot has been stored.
		return prefs.getInt(KEY_CURRENT, -1);
	}
	public static void setCurrentSlot(Context ctx,int slot) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed=prefs.edit();
		ed.putInt(KEY_CURRENT, slot);
		// commit writes synchronously, so the value is saved before the method returns.
		ed.commit();
	}
	public static int getRecentSlot(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt(KEY_RECENT,-1);
	}

	public static void setRecentSlot(Context ctx,int slot) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed=prefs.edit();
		ed.putInt(KEY_RECENT, slot);
		ed.commit();
	}

	public static String getSlotname(Context ctx,int slot) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	  	// For slot 3 the key is SlotName_3.
	  	return prefs.getString(String.format(KEY_TITLE_FORMAT,slot), DEFAULT_SLOTNAME);
	}
	/**
	 * Rename slot.
	 * 
	 * <p>After this operation the associated file is also renamed.
	 * See {@link FileSystemSlots#wallpaperFile(Context, int)}
	 * 
	 * @param slot id of slot 
	 * @param name new name
	 */
	public static void setSlotName(Context ctx,int slot,String name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The old path must be taken before the new name is committed, since wallpaperFile builds
		// it from the stored name; the second call then yields the new path and renameTo moves the
		// file. If no file exists under the old name, nothing is moved.
		File w=wallpaperFile(ctx, slot);
		SharedPreferences.Editor ed=prefs.edit();
		ed.putString(String.format(KEY_TITLE_FORMAT,slot), name);
		ed.commit();
		w.renameTo(wallpaperFile(ctx, slot));
	}
	/**
	 * Base path where to store the files.
	 */
	public static String getBasePath(Context ctx) {
		return ctx.getFilesDir().getAbsolutePath();
	}
}
