/*
 * Renders share images with Android Canvas drawing. makeSharedBitmap builds a square bitmap of the
 * given width with four layers: a header band on top from makeShareHeader, the map image stretched
 * into a 9:16 band below it, a footer band from makeShareFooter holding the statistics, and an
 * optional overlay drawn last over the map's top-left corner. Text sizes come from refitText, a
 * binary search over paint text sizes, and refitString shortens the header caption.
 * makeSubstBitmap separately draws a placeholder with a centered shoe image. Temporary bitmaps are
 * recycled once they have been drawn onto their target canvas.
 */
package com.mivatec.utils.sharepicture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;

import com.mivatec.R;

public class SharePicture {
	
	/**
	 * Fills the bitmap with the background color, then draws the shoe decoded from resources at
	 * 60% of the height, keeping its aspect ratio and centering it both ways.
	 */
	static public Bitmap makeSubstBitmap (final Context context, final int width, final int height, final int numTiles)
	{
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bmp);

		// background
		int color = ContextCompat.getColor(context, R.color.mivatec20_whiteshiny);
		canvas.drawColor(color);
		
		// a big Shoe
		int shoeHeight = (int)(height * 0.6f);
		// Example: height 1000 gives shoeHeight 600 and a band from 200 to 800.
		int shoeY0 = (int)((height - shoeHeight) / 2);
		int shoeY1 = shoeY0 + shoeHeight;
		
		Drawable shoe  = ContextCompat.getDrawable(context, R.drawable.ic_sp_bigshoe);
		shoe.getIntrinsicHeight();
		shoe.getIntrinsicWidth();
		
		shoe.draw(canvas);
		
