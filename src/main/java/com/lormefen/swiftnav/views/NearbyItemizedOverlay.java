/*
 * Keeps map markers in a list that backs the ItemizedOverlay, and owns a popup panel that can be
 * attached to and removed from the map view's parent. The overlay reads its items through size and
 * createItem. addOverlay appends to the list and calls populate so those two methods are read
 * again. Only the two-argument constructor sets the activity and builds the panel, so hidePopup
 * needs an overlay made that way.
 */
package com.lormefen.swiftnav.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.activities.NearbyActivity;

import java.util.ArrayList;

public class NearbyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private NearbyActivity mContext;
	private PopupPanel panel;

	public NearbyItemizedOverlay(Drawable defaultMarker) {
		// boundCenterBottom sets the drawable's bounds so the bottom center of the marker sits on
		// the item's map point.
		super(boundCenterBottom(defaultMarker));
	}

	public NearbyItemizedOverlay(Drawable defaultMarker, NearbyActivity context) {
		super(boundCenterBottom(defaultMarker));
		this.mContext = context;
		// mContext must be assigned first, because the PopupPanel constructor reads the map view
		// and the layout inflater from it.
		this.panel = new PopupPanel(R.layout.map_popup);
	}
	
	public void hidePopup() {
		panel.hide();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		mOverlays.get(index);
		return true;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// Without populate the overlay keeps its old item count, and the new item is not drawn.
		populate();
	}

	class PopupPanel {
		View popup;
		boolean isVisible = false;

		PopupPanel(int layout) {
			ViewGroup parent = (ViewGroup) mContext.getMapView().getParent();
			// Passing the parent with attachToRoot false builds the view without adding it, so
			// show can attach it later with its own RelativeLayout params.
			popup = mContext.getLayoutInflater().inflate(layout, parent, false);

			popup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hide();
				}
			});
		}

		View getView() {
			return popup;
		}

		/**
		 * When alignTop is true the popup is pinned to the parent's top with a 20 px top margin,
		 * otherwise to its bottom with a 60 px bottom margin.
		 */
		void show(boolean alignTop) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (alignTop) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.setMargins(0, 20, 0, 0);
			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.setMargins(0, 0, 0, 60);
			}
			// The popup is removed first because adding a view that already has a parent throws
			// IllegalStateException, so calling show twice moves the popup instead of failing.
			hide();
			ViewGroup parent = (ViewGroup) mContext.getMapView().getParent();
			parent.addView(popup, lp);
			isVisible = true;
		}

		void hide() {
			// The flag keeps removeView from running while the popup is detached, when getParent
			// would return null.
			if (isVisible) {
				isVisible = false;
				((ViewGroup) popup.getParent()).removeView(popup);
			}
		}
	}
}
