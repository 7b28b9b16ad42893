/*
 * Builds framed pictures from bitmaps. crop cuts a square from the source, scales it to at least a
 * minimum side and rotates it into a new bitmap, and mirror flips a bitmap horizontally.
 * placeOverlays then draws directly onto the given bitmap, in this order: a frame overlay at the
 * bottom left, a top banner, a location icon inside the banner, the location text, and a selfie at
 * the bottom right. Most overlay sizes and positions are ratios of pixel constants divided by
 * OVERLAY_SIZE, applied to the target's width and height after margins are removed. The banner
 * step sets the height that lets the location icon be drawn.
 */
package com.fenvitra.callsnap.op;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.support.MemoryHelperSnap;

public class PictureFrame {

	static final String TAG = "CallSnap-PictureFrame";

	public enum Rotate { Rotate180, Rotate270, Rotate90, Rotate90Invert, RotateNone }

    // My overlay and text-overlays
    static final Boolean OVERLAY_DOING_BITMAP = true;
    static final int DOING_BITMAP = R.raw.heres_what_im_doing;

	static final Boolean CALLSNAP_RIBBON = false;
	static final int OVERLAY_SIZE = 577;

	static final Boolean TOP_BANNER = true;
	static final float LOC_SYMBOL_PADDING_Y_RATIO = 0.2f;
	static final int LOC_TEXT_LEFT = 8;
	static final int LOC_TEXT_TOP = 23;
	static final float LOC_TEXT_SIZE = 29f;
	/**
	 * Pixel constants divided by OVERLAY_SIZE give ratios, e.g. 29/577 ≈ 0.0503, so a 1000 px wide
	 * target gets a text size of about 50.3.
	 */
	static final float LOC_TEXT_REL_SIZE = (LOC_TEXT_SIZE/OVERLAY_SIZE);
	static final float LOC_TEXT_REL_CLIP_WIDTH = 0.53f;
	static final float LOC_TEXT_REL_LEFT = (float)LOC_TEXT_LEFT/OVERLAY_SIZE;
	static final float LOC_TEXT_REL_TOP = (float) LOC_TEXT_TOP/OVERLAY_SIZE;
	static final float TXT_SHADOW_DX = 0.5f;
	static final float TXT_SHADOW_DY = 2.0f;
	static final float TXT_SHADOW_RADIUS = 10f;

	static final int OVERLAY_RIBBON_MASTER_SIZE = 680;
	static final int OVERLAY_RIBBON_TOP = 23;
	static final float OVERLAY_RIBBON_REL_TOP = (float)OVERLAY_RIBBON_TOP / OVERLAY_SIZE;
	static final float SELFIE_REL_SIZE = (float) 0.27;

	static final int OVERLAY_GOOGLEPLAY_MASTER_SIZE = 660;
	static final int OVERLAY_GOOGLEPLAY_ICON_TOP = 510;
	static final float OVERLAY_GOOGLEPLAY_ICON_REL_TOP = (float)OVERLAY_GOOGLEPLAY_ICON_TOP / OVERLAY_SIZE;
	static final float OVERLAY_TEXT_SIZE = 38f;
	static final float OVERLAY_TEXT_REL_SIZE = (OVERLAY_TEXT_SIZE/OVERLAY_SIZE);

	static final float OVERLAY_PADDING = 0.0028571428f;
	static final float OVERLAY_PADDING_GOOGLEPLAY = 0.028571429f;
	static final float OVERLAY_PADDING_UPDATED = 0.014285714f;
	static final float OVERLAY_SHRINK = 0.8f;
	static final float OVERLAY_UPDATED_SHRINK = OVERLAY_SHRINK;
	static final float OVERLAY_DOING_SHRINK = 0.60f;
	
	/**
	 * assign treats a target pixel equal to this value as empty and copies the source pixel over
	 * it.
	 */
	static final int TGT_PIXEL = 0; 
	
	final MyApplication mApp;
	
	public PictureFrame(Context c) {
		mApp = (MyApplication) c.getApplicationContext();		
	}
	
	public PictureFrame(Context c, String msg) {
		mApp = (MyApplication) c.getApplicationContext();		
	}
	
