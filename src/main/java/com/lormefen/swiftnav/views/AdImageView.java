package com.lormefen.swiftnav.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.util.Utils;

/**
 * Draws one ad bitmap, chosen by DataManager.getSwiftAdIdx() when the view is created. Touches
 * are passed to DataManager.
 */
public class AdImageView extends ImageView {
	private Bitmap adBitmap;
	private Context thisCxt;

	public AdImageView(Context context) {
		super(context);
		thisCxt = context;
		// load the ad image for the current ad index
		loadCurrentAdBitmap();
	}

	public AdImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		thisCxt = context;
		// load the ad image for the current ad index
		loadCurrentAdBitmap();
	}
	
	/**
	 * Load the ad whose index is being pointed to
	 */
	private void loadCurrentAdBitmap() {
		Resources r = thisCxt.getResources();
		// Index 0, or any index outside 1..14, shows ad0.
		int adResId = R.drawable.ad0;
		// This index also forms the tracking label, even when it falls back to ad0.
		int adNum = DataManager.getSwiftAdIdx();

		// set resource to point to the ad image
		switch (adNum) {
		case 1:
			adResId = R.drawable.ad1;
			break;
		case 2:
			adResId = R.drawable.ad2;
			break;
		case 3:
			adResId = R.drawable.ad3;
			break;
		case 4:
			adResId = R.drawable.ad4;
			break;
		case 5:
			adResId = R.drawable.ad5;
			break;
		case 6:
			adResId = R.drawable.ad6;
			break;
		case 7:
			adResId = R.drawable.ad7;
			break;
		case 8:
			adResId = R.drawable.ad8;
			break;
		case 9:
			adResId = R.drawable.ad9;
			break;
		case 10:
			adResId = R.drawable.ad10;
			break;
		case 11:
			adResId = R.drawable.ad11;
			break;
		case 12:
			adResId = R.drawable.ad12;
			break;
		case 13:
			adResId = R.drawable.ad13;
			break;
		case 14:
			adResId = R.drawable.ad14;
			break;

		}
		// decode the selected ad image
		adBitmap = BitmapFactory.decodeResource(r, adResId);
		
		// send tracking info
		// category = "ads"
		// action = "view"
		// label = current activity/ad index
		Utils.trackEvents("ads", "view", thisCxt.toString() + "/"
				+ adNum);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// draw the ad
        canvas.drawBitmap(adBitmap, 0, 0, null);
	}

	/**
	 * Every MotionEvent calls handleSwiftAdClick, including moves and ups.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("AdImage", "touched an ad");
		
		// let the data manager handle the ad click
		DataManager.handleSwiftAdClick(thisCxt);
		
		// allow other actions to still be handled on this view
		return super.onTouchEvent(event);
	}
}