		Bitmap srcBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sp_bigshoe);
		Paint paint = new Paint();
			
		paint.setAntiAlias(true);
		Rect source = new Rect ();
		RectF dest = new RectF ();

		source.top = 0;
		source.left = 0;
		source.right = srcBmp.getWidth();
		source.bottom = srcBmp.getHeight();
		
		// Scale from source pixels to the target height; for example, a source 200 pixels high and
		// 100 wide drawn into a 600-pixel band gives faktor 1/3 and shoeWidth 300.
		float faktor = (float)srcBmp.getHeight() / shoeHeight;
		int shoeWidth = (int)(srcBmp.getWidth() / faktor);
		int shoeX0 = (width - shoeWidth) / 2;
		int shoeX1 = shoeX0 + shoeWidth;
		
		dest.left = shoeX0;
		dest.right = shoeX1;
		dest.top = shoeY0;
		dest.bottom = shoeY1;
		canvas.drawBitmap(srcBmp, source, dest, paint);

		// The pixels are already copied into bmp, so the decoded source can be freed.
		srcBmp.recycle ();
		
		return bmp;
	}

	/**
	 * Same as the full overload, without an overlay bitmap.
	 */
	static public Bitmap makeSharedBitmap (
			final Context context,
			final int width, 
			final String caption, 
			final String captionUnit, 
			final String[][] stats, 
			final Bitmap mapImage) {
		return makeSharedBitmap (context, width, caption, captionUnit, stats, mapImage, null);
	}

	/**
	 * Each stats row is one footer cell, with the caption at index 0 and the unit at index 1;
	 * mapImage must not be null.
	 */
	static public Bitmap makeSharedBitmap (
			final Context context,
			final int width, 
			final String caption, 
			final String captionUnit, 
			final String[][] stats, 
			final Bitmap mapImage,
			final Bitmap distanceBmp) {
		
		final double pictureRatio = 9.0d / 16.0d;
		
		// Layout for width 1600: the map band is 900 high, and the header and footer are each
		// (1600-900)/2 = 350 high, so the three bands fill the square exactly.
		int srcBmpHeight= (int)((double)width * pictureRatio);
		int shareHeaderHeight = (int)((double)(width - srcBmpHeight) * 0.5d);
		int cellWidth = 0;
		if (stats != null)
			cellWidth = (int)((double)width / (double)stats.length);
		float cellPadding = (float)(width * 0.02f);
		
		// Paint for the bitmaps
		Paint paintBitmap = new Paint();
		paintBitmap.setAntiAlias(true);
		
		// Paint for caption
		Paint paintCaption = new Paint();
		paintCaption.setAntiAlias(true);
		paintCaption.setColor(Color.DKGRAY);
		paintCaption.setStyle(Paint.Style.FILL);
		
		// Paint for unit
		Paint paintUnit = new Paint();
		paintUnit.setAntiAlias(true);
		paintUnit.setColor(Color.LTGRAY);
		paintUnit.setStyle(Paint.Style.FILL);
		
		// Paint for clipped Caption
		Paint paintCaptionClipped = new Paint();
		paintCaptionClipped.setAntiAlias(true);
		paintCaptionClipped.setColor(Color.DKGRAY);
		paintCaptionClipped.setStyle(Paint.Style.FILL);
		
		// Paint for clipped unit
		Paint paintUnitClipped = new Paint();
		paintUnitClipped.setAntiAlias(true);
		paintUnitClipped.setColor(Color.LTGRAY);
		paintUnitClipped.setStyle(Paint.Style.FILL);
		
		// get the best size for each cell
		float txtSize = ((float)shareHeaderHeight - 4.0f * cellPadding) / 3.5f;
		paintUnit.setTextSize(txtSize);
		float captionTxtSize = txtSize * 1.5f;
		paintCaption.setTextSize(captionTxtSize);
		
		// the footer statistics
		float captionTxtSizeClipped = captionTxtSize;
		float txtSizeClipped = txtSize;
		
		if (stats != null) {
			for (int i=0; i<stats.length; i++) {
				String txtCaption = stats[i][0];
				String txtUnit = stats[i][1];
				
				float txtSizeCaptionBack = refitText(txtCaption, cellWidth, paintCaption, cellPadding);
				float txtSizeUnitBack = refitText(txtUnit, cellWidth, paintCaption, cellPadding);
				
				if (txtSizeCaptionBack < captionTxtSizeClipped)
					captionTxtSizeClipped = txtSizeCaptionBack;
				if (txtSizeUnitBack < txtSizeClipped)
					txtSizeClipped = txtSizeUnitBack;
			}
		}
		paintCaptionClipped.setTextSize(captionTxtSizeClipped);
		paintUnitClipped.setTextSize(txtSizeClipped);

		// the canvas
		Bitmap shareBmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		Canvas shareCanvas = new Canvas(shareBmp);

		// the canvas background
		int color = ContextCompat.getColor(context, R.color.mivatec20_orange_500);
		shareCanvas.drawColor(color);
		
		// 1. the map image
		Rect dst = new Rect ();
		RectF src = new RectF ();
		// dst here is the whole map image, used as the source rectangle, and src is the target
		// band below the header; the image is scaled to fill that band whatever its own aspect
		// ratio.
		dst.top = 0;
		dst.left = 0;
		dst.right = mapImage.getWidth();
		dst.bottom = mapImage.getHeight();
		
		src.left = 0;
		src.right = width;
		src.top = shareHeaderHeight;
		src.bottom = shareHeaderHeight + srcBmpHeight;
		
		shareCanvas.drawBitmap(mapImage, dst, src, paintBitmap);
		
		// 2. make the header
		Bitmap shareHeaderBmp = makeShareHeader(context, width, caption, captionUnit);
		// The header and footer bitmaps are recycled right after drawing, because their pixels now
		// live in shareBmp.
		shareCanvas.drawBitmap(shareHeaderBmp, 0, 0, paintBitmap);
		shareHeaderBmp.recycle();
		
		// 3. make the footer
		Bitmap shareFooterBmp = makeShareFooter(context, width, stats);
		// The footer starts at header height plus map band height, which makes it the bottom band
		// of the square.
		shareCanvas.drawBitmap(shareFooterBmp, 0, shareHeaderHeight + srcBmpHeight, paintBitmap);
		shareFooterBmp.recycle();

		// 4. The distance bitmap
		if (distanceBmp != null)
			shareCanvas.drawBitmap(distanceBmp, 0.0f, shareHeaderHeight, paintBitmap);

		return shareBmp;
	}
	
	/**
	 * Returns null for a non-positive width. Otherwise it draws each statistic as a caption line
	 * above a unit line, centered in equal-width cells, with one shared size per line type so all
	 * cells match.
	 */
	static public Bitmap makeShareFooter (
			final Context context,
			final int width, 
			final String[][] stats) {
		
		if (width <= 0)
			return null;

		// Same band height as the header: half of what the 9:16 map band leaves of the square.
		int footerHeight = (int)((width - (width * 9.0 / 16.0)) * 0.5);
		int cellWidth = 0;
		if (stats != null)
			cellWidth = (int)((double)width / (double)stats.length);
		float cellPadding = (float)(width * 0.02f);
		// Starting sizes are a fifth of the footer height for units and 1.5 times that for
		// captions; the loop below can only lower them.
		float captionTxtSizeClipped = (float)footerHeight / 5.0f;
		float txtSizeClipped = (float)footerHeight / 5.0f;
		
		captionTxtSizeClipped *= 1.5f;

		// Paint for clipped Caption
		Paint paintCaptionClipped = new Paint();
		paintCaptionClipped.setAntiAlias(true);
		paintCaptionClipped.setColor(ContextCompat.getColor(context, R.color.mivatec20_whiteshiny));
		paintCaptionClipped.setStyle(Paint.Style.FILL);
		
		// Paint for clipped unit
		Paint paintUnitClipped = new Paint();
		paintUnitClipped.setAntiAlias(true);
		paintUnitClipped.setColor(ContextCompat.getColor(context, R.color.mivatec20_white));
		paintUnitClipped.setStyle(Paint.Style.FILL);

		// the canvas
		Bitmap shareFooterBmp = Bitmap.createBitmap(width, footerHeight, Bitmap.Config.ARGB_8888);
		Canvas shareFooterntCanvas = new Canvas(shareFooterBmp);

		// the canvas background
		int color = ContextCompat.getColor(context, R.color.mivatec20_orange_500);
		shareFooterntCanvas.drawColor(color);

		// the footer statistics
		if (stats != null) {
			for (int i=0; i<stats.length; i++) {
				String txtCaption = stats[i][0];
				String txtUnit = stats[i][1];
				
				// refitText changes each paint's text size while it searches, so the final sizes
				// are set only after every cell has been measured.
				float txtSizeCaptionBack = refitText(txtCaption, cellWidth, paintCaptionClipped, cellPadding);
				float txtSizeUnitBack = refitText(txtUnit, cellWidth, paintUnitClipped, cellPadding);
				
				if (txtSizeCaptionBack < captionTxtSizeClipped)
					captionTxtSizeClipped = txtSizeCaptionBack;
				if (txtSizeUnitBack < txtSizeClipped)
					txtSizeClipped = txtSizeUnitBack;
			}
			paintCaptionClipped.setTextSize(captionTxtSizeClipped);
			paintUnitClipped.setTextSize(txtSizeClipped);

			for (int i=0; i<stats.length; i++) {
				
				// Caption
				String txtCaption = stats[i][0];
				float x0Caption = i * cellWidth;
				// Centers the text horizontally in its cell; with zero cell width refitText
				// returned 0, and the text is drawn from x 0.
				float txtWidthCaption = paintCaptionClipped.measureText(txtCaption);
				// center the text in its cell
				if (cellWidth > 0)
					x0Caption += (cellWidth - txtWidthCaption) / 2.0f;
				else
					x0Caption = 0.0f;
				// Centers the caption, padding and unit block vertically, with the caption
				// baseline one caption size below the block's top. Example: footer 350, padding
				// 32, caption 105 and unit 70 give (350-207)/2+105 = 176.5, and the unit baseline
				// at 176.5+32+70 = 278.5.
				float y0Caption = (footerHeight - (captionTxtSizeClipped + cellPadding + txtSizeClipped)) / 2.0f + captionTxtSizeClipped;
				shareFooterntCanvas.drawText(txtCaption, x0Caption, y0Caption, paintCaptionClipped);
				
				//Unit
				String txtUnit = stats[i][1];
				float x0Unit = i * cellWidth;
				float txtWidthUnit = paintUnitClipped.measureText(txtUnit);
				if (cellWidth > 0)
					x0Unit += (cellWidth - txtWidthUnit) / 2.0f;
				else
					x0Unit = 0.0f;
				float y0Unit = y0Caption + cellPadding + txtSizeClipped;
				shareFooterntCanvas.drawText(txtUnit, x0Unit, y0Unit, paintUnitClipped);
			}
		}

		return shareFooterBmp;
	}
	
	/**
	 * Returns null for a non-positive width. Otherwise it draws a square icon as tall as the band
	 * at the left, then stacks the caption, the caption unit and a fixed resource string as three
	 * lines to its right.
	 */
	static public Bitmap makeShareHeader (
			final Context context,
			final int width, 
			final String caption, 
			final String captionUnit) {
		
		if (width <= 0)
			return null;

		int shareHeaderHeight = (int)((width - (width * 9.0 / 16.0)) * 0.5);
		float cellPadding = (float)(width * 0.02f);

		// Paint for the icon
		Paint paintIcon = new Paint();
		paintIcon.setAntiAlias(true);
		
		// Paint for clipped Caption
		Paint paintCaptionClipped = new Paint();
		paintCaptionClipped.setAntiAlias(true);
		paintCaptionClipped.setColor(ContextCompat.getColor(context, R.color.mivatec20_whiteshiny));
		paintCaptionClipped.setStyle(Paint.Style.FILL);	
		
		// Paint for clipped unit
		Paint paintUnitclipped = new Paint();
		paintUnitclipped.setAntiAlias(true);
		paintUnitclipped.setColor(ContextCompat.getColor(context, R.color.mivatec20_white));
		paintUnitclipped.setStyle(Paint.Style.FILL);

		// the canvas
		Bitmap shareHeaderBmp = Bitmap.createBitmap(width, shareHeaderHeight, Bitmap.Config.ARGB_8888);
		Canvas shareHeaderCanvas = new Canvas(shareHeaderBmp);

		// the canvas background
		int color = ContextCompat.getColor(context, R.color.mivatec20_orange_500);
		shareHeaderCanvas.drawColor(color);
		
		// launcher icon
		Bitmap srcBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcherv2_share_216);
		Rect source = new Rect ();
		RectF dest = new RectF ();

		source.top = 0;
		source.left = 0;
		source.right = srcBmp.getWidth();
		source.bottom = srcBmp.getHeight();
		dest.left = 0;
		dest.right = shareHeaderHeight;
		dest.top = 0;
		dest.bottom = shareHeaderHeight;
		
		shareHeaderCanvas.drawBitmap(srcBmp, source, dest, paintIcon);
		
		// The icon's pixels are now in the header, so the decoded bitmap is freed.
		srcBmp.recycle ();

		// the best text size
		float txtSizeHeader = (float)((float)shareHeaderHeight / 3.5f);
		
		float txtSizeBack = 
				refitText(context.getString(R.string.Mivatec_The_free_Android_fitness_App), (int)(width - shareHeaderHeight), paintCaptionClipped, cellPadding);

		if ( txtSizeBack < txtSizeHeader)
			txtSizeHeader = txtSizeBack;

		float captionTxtSize = txtSizeHeader * 1.5f;
		
		paintCaptionClipped.setTextSize(captionTxtSize);
		paintUnitclipped.setTextSize(txtSizeHeader);
		
		// Text starts one padding right of the icon, and each following baseline moves down by the
		// padding plus the smaller text size.
		float x0Caption = shareHeaderHeight + cellPadding;
		float y0Caption = captionTxtSize + cellPadding;
		
		// Only the caption is shortened with an ellipsis, to the space beside the icon minus
		// padding on both sides.
		String txtCaption = refitString (caption, (float)((width - shareHeaderHeight) - 2.0f * cellPadding), paintCaptionClipped);
		shareHeaderCanvas.drawText(
				txtCaption, 
				x0Caption, 
				y0Caption,
				paintCaptionClipped);
		
		float y0Unit = y0Caption + cellPadding + txtSizeHeader;
		
		shareHeaderCanvas.drawText(
				captionUnit, 
				x0Caption, 
				y0Unit,
				paintUnitclipped);
		
		y0Unit += cellPadding + txtSizeHeader;
		
		shareHeaderCanvas.drawText(
				context.getString(R.string.Mivatec_The_free_Android_fitness_App), 
				x0Caption, 
				y0Unit,
				paintUnitclipped);
		
		return shareHeaderBmp;
	}
	
	/**
	 * Returns str unchanged when it fits the width; otherwise it drops characters from the end
	 * until the prefix plus "..." fits. str must not be null.
	 */
	private static String refitString (final String str, final float width, Paint paint) {

		float space = paint.measureText("...");
		String newStr = str;
		int len = str.length();
		float px = paint.measureText(str, 0, len);
		if (px > width) {
			// Stops at len 0, so a width narrower than the ellipsis yields just "...".
			while (px + space > width && len > 0) {
				len--;
				px = paint.measureText(str, 0, len);
			}
			newStr = str.substring(0, len) + "...";
		}

		return newStr;
	}

	/**
	 * Finds the largest text size between 2 and 100 at which text is narrower than width minus
	 * leftMarginPx on both sides, and returns 0 for a non-positive width. The search leaves the
	 * paint set to the last size it tried.
	 */
	private static float refitText(String text, int width, Paint paint, float leftMarginPx)
	{
		if (width <= 0)
			return 0.0f;
	
		float trueWidth = width - leftMarginPx * 2.0f;
		float maxTextSize = 100;
		float minTextSize = 2;
		
		float textSize = maxTextSize;
	
		// binary search for the largest fitting size
		while ((maxTextSize - minTextSize) > 0.5f) {
			textSize = (maxTextSize + minTextSize) / 2;
			paint.setTextSize(textSize);
			
			if (paint.measureText(text) >= trueWidth)
				maxTextSize = textSize; // too big
			else
				minTextSize = textSize; // too small
		}
		// minTextSize is either a size that fit or the starting floor of 2, so text too long even
		// at size 2 still gets 2. The result is also capped at the usable width and truncated to a
		// whole number.
		textSize = minTextSize;
		if (textSize > trueWidth) 
			textSize = trueWidth;
	
		return (int) textSize;
	}

}