	/**
	 * Writes one pixel of src into tgt; an opaque target pixel is left as it is.
	 */
	void assign(int tgt[], int tgt_pos, int[] src, int src_pos) {
		int target_alpha;
		int th_pixel = tgt[tgt_pos];
		
		if (th_pixel == TGT_PIXEL) {
			// In much of the final destination area, there is no underlying picture to show
			// through. In that case, I want to write over any crud that may be left over
			tgt[tgt_pos] = src[src_pos];
			return;
		
		} else {
			target_alpha = Color.alpha(th_pixel);
			
			// Target and source channels are weighted by the target's alpha: with alpha 128 the
			// weight is about 0.502, so a target red of 200 over a source red of 100 gives
			// 200*0.502 + 100*0.498 ≈ 150.
			if (target_alpha != 255) {
				// need to combine values with any picture that may be behind it.
				int src_pixel = src[src_pos];
				
				// combine using alpha ratios
				float src_ratio = (float)target_alpha/255;
				float tgt_ratio = 1f - src_ratio;
				
				int red = (int) ((Color.red(th_pixel) * src_ratio) + (Color.red(src_pixel) * tgt_ratio));
				int grn = (int) ((Color.green(th_pixel) * src_ratio) + (Color.green(src_pixel) * tgt_ratio));
				int blu = (int) ((Color.blue(th_pixel) * src_ratio) + (Color.blue(src_pixel) * tgt_ratio));
		
				// result is fully opaque
				tgt[tgt_pos] = Color.rgb(red, grn, blu);
			}
			return;
		}
	}
	

	/**
	 * The square side is src height minus the top and bottom padding; offset moves the square
	 * horizontally and the source must be at least as wide as that side.
	 */
	public Bitmap crop(Bitmap src, int src_offset, int src_pad_y, int tgt_min_size, Rotate rotate) {
		// this assumes that src is in fact rectangular
		if (MyApplication.DISPLAY_MEMORY_USAGE) mApp.log("FRAME: Incoming " +src.getWidth() + "x" + src.getHeight() + ". " +
				MemoryHelperSnap.showAvailableMemory());		
		int src_width = src.getWidth();
		int src_height = src.getHeight();
		int frame_mini_size = src_height - (2*src_pad_y);
		int src_x1, src_x2, src_y1, src_y2;
		
		// Rotate90 measures the offset from the right edge: for a 1920x1080 source with no padding
		// and offset 0, the square runs from x 840 to 1919; all other rotations measure from the
		// left, e.g. 0 to 1079.
		if (rotate == Rotate.Rotate90) {
			// i want to go right to left
			src_x2 = src_width-src_offset-1;  // offset is from right side
			src_x1 = src_x2-frame_mini_size+1;
		
		} else {
			src_x1 = src_offset;
			src_x2 = src_x1+frame_mini_size-1;
			
		}
		
		src_y1 = src_pad_y;  // need padding on top
		src_y2 = src_y1+frame_mini_size-1;  // and on bottom
		
		RectF rectF_src = new RectF(src_x1, src_y1, src_x2, src_y2);
		
		// The side is raised to tgt_min_size when smaller, so a 1080 square with minimum 1200 is
		// scaled up into a 1200x1200 bitmap.
		int tgt_width = frame_mini_size;
		if (tgt_width < tgt_min_size) {
			tgt_width = tgt_min_size;
		}
		RectF rectF_tgt = new RectF(0, 0, tgt_width-1, tgt_width-1);
		Bitmap tgt = Bitmap.createBitmap(tgt_width, tgt_width, Bitmap.Config.ARGB_8888);

		if (MyApplication.DISPLAY_MEMORY_USAGE) mApp.log("FRAME: Created result bitmap. " +
				MemoryHelperSnap.showAvailableMemory());		
		Canvas canvas = new Canvas(tgt);
		Matrix mx = new Matrix();
		// Maps the source square onto the target square, then rotates about the target centre so
		// the rotated image stays inside the square canvas.
		mx.setRectToRect(rectF_src, rectF_tgt, Matrix.ScaleToFit.FILL);
		mx.postRotate(getRotateDegrees(rotate), rectF_tgt.centerX(), rectF_tgt.centerY());
		canvas.drawBitmap(src, mx, null);
		// i leave the src bitmap, that is for the caller to handle
		return tgt;
	}
	
	/**
	 * The degrees run opposite to the enum names: Rotate270 gives 90, Rotate90 gives 270,
	 * Rotate180 gives 180, and Rotate90Invert and RotateNone give 0.
	 */
	int getRotateDegrees(Rotate r) {
		int degrees = 0;
		if (r == Rotate.Rotate270) {
			degrees = 90;
		} else if (r == Rotate.Rotate180) {
			degrees = 180;
		} else if (r == Rotate.Rotate90) {
			degrees = 270;
		} else {
			degrees = 0;
		}
		return degrees;
		
	}
	
	
	
	/**
	 * Recycles src, so the caller must use only the returned bitmap afterwards.
	 */
	public Bitmap mirror(Bitmap src) {
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		Bitmap tgt = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
		src.recycle();
		return tgt;
	}
	
