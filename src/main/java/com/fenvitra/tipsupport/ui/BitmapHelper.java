package com.fenvitra.tipsupport.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * So much trouble needed for simple operations!
 * 
 */
public class BitmapHelper {
	final static String TAG = "BitmapHelper";
	final static Boolean LOG = false;
	final static int GALLERY_BITMAP_WIDTH = 140;
	final static int GALLERY_BITMAP_HEIGHT = 140;
	
	
	/**
	 * Returns the same instance when it is already mutable. Otherwise a mutable copy is returned
	 * and the input is recycled, so callers must not use the passed bitmap afterwards.
	 */
	public static Bitmap convertMutable(Context ctx, Bitmap bitmap) {
		if(!bitmap.isMutable()) {
			Bitmap mutable = bitmap.copy(bitmap.getConfig(), true);
			bitmap.recycle();
			return mutable;
		}
		return bitmap;
	}
	
	public static Bitmap getRoundedRectBitmap(Bitmap bitmap) {
	    Bitmap result = null;
	    try {
	        result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(result);

	        int color = 0xff424242;
	        Paint paint = new Paint();
	        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	        RectF rectF = new RectF(rect);
	        // The corner radius equals the full width, so the rounding is clamped to the rectangle
	        // and the result is as round as its shape allows: a circle for a square input,
	        // otherwise a pill or oval outline.
	        float roundPx = bitmap.getWidth();

	        paint.setAntiAlias(true);
	        // Clears the new bitmap to fully transparent so everything outside the rounded shape
	        // stays see-through.
	        canvas.drawARGB(0, 0, 0, 0);
	        paint.setColor(color);
	        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	        // With SRC_IN the source pixels are kept only where the rounded shape was already
	        // drawn, which masks the picture to that shape.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(bitmap, rect, rect, paint);

	    } catch (NullPointerException e) {
	        Log.e(TAG, e.getMessage());
	    } catch (java.lang.OutOfMemoryError e) {
	        Log.e(TAG, e.getMessage());
	    }
	    return result;
	}

	
	/**
	 * Load bitmap from a raw resource
	 * @param context application context
	 * @param rawResId raw resource id
	 * @return bitmap
	 */
	public static Bitmap loadBitmap(Context context, int rawResId) {
		Bitmap rawFrame = null;
		try {
			InputStream is = context.getResources().openRawResource(rawResId);
			rawFrame = BitmapFactory.decodeStream(is, null, null);
			is.close();
		} catch (Exception ex) {
			Log.e(TAG, "BitmapHelper.loadBitmap(RES):"+ ex);
		}
		return rawFrame;
	}

	
	/**
	 * Load bitmap from the internal file
	 * @param ctx application context
	 * @param filename internal file name
	 * @return bitmap
	 */
	public static Bitmap loadBitmap(Context ctx, String filename) {
		Bitmap rawFrame = null;
		try {
			// A missing file is expected here. Null is returned and the error is logged only when
			// LOG is set.
			FileInputStream is = ctx.openFileInput(filename); 
			rawFrame = BitmapFactory.decodeStream(is, null, null);
			is.close();
		} catch (Exception ex) {
			if (BitmapHelper.LOG) Log.i(BitmapHelper.TAG, "Acceptable error: " + ex.getMessage());
		}
		
		return rawFrame;
	}

	/**
	 * Load bitmap from the asset file, downsampled to about the target width
	 * @param context application context
	 * @param bitmap_name asset file name
	 * @param tgt_width target width
	 * @return bitmap
	 */
	public static Bitmap loadBitmap(Context context, String bitmap_name, int tgt_width) {
		Bitmap loadedBitmap = null;
		try {
			// == Calculate the scale that we must use
			//
			InputStream is = context.getAssets().open(bitmap_name); 
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// Only the dimensions are read in this pass. The stream is used up by it, so the asset
			// is opened again for the real decode.
			BitmapFactory.decodeStream(is, null, opt);
			is.close();
			opt.inJustDecodeBounds = false;

			// Compute our own sample size so the bitmap width fits the target width
			//
			if (opt.outWidth > 0 && opt.outHeight > 0) {
				// The sample size comes from the width only and is truncated. For example, 1000 /
				// 140 = 7.14 gives 7, which the decoder rounds down to a power of two, 4, so the
				// result is 250 wide. A ratio below 1 gives 0, which the decoder treats as 1.
				float ratio = (float) opt.outWidth / tgt_width;
				opt.inSampleSize = (int) ratio;
			}

			// == This time, read the bitmap
			//
			is = context.getAssets().open(bitmap_name); 			
			loadedBitmap = BitmapFactory.decodeStream(is, null, opt);
			is.close();
		} catch (Exception ex) {
			Log.e(TAG, "BitmapHelper.loadBitmap(" + bitmap_name + ")", ex);
		}
		
		return loadedBitmap;
	}

