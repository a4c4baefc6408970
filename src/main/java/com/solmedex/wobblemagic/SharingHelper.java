/*
 * Prepares a wallpaper for sending to another app. share copies the wallpaper file for a slot into
 * a single-file temp folder in the external cache, then wraps it in an ACTION_SEND intent with a
 * subject, text, file URI and a custom MIME type. The copied file's path is kept in mMFilePath
 * state so that cleanup can delete it once sharing is done. A new share call always clears the
 * temp folder first, so at most one shared copy exists at a time.
 */
package com.solmedex.wobblemagic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SharingHelper {
    private static final String TAG = "SharingHelper";
    Context mContext;
    /**
     * Last file written by share. It stays set even when the copy fails, so cleanup also removes a
     * partial copy.
     */
    File mFilePath;
    public SharingHelper(Context context) {
        this.mContext = context;
        this.mFilePath = null;
    }
    /**
     * Returns the ready intent, or null if the slot file cannot be read or the copy cannot be
     * written. name must be non-null.
     */
    public Intent share(String name, int slot) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        String shareBody = " I thought you would like this WobbleMagic Wallpaper (attached file)!\n" +
                "You can open it with \"Wobble Magic\" app: https://play.google.com/store/apps/details?id=com.solmedex.wobblemagic";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this Amazing Wallpaper");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        File fn = FileSystemSlots.wallpaperFile(mContext, slot);
        Log.d(TAG, "Sharing slot: " + slot + " File: " + fn);

        // Forces the share extension, e.g. "sunset" becomes "sunset.wblm", while "sunset.wblm" is
        // left unchanged.
        String effname = name;
        if (!effname.endsWith(".wblm"))
            effname += ".wblm";
        // Empties the temp folder, then recreates it, so files from earlier shares do not pile up
        // in the cache.
        File container = new File(mContext.getExternalCacheDir() + "/temp");
        File[] files = container.listFiles();
        if (files != null) {
            for(File f : files)
                f.delete();
        }
        container.delete();
        container.mkdirs();
        mFilePath = new File(container, effname);

        FileInputStream rdr = null;
        FileOutputStream wrtr = null;
        try {
            rdr = new FileInputStream(fn);
            wrtr = new FileOutputStream(mFilePath);
            byte[] buf = new byte[64*1024];
            int readSize;
            // read returns -1 at end of file, which stops the loop; each pass copies at most the
            // 64 KiB buffer.
            while ((readSize = rdr.read(buf)) > 0)
                wrtr.write(buf, 0, readSize);
        } catch (Exception ex) {
            // The finally block still runs and closes whichever streams were opened before the
            // failure.
            return null;
        } finally {
            if (rdr != null) {
                try {
                    rdr.close();
                } catch (Exception ex) {
                }
            }
            if (wrtr != null) {
                try {
                    wrtr.close();
                } catch (Exception ex) {
                }
            }
        }

        // The plain file URI points at the cache copy rather than the slot file, so the receiver
        // never touches the app's own wallpaper.
        Uri uri =  Uri.fromFile(mFilePath);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.setType("application/x-wobblemagic");
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Log.d(TAG, "Sharing: " + uri);
        return sharingIntent;
    }

    /**
     * Deletes the last shared copy and forgets it; calling it again, or before any share, does
     * nothing.
     */
    public void cleanup() {
        if (mFilePath != null) {
            mFilePath.delete();
        }
        mFilePath = null;
    }
}
