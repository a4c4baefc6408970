/*
 * Decodes images into bitmaps sized near the screen: the screen size comes from the default
 * display, a bounds-only pass reads the image size, calculateInSampleSize turns both into a
 * power-of-two divider, and loadAndDecodeBitmap decodes with it. loadBackground and
 * decodeBitmap(Context, ...) retry the decode after an OutOfMemoryError with the divider raised by
 * one, and give up with null once it passes 5. Every decode uses the options built by
 * getBitmapFactoryOptions.
 */
package com.solmedex.wobblemagic;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {
	private final static String TAG="BitmapHelper";
	public BitmapHelper(){
		
	}
	
	@SuppressLint("NewApi")
	public static Bitmap loadBackground(WobbleActivity activity){
		// A bitmap the activity already holds is returned as is, and no stream is opened.
		Bitmap bitmap=activity.getBackgroundBitmap();
		if(bitmap!=null)return bitmap;
		Display display = activity.getWindowManager().getDefaultDisplay();
		int x0,y0;
		// Display.getSize exists from API 13 on; older devices fall back to the deprecated width
		// and height getters.
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
			android.graphics.Point size = new android.graphics.Point();
			display.getSize(size);  
			x0 = size.x;
			y0 = size.y;   		
		}else{
			x0 = display.getWidth(); 
			y0 = display.getHeight();    		
		}
		if(activity.hasBitmapURI()){
			Uri uri=Uri.parse(activity.getBitmapPath());
			try{
				ContentResolver r=activity.getContentResolver();
				InputStream is=r.openInputStream(uri);
				// The bounds pass reads through the stream, so it is closed and a fresh stream is
				// opened for the real decode.
				Options opt=peekBitmap(is);
				try{is.close();}
				catch(Exception e){}
				int res=calculateInSampleSize(opt.outWidth,opt.outHeight, x0, y0);
				is=r.openInputStream(uri);
				// Retry trace: a starting divider of 2 tries 2, 3, 4 and 5, and an
				// OutOfMemoryError at 5 raises it to 6, so the loop ends with null. A starting
				// divider of 5 or more gets a single attempt.
				while(true){
					try {
						bitmap=loadAndDecodeBitmap(is,x0,y0,res);
						break;
					} catch (OutOfMemoryError e) {
						res++;
						try{is.close();}
						catch(IOException ex){}
						// The retry decodes from the start again.
						is=r.openInputStream(uri);
					}
					if(res>5){
						bitmap=null;
						break;
					}
				}
				try{is.close();}
				catch(IOException ex){}
			}
			catch(IOException e){
				e.printStackTrace();
				bitmap=null;
			}
		}else if(activity.hasBitmapCapture() || activity.hasLoadedBitmap()){
			// getBitmapStream is called again for each pass because every pass consumes the stream
			// it reads.
			InputStream is = activity.getBitmapStream(); 
			Options opt=peekBitmap(is);
			try{is.close();}
			catch(Exception e){}
			int res=calculateInSampleSize(opt.outWidth, opt.outHeight, x0, y0);
			is = activity.getBitmapStream(); 
			while(true){
				try {
					bitmap=loadAndDecodeBitmap(is,x0,y0,res);
					break;
				} catch (OutOfMemoryError e) {
					res++;
					try{is.close();}
					catch(Exception ex){}
					is = activity.getBitmapStream();
				}
				if(res>5){
					bitmap=null;
					break;
				}
			}
			try{is.close();}
			catch(Exception e){}
		}
		// Null when no source applies, the stream could not be opened, or the retries ran out.
		return bitmap;
	}
	
    private static BitmapFactory.Options getBitmapFactoryOptions() {
		// inScaled false keeps the decoded size independent of screen density, and ARGB_8888 asks
		// for full 32-bit colour.
		BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return o;
	}
    
    public static Bitmap decodeBitmap(Resources r,int resource){
        // Because density scaling is off, the resource is decoded at its stored pixel size.
        BitmapFactory.Options o = getBitmapFactoryOptions();
        return BitmapFactory.decodeResource(r, resource, o);
    }
	@SuppressLint("NewApi")
	public static Bitmap decodeBitmap(Context ctx,InputStream is,int res){
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int x0,y0;
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
			android.graphics.Point size = new android.graphics.Point();
			display.getSize(size);  
			x0 = size.x;
			y0 = size.y;   		
		}else{
			x0 = display.getWidth();  // deprecated
			y0 = display.getHeight();  // deprecated   		
		}

		Bitmap bitmap=null;
		// A retry decodes from the mark at the start again, at most as often as loadBackground.
		is=new BufferedInputStream(is);
		// Marking with Integer.MAX_VALUE keeps every byte read in the buffer, so reset can rewind
		// to the start of the image; a failed reset returns null.
		is.mark(Integer.MAX_VALUE);
		while(true){
			try {
				bitmap=loadAndDecodeBitmap(is,x0,y0,res);
				break;
			} catch (OutOfMemoryError e) {
				res++;
				try{is.reset();}
				catch(IOException ex){return null;}
			}
			if(res>5)
				return null;
		}
		return bitmap;		
	}
	
    /**
     * inJustDecodeBounds makes decodeStream fill only outWidth and outHeight without allocating
     * pixels, and the stream is left read through, so callers need a fresh one to decode.
     */
    public static BitmapFactory.Options peekBitmap(InputStream is){
		Options o=getBitmapFactoryOptions();
		o.inJustDecodeBounds=true;
		BitmapFactory.decodeStream(is, null, o);
		return o;
    }

    /**
     * divider becomes inSampleSize, so each side of the result shrinks by about that factor; an
     * OutOfMemoryError goes to the caller, which owns the retry and the stream.
     */
    public static Bitmap loadAndDecodeBitmap(InputStream is,int requestedWidth, int requestedHeight,
	        int divider) throws OutOfMemoryError {
		BufferedInputStream ispart=new BufferedInputStream(is);
		
    	BitmapFactory.Options o=getBitmapFactoryOptions();
        o.inSampleSize=divider;
        o.inJustDecodeBounds=false;
    	Log.d(TAG,"Loading bmp "+requestedWidth+","+requestedHeight +" => "+o.inSampleSize);
		return BitmapFactory.decodeStream(ispart,null,o);
	}

	/**
	 * Example: a 4000x3000 image for an 800x480 target halves to 2000x1500; both exceed the target
	 * so the size becomes 2, 1000 and 750 still exceed so it becomes 4, then 375 falls under 480
	 * and 4 is returned. An image no larger than the target on either side returns 1.
	 */
	public static int calculateInSampleSize(int width, int height,
			int reqWidth, int reqHeight) {
        int sample_size = 1;
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = height / 2;
            int widthRatio = width / 2;
            // Double the sample size while both halved dimensions still
            // exceed the requested size.
            while((heightRatio/sample_size)>reqHeight &&
            		(widthRatio/sample_size)>reqWidth){
            	sample_size*=2;
            	
            }
        }
	    return sample_size;
		
	}	
	
}