	public void placeOverlays(Bitmap tgt, int offsetx, int offsety, 
			String location_text, Bitmap selfie) {
		final Canvas canvas = new Canvas(tgt);
		Paint p;
		final RectF tgt_rectf, selfie_tgt_rectf;
		final Bitmap loc;
		
		int tgt_width = tgt.getWidth();
		int tgt_height = tgt.getHeight();
		// Example: a 1000x1000 target with offsetx 20 and offsety 50 gives an adjusted area of
		// 960x930; offsetx is removed on both sides and once more from the height.
		int tgt_adjusted_width = tgt_width-(2*offsetx);  // left and right space
		int tgt_adjusted_height = tgt_height-offsetx-offsety; // height can overlap the banner
		
		tgt_rectf = new RectF(0, 0, tgt_width-1, tgt_height-1);
		if (MyApplication.LOG) Log.d("CallSnap",  "OVERLAY " + offsetx + ", " + offsety 
				+ ", PICTURE=" + 
				tgt_width +  "x" + tgt_height + ", SELFIE=" +
				(selfie != null ? Integer.toString(selfie.getWidth()) + "x" + 
				Integer.toString(selfie.getHeight()) : "NONE"));
		
		if (CALLSNAP_RIBBON) {
			Bitmap icon = null;  // at this time, no callsnap icon

			if (icon != null) {
				int icon_width = icon.getWidth();
				
				final RectF rectf_icon;
				float rel_width = (float)icon.getWidth()/OVERLAY_RIBBON_MASTER_SIZE;
				float rel_height = (float)icon.getHeight()/OVERLAY_RIBBON_MASTER_SIZE;
				float tgt_icon_width = tgt_adjusted_width*rel_width;
				float tgt_icon_height = tgt_adjusted_height*rel_height;
				float tgt_top = (tgt_adjusted_height*OVERLAY_RIBBON_REL_TOP) + offsety;
				float tgt_right = tgt_rectf.right-offsetx;
				float tgt_left = tgt_right-tgt_icon_width+1;
				float tgt_bottom = tgt_top + tgt_icon_height-1;
				rectf_icon = new RectF(tgt_left, tgt_top, tgt_right, tgt_bottom);
				final Rect rect_icon;
				rect_icon = new Rect(0, 0, icon_width-1, icon.getHeight()-1);

				// color will be key
				p = new Paint();
				p.setAlpha(192);

				canvas.drawBitmap(icon, rect_icon, rectf_icon, p);
				icon.recycle();
			}
		}

		// frame overlay, placed at the bottom left
		float next_new = tgt_rectf.height();

		int doing_resource = mApp.getFileHelper().getFrameOverlayResource();
		Bitmap here = BitmapFactory.decodeResource(mApp.getResources(), doing_resource);

		// the height size must honor the width size, so that it's not cropped
		if (here != null) {
			// Height comes from the resource's height-to-width ratio times the adjusted height,
			// width from the adjusted width: a 400x100 resource on the 960x930 example gets height
			// 0.25*930*0.8 = 186, left about 32.7 and right 768.
			float ratio = (float)here.getHeight()/here.getWidth();
			float tgt_here_height = (ratio*tgt_adjusted_height)*OVERLAY_SHRINK;
			float tgt_left = offsetx+(OVERLAY_PADDING*tgt_adjusted_width) + 10;
			float tgt_right = (tgt_adjusted_width*OVERLAY_SHRINK);
			float tgt_bottom = next_new - 10;
			float tgt_top = tgt_bottom - tgt_here_height + 1;
			RectF rectf_here = new RectF(tgt_left, tgt_top, tgt_right, tgt_bottom);
			final Rect rect_here;
			rect_here = new Rect(0, 0, here.getWidth()-1, here.getHeight()-1);
			canvas.drawBitmap(here, rect_here, rectf_here, new Paint(Paint.ANTI_ALIAS_FLAG));
			here.recycle();
		}
		
		int loc_text_extra_offset = offsetx;
		float banner_height = 0f;

		if (TOP_BANNER) {
			final Bitmap banner;
			final RectF rectf_icon;
			final Rect rect_icon;
			banner = BitmapFactory.decodeResource(mApp.getResources(),R.drawable.top_banner_cs);  // get as a bitmap

			// The banner keeps its aspect ratio against the adjusted width and starts at offsety;
			// banner_height stays 0 when TOP_BANNER is off, which skips the location icon below.
			float rel_height = (float)banner.getHeight() / banner.getWidth();
			banner_height = rel_height*tgt_adjusted_width;
			float tgt_left = offsetx;
			float tgt_right = tgt_adjusted_width -1;
			float tgt_top = offsety;
			float tgt_bottom = offsety + banner_height;

			rectf_icon = new RectF(tgt_left, tgt_top, tgt_right, tgt_bottom);
			rect_icon = new Rect(0, 0, banner.getWidth()-1, banner.getHeight()-1);
			canvas.drawBitmap(banner, rect_icon, rectf_icon, null);
			banner.recycle();
		}

		if ((location_text != null) && (banner_height != 0)) {
			// draw the loc icon
			loc = BitmapFactory.decodeResource(mApp.getResources(), R.raw.loc);  // get as a bitmap
			Rect loc_rect = new Rect(0, 0, loc.getWidth()-1, loc.getHeight()-1);
			// The icon fits the banner with 20% of its height as padding: banner 100 and offsety
			// 50 give top 70, bottom 131, height 62, and a 50x50 icon becomes 62 wide, from x 40
			// to 101 when offsetx is 20.
			float padding = LOC_SYMBOL_PADDING_Y_RATIO*banner_height;
			float tgt_top = offsety+padding;
			float tgt_bottom = offsety+banner_height-padding+1;
			float tgt_selected_height = tgt_bottom - tgt_top + 1;
			float aspect_ratio = (float)loc.getWidth() / loc.getHeight();  // scale it down
			float tgt_loc_width = aspect_ratio * tgt_selected_height;
			float tgt_left = offsetx+padding;
			float tgt_right = tgt_left + tgt_loc_width - 1;
			RectF loc_rectf = new RectF(tgt_left, tgt_top, tgt_right, tgt_bottom);
			canvas.drawBitmap(loc, loc_rect, loc_rectf, null);
			loc.recycle();

			// The location text then starts after the icon's right edge instead of at offsetx.
			loc_text_extra_offset = (int) (tgt_right);
		}


		if (location_text != null) {
			// now write in the location text
			p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(Color.WHITE);
			p.setShadowLayer(TXT_SHADOW_RADIUS, TXT_SHADOW_DX, TXT_SHADOW_DY, Color.GRAY);
			p.setFakeBoldText(true);
			p.setTypeface(mApp.getFontThin());
			// Text size follows the full target width, not the adjusted width.
			float custom_text_size = LOC_TEXT_REL_SIZE*tgt_rectf.width();
			p.setTextSize(custom_text_size);

			// we do NOT want the text to wrap to the next line.
			// instead, we want to truncate at the last word
			final int max_custom_width = (int) ((LOC_TEXT_REL_CLIP_WIDTH*tgt_adjusted_width));
			String custom_text = getClippedText(location_text, p, max_custom_width);

			Rect u = new Rect();
			p.getTextBounds(custom_text, 0, custom_text.length(), u);
			// the text origin is at its baseline
			float tgt_x = (LOC_TEXT_REL_LEFT*tgt_adjusted_width)+loc_text_extra_offset;
			// drawText places the baseline at y, so adding the text bounds height puts the top of
			// the text near the ratio offset below offsety.
			float tgt_y = (LOC_TEXT_REL_TOP*tgt_adjusted_height) + u.height() + offsety;
			canvas.drawText(custom_text, tgt_x, tgt_y, p);
		}

		if (selfie != null) {
			// The selfie is drawn as a square of 27% of the adjusted height in the bottom-right
			// corner of the adjusted area, e.g. about 251 px ending at (959, 929); it is not
			// recycled here, so the caller keeps ownership.
			float selfie_height_100 = SELFIE_REL_SIZE*tgt_adjusted_height;
			float selfie_width_100 = selfie_height_100;  // i've already sized it. keep it square
			float selfie_right_100 = tgt_adjusted_width-1;
			float selfie_left_100 = selfie_right_100-selfie_width_100;
			float selfie_bottom_100 = tgt_adjusted_height-1;    // can collide with banner at top
			float selfie_top_100 = selfie_bottom_100-selfie_height_100;
			selfie_tgt_rectf = new RectF(selfie_left_100, selfie_top_100, selfie_right_100, selfie_bottom_100);
			Rect selfie_src_rect = new Rect(0, 0, selfie.getWidth()-1, selfie.getHeight()-1);
			canvas.drawBitmap(selfie, selfie_src_rect, selfie_tgt_rectf, null);
		}

		if (MyApplication.DISPLAY_MEMORY_USAGE) mApp.log("FRAME: final: " +
				MemoryHelperSnap.showAvailableMemory());	
	}


	/**
	 * Returns the longest prefix ending before a word boundary whose measured width fits
	 * max_width; text that already fits, including an empty string, comes back whole.
	 */
	String getClippedText(String text_incoming, Paint p, int max_width) {
		Rect u = new Rect();

		int width = text_incoming.length();
		while (true) {
			p.getTextBounds(text_incoming, 0, width, u);
			if (u.width() <= max_width) {
				break;
			}
			// the last part is too long. clip it back to a word boundary
			width--;
			while ((width > 0) && !Character.isSpaceChar(text_incoming.charAt(width)) &&
					Character.isLetterOrDigit(text_incoming.charAt(width))) {
				width--;
			}
			// if i can't find a word boundary, I'll just leave it.
			if (width <= 0) {
				return text_incoming;
			}
		}

		return text_incoming.substring(0, width);
	}

}