	/**
	 * Load bitmap from a file path
	 * @param inputFilename file path
	 * @return bitmap
	 */
	public static Bitmap loadBitmap(String inputFilename) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			FileInputStream is = new FileInputStream(inputFilename);
			bitmap = BitmapFactory.decodeStream(is, null, opt);
			is.close();
		} catch (Exception ex) {
			Log.e(TAG, "ProcessPicture, loading data source:" + ex);
		}
		
		return bitmap;
	}
	
	/**
	 * We use this class to save some memory
	 *
	 */
	public static class OurBitmap {		
		Bitmap mBitmap;
		Bitmap mCompressed;
		
		/**
		 * The resource is decoded, compressed to lossless PNG in memory, and decoded again with
		 * inPurgeable set. getBitmap returns only that second copy.
		 */
		public OurBitmap(Context ctx, int resId) {
			mBitmap = BitmapFactory.decodeResource(ctx.getResources(), resId);

			// 1. Compress down to a png
			// -----------------------
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] imageInByte = stream.toByteArray();

			// 2. Uncompress back with memory save options
			// -----------------------
			ByteArrayInputStream bis = new ByteArrayInputStream(imageInByte);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inSampleSize = 1;
			mCompressed = BitmapFactory.decodeStream(bis, null, options);			
		}
		
		public Bitmap getBitmap() {
			return mCompressed;
		}
		
		/**
		 * Releases only the first decode. The bitmap returned by getBitmap stays alive.
		 */
		public void recycle() {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}

	}
	
	/**
	 * Use this to load bitmap once, save some time on the bitmap re-load
	 * @return loaded bitmap wrapper
	 */
	public static OurBitmap loadOurBitmap(Context context, int resId) {
		return new OurBitmap(context, resId);
	}

	/**
	 * Overlay picture
	 * @param background background (picture)
	 * @param overlay overlay bitmap
	 * @return background and overlay merged
	 */
	public static Bitmap overlay (Bitmap background, Bitmap overlay) {
		Bitmap smallOverlay;
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			overlay.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] imageInByte = stream.toByteArray();
			ByteArrayInputStream bis = new ByteArrayInputStream(imageInByte);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The overlay is decoded at half its width and height before it is drawn.
			options.inSampleSize = 2;
			smallOverlay = BitmapFactory.decodeStream(bis, null, options);
		}
		

		// The result takes the size and config of the background. The overlay is drawn last, so it
		// sits on top, aligned to the bottom-right corner.
		Bitmap bmOverlay = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		Matrix m = new Matrix();
		canvas.drawBitmap(background, m, null);
		canvas.drawBitmap(smallOverlay, canvas.getWidth() - smallOverlay.getWidth(), canvas.getHeight() - smallOverlay.getHeight(), null);
		return bmOverlay;
	}


	/**
	 * Save bitmap to external drive
	 * @param bitmap bitmap to save
	 * @param file target file
	 */
	public static boolean saveToExternal(Bitmap bitmap, File file) {
		boolean result;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// JPEG at quality 50 drops any transparency and is lossy. Returns false, after
			// logging, if opening or writing fails.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			fos.close();
			result = true;
			if (BitmapHelper.LOG) Log.e(BitmapHelper.TAG, "Created " + file.getPath());
		} catch (Exception ex) {
			Log.e(BitmapHelper.TAG, 
				"ProcessPicture, while saving result", ex);
			result = false;
		}
		
		return result;
	}

	/**
	 * Save bitmap to internal drive
	 * @param ctx	application context
	 * @param bitmap bitmap to save
	 * @param file_name target file
	 */
	public static boolean saveToInternal(Context ctx, Bitmap bitmap, String file_name) {
		boolean result = false;
		try {
			// MODE_PRIVATE replaces any existing file of that name in the app's private storage.
			FileOutputStream fos = ctx.openFileOutput(file_name, android.content.Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			fos.close();
			result = true;
			if (BitmapHelper.LOG) Log.e(BitmapHelper.TAG, "Created " + file_name);
		} catch (Exception ex) {
			Log.e(BitmapHelper.TAG, "While saving bitmap: ", ex);
		}
		
		return result;
	}

	
	public static Bitmap scaleBitmap(Bitmap rawFrame, int tgt_picture_width) {

		int cur_picture_width = rawFrame.getWidth();

		// === Calculate original and target ratios
		float ratio = (float) tgt_picture_width / cur_picture_width;
		int tgt_width = (int)(rawFrame.getWidth() * ratio); 
		int tgt_height = (int)(rawFrame.getHeight() * ratio);

		Bitmap scaledFrame = 
			Bitmap.createScaledBitmap(rawFrame, tgt_width, tgt_height, true);

		
		return scaledFrame;
	}

	public static Drawable scaleDrawable(Drawable incoming, int tgt_picture_width) {
		int cur_picture_width = incoming.getIntrinsicWidth();
		float ratio = (float) tgt_picture_width / cur_picture_width;
		// The same ratio is applied to both axes, derived from the intrinsic width. The layer
		// reports the scaled size and stretches the drawable over its bounds.
		final int tgt_picture_height = Math.round(incoming.getIntrinsicHeight() * ratio);
		return new LayerDrawable(new Drawable[] { incoming }) {
			@Override
			public int getIntrinsicWidth() { return tgt_picture_width; }
			@Override
			public int getIntrinsicHeight() { return tgt_picture_height; }
		};
	}

	  /**
	   * Unbind drawables from the view hierarchy to save memory
	   * @param view root view
	   */
	  public static void unbindDrawables(View view) {
	      // Detaching the callback stops the drawable from holding a reference back to its view.
	      if (view.getBackground() != null) {
	          view.getBackground().setCallback(null);
	      }

	      if (view instanceof ViewGroup) {
	          // Children are unbound before removeAllViews, since they can no longer be reached
	          // once removed.
	          for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	              unbindDrawables(((ViewGroup) view).getChildAt(i));
	          }
	          ((ViewGroup) view).removeAllViews();
	      }
	  }

	  
	  /**
	   * Set alpha, with a fallback for API versions before HC
	   * @param view target view
	   * @param alpha alpha value
	   */
	  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	  public static void setAlpha(View view, float alpha) {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	      // A zero-length animation with fillAfter keeps the given alpha applied after it ends.
	      AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
	      animation.setDuration(0);
	      animation.setFillAfter(true);	      
	      view.startAnimation(animation);
	    } else {
	      view.setAlpha(alpha);
	    }
	  }
}
