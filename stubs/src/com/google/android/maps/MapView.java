/*
 * Stand-in for the Google Maps v1 add-on class of the same name, written from the calls in
 * NearbyActivity, NearbyItemizedOverlay and the nearby_map layout. The add-on is not served by any
 * registry, so the build compiles this instead. It draws no map tiles: only a plain background,
 * the overlays and the child views.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A map of overlays and child views over a blank background. The projection is linear: at zoom
 * level z the whole world is 256 * 2^z pixels wide, and the centre point sits in the middle of the
 * view. Dragging pans the map; a touch that ends where it began is a tap, offered to the overlays
 * on ACTION_UP.
 */
public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private ZoomControls zoomControls = null;
	private int centerLatE6 = 0;
	private int centerLongE6 = 0;
	private int zoomLevel = 1;

	// touch state
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean dragging = false;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double scale = pixelsPerE6();
			out.x = (int) Math.round(getWidth() / 2 + (in.getLongitudeE6() - centerLongE6) * scale);
			out.y = (int) Math.round(getHeight() / 2 - (in.getLatitudeE6() - centerLatE6) * scale);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double scale = pixelsPerE6();
			return new GeoPoint((int) Math.round(centerLatE6 - (y - getHeight() / 2) / scale),
					(int) Math.round(centerLongE6 + (x - getWidth() / 2) / scale));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xee, 0xea, 0xe2));
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	/**
	 * Shows +/- buttons at the bottom centre of the map.
	 */
	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setZoomLevel(zoomLevel + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setZoomLevel(zoomLevel - 1);
				}
			});
			addView(zoomControls, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	void setCenter(GeoPoint point) {
		centerLatE6 = point.getLatitudeE6();
		centerLongE6 = point.getLongitudeE6();
		mapMoved();
	}

	int setZoomLevel(int level) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		mapMoved();
		return zoomLevel;
	}

	private double pixelsPerE6() {
		return 256.0 * (1 << zoomLevel) / 360e6;
	}

	private void mapMoved() {
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Children with MapView.LayoutParams sit at their point's pixel, aligned as their alignment
	 * says; the zoom controls sit at the bottom centre.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int alignment = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				projection.toPixels(lp.point, p);
				alignment = lp.alignment;
			} else {
				p.set((r - l) / 2, b - t);
			}
			int x = p.x;
			int y = p.y;
			switch (alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
				case Gravity.CENTER_HORIZONTAL: x -= w / 2; break;
				case Gravity.RIGHT: x -= w; break;
			}
			switch (alignment & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL: y -= h / 2; break;
				case Gravity.BOTTOM: y -= h; break;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = lastY = ev.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop)
					dragging = true;
				if (dragging) {
					setCenter(projection.fromPixels(getWidth() / 2 - (int) (ev.getX() - lastX),
							getHeight() / 2 - (int) (ev.getY() - lastY)));
					lastX = ev.getX();
					lastY = ev.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					for (int i = overlays.size() - 1; i >= 0; i--) {
						if (overlays.get(i).tapAt((int) ev.getX(), (int) ev.getY(), this))
							break;
					}
				}
				dragging = false;
				return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Places a child view at a map point; the alignment says which part of the child sits on it.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		final GeoPoint point;
		final int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
