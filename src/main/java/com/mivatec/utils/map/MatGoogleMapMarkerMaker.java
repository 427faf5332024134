package com.mivatec.utils.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Builds MarkerOptions whose icon is a bitmap made of a drawable with text drawn over it.
 */
public class MatGoogleMapMarkerMaker {

	/**
	 * Shared by all makeMarker calls, and its size and colour are set again on each call.
	 */
	private static final Paint mTextPaint = new Paint();

	/**
	 * @deprecated
	 * @param latitude
	 * @param longitude
	 * @param text
	 * @param drawable
	 * @return MarkerOptions
	 */
	@Deprecated
	public static MarkerOptions makeMarker(Context aContext, double latitude, double longitude, String text, int drawable) {
		MarkerOptions marker = new MarkerOptions()
			.position(new LatLng(latitude, longitude));
		
		// Use this if you want to say which position has to put at drawable (from top left, you get the % distance of drawable)
		// In this case, it will put the middle at bottom part a drawable (marker 'nail' mode)
		marker.anchor(0.5f, 1.0f);
		
		// Text size scaled by the display density
		Resources r = aContext.getResources();
        float sizeInPixels;
        float sizeInDPs = 12.0f;
        float densityDpi = r.getDisplayMetrics().density;
        // For example, 12 dp at density 2.0 gives a 24 px text size.
        sizeInPixels = sizeInDPs * densityDpi;
        mTextPaint.setTextSize(sizeInPixels);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setAntiAlias(true);

        // Compute NinePatch total size
        float minSizeinDPsforTextSizeInPixels = 23.0f * densityDpi;
        float textPaddingInDips = 2.0f;
        // Text width plus 2 dp on each side. For example, 40 px of text at density 2.0 gives 40 +
        // 8 = 48.
        float textSizeInPixels = mTextPaint.measureText(text) + textPaddingInDips * densityDpi * 2.0f;
        int actualTextSizeInPixels = (int)Math.ceil(textSizeInPixels);
        // Floored to 23 dp, which is 46 px at density 2.0.
        int finalWidthSizeInPixels = (actualTextSizeInPixels < minSizeinDPsforTextSizeInPixels) ? (int)minSizeinDPsforTextSizeInPixels : actualTextSizeInPixels;
		
        // The cast requires a nine-patch resource. Any other drawable throws ClassCastException.
        NinePatchDrawable np = (NinePatchDrawable) r.getDrawable(drawable);
        Rect frame = new Rect();
        np.getPadding( frame );
        Rect textBounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The width uses the glyph bounds, but the height uses the text size, so short and tall
        // text get the same height.
        final int width  = frame.left + frame.right  + (int)Math.ceil(textBounds.width());
        final int height = frame.top  + frame.bottom + (int)Math.ceil(sizeInPixels);
        
        // Compute width
        int npW = width;
        // Never smaller than the drawable's own minimum size.
        if (np.getMinimumWidth() > npW) {
            npW = np.getMinimumWidth();
        }
        int npH = height;
        if (np.getMinimumHeight() > npH) {
            npH = np.getMinimumHeight();
        }
        np.setBounds(0, 0, npW, npH);
       
        
        // Draw on a NinePatch
        Bitmap bmp = Bitmap.createBitmap(npW, npH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        np.draw(canvas);
        // Subtracting centerX removes the glyph's left offset, so the text is centred in the
        // bitmap.
        canvas.drawText(text, npW/2-textBounds.centerX(),
        		frame.top+textBounds.height(),
                mTextPaint);
               
        // Assign bitmap as marker
		marker.icon(BitmapDescriptorFactory.fromBitmap(bmp));
		
		// Finalize
		return marker;
	} //makeMarker(...)

	/**
	 * Draw a marker with a text that will get smaller (if needed) in order to fit in the image (as part of the marker)
	 * 
	 * @param aContext
	 * @param aLatitude
	 * @param aLongitude
	 * @param aText
	 * @param aDrawable
	 * @param aZIndex
	 * @return MarkerOptions with bitmap marker
	 */
	public static MarkerOptions makeCursorMarker(Context aContext, double aLatitude, double aLongitude, String aText, int aDrawable, float aZIndex) {
		// The bitmap keeps the drawable's intrinsic size. Only the text size changes to fit inside
		// it.
		MarkerOptions marker = new MarkerOptions()
			.position(new LatLng(aLatitude, aLongitude))
			.zIndex(aZIndex); // Set z-index
		
		// Use this if you want to say which position has to put at drawable (from top left, you get the % distance of drawable)
		//
		// In this case, it will put the middle part of our drawable ('marker' baloon) at the exact coordinate (middle of center)
		marker.anchor(0.5f, 0.5f);
		
		// Specific to 'cursor': fit the text inside the marker drawable
		
	    int padding_in_px = (int)(2*aContext.getResources().getDisplayMetrics().density);

	    // Load the marker shape
	    Drawable textPopup = aContext.getResources().getDrawable(aDrawable);

	    // Set the paint for the text
	    Paint textPaint = new Paint();
	    textPaint.setColor(Color.WHITE);
	    textPaint.setAntiAlias(true);

	    // Starting value of the TextSize (just a starting point)
	    float textSize = 32;

	    // getIntrinsicWidth is -1 for drawables without a size. refitText then returns 0.
	    int textWidth = textPopup.getIntrinsicWidth(); // Take the drawable with

	    // Set the TextSize

	    Rect bounds = new Rect();
	    textPaint.setTextSize(textSize);
	    textPaint.getTextBounds(aText, 0, aText.length(), bounds);

	    // The bounds are measured again at the fitted size, because the drawText offsets below
	    // depend on them.
	    textSize = refitText(aText, textWidth, textPaint, padding_in_px);

	    textPaint.setTextSize(textSize);
	    textPaint.getTextBounds(aText, 0, aText.length(), bounds);

	    // Create the bitmap
	    Bitmap bitmap = Bitmap.createBitmap(textPopup.getIntrinsicWidth(), textPopup.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);

	    // Draw top shape
	    textPopup.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    // The shape is drawn first so that the text lands on top of it.
	    textPopup.draw(canvas);

	    // Draw the text
	    canvas.drawText(aText, 
	    		textPopup.getIntrinsicWidth()/2 - bounds.centerX(),
	    		textPopup.getIntrinsicHeight()/2 + bounds.height()/2,
	    		textPaint);             
		
		
	    // Set bitmap icon
		marker.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		
	    // Finalize
		return marker;
	}
	   
	//	   Set a range of the text size that will be tried	   
	   private static int refitText(String text, int textWidth, Paint textPaint, int padding) {
	       // Binary search between 2 and 100 for the largest size whose text is narrower than the
	       // width minus padding on both sides. It stops once the range is under 0.5. For example,
	       // a 100 px drawable with 4 px padding has a 92 px target.
	       if (textWidth <= 0)
	           return 0;

	       // Set the maximum and minimum size
	       int targetWidth = textWidth - padding*2;
	       float mHighTextSize = 100;
	       float mLowTextSize = 2;

	       float threshold = 0.5f; // How close we have to be

	       while ((mHighTextSize - mLowTextSize) > threshold) {
	           float size = (mHighTextSize + mLowTextSize) / 2;
	           textPaint.setTextSize(size);

	           // If the target is zero or negative, every size counts as too wide, and the result
	           // ends up as 2.
	           if (textPaint.measureText(text) >= targetWidth) {
	        	   mHighTextSize = size; 
	           }
	           else {
	        	   mLowTextSize = size;
	           }
	       }
	       

	       // Here low is always below high, so this is the last size that fitted. The cast to int
	       // truncates it.
	       float mTextSize = mLowTextSize < mHighTextSize ? mLowTextSize : mHighTextSize;
	       return (int) (mTextSize > targetWidth ? targetWidth : mTextSize);
	   }
	   
}
