package com.lormefen.swiftnav.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.Scroller;
import android.widget.ZoomButtonsController;

/**
 * Class to enable zooming and panning of a floor map
 * 
 */
public final class FloormapView extends View implements ZoomButtonsController.OnZoomListener {

	/**
	 * The canvas is saved before this call and restored after it, so transforms the listener
	 * applies do not persist.
	 */
	public static interface OnDrawListener {
		void onDraw(Canvas c, Matrix m, float scale);
	}
	
	/**
	 * The scale is clamped to 0.4..1.2 only when setZoom is called with adjust set. The zoom
	 * animation skips the clamp, so overshoot can pass these bounds for a moment.
	 */
	public static final float MIN_ZOOM = 0.4f;
	public static final float MAX_ZOOM = 1.2f;
	private static final float ZOOM_FACTOR = 3.0f;
	private static final String TAG = "FloormapView";

	private int mContentWidth;
	private int mContentHeight;

	private VersionedGestureDetector mDetector;
	private ZoomButtonsController mZoomController;
	private GestureDetector mGestureDetector;
	private Scroller mScroller;

	private Matrix mMatrix;
	private float[] mDst;
	private float mX;
	private float mY;
	private float mScale;
	private float mDpiFactor;
	
	private OnDrawListener mListener;

	private ZoomAnimation mZoomAnimation;
	// current view size
	private int viewWidth = 320;
	private int viewHeight = 420;

	public FloormapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d(TAG, "constructor");
		// for scrolling using flings
		mScroller = new Scroller(context);
		// in Android < 2.2, ctr sets up built-in zoom buttons
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			mZoomController = new ZoomButtonsController(this);
			mZoomController.setAutoDismissed(false);
			mZoomController.setOnZoomListener(this);
			mZoomController.setZoomSpeed(25L);
			// mScale is still 0 here. Zoom-in starts enabled and zoom-out disabled until the first
			// setZoom.
			mZoomController.setZoomInEnabled(mScale < MAX_ZOOM);
			mZoomController.setZoomOutEnabled(mScale > MIN_ZOOM);
		}

		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);

		mMatrix = new Matrix();
		mDst = new float[2];
		mZoomAnimation = new ZoomAnimation();
	}

	/**
	 * Touch handling needs mDetector, which only this constructor creates.
	 */
	public FloormapView(Context context, float initScale, float screenDpiFactor) {
		// call the dominant ctr
		this(context, (AttributeSet) null);
		// scale is determined by the overall zoom factor to fit the floormap
		// image on this device
		mScale = initScale;
		// screen density factor, used to limit vertical panning
		mDpiFactor = screenDpiFactor;

		mDetector = VersionedGestureDetector.newInstance(context,
				new GestureCallback());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;
		Log.d(TAG, "size changed: " + w + "," + h);
	}

	/**
	 * The content size must be set before zoomToPoint, setInitialView or a drag, because all of
	 * them clamp against it.
	 */
	public void setOnDrawListener(OnDrawListener listener, int width,
			int height) {
		mListener = listener;
		mContentWidth = width;
		mContentHeight = height;
	}

	/**
	 * Clean up objects
	 */
	public void onCleanUp() {
		// After this, draw and touch calls fail on the nulled fields.
		mZoomAnimation = null;
		mMatrix = null;
		mListener = null;
		if (mZoomController != null)
			mZoomController.setVisible(false);
		mDetector = null;
		mScroller = null;
	}

	/**
	 * Centers the zoom animation on the given point in the view's coordinates
	 * @param x
	 * @param y
	 */
	public void zoomToPoint(float x, float y) {
		// center the zoom on the given point
		mX = viewWidth / 2 - x;
		mY = viewHeight / 2 - y;
		// adjust panning if the coordinates put the point outside the visible
		// display area
		mX = Math.max(viewWidth - mContentWidth, Math.min(0, mX));
		// mX and mY are offsets in unscaled content pixels and are kept in [view - content, 0].
		// For example, with a 320 px view, x = 500 and 1000 px content, mX = 160 - 500 = -340,
		// which stays inside [-680, 0].
		mY = Math.max(viewHeight - mContentHeight, Math.min(0, mY));
		Log.d(TAG, "zoomToPoint, coords: " + mX + "," + mY);
		// recalculate zoom level
		reCalcMatrix();
		// animation only onscreen if not already fully zoomed in
		if (mScale != MAX_ZOOM) {
			// The animation picks its own target. Below the 0.8 midpoint it zooms to MAX_ZOOM,
			// otherwise to MIN_ZOOM.
			mZoomAnimation.start(true);
		}
	}

	/**
	 * Floor 0 starts one view width in. For example, with width 320, mX = 160 - 480 = -320. Other
	 * floors start at the left edge.
	 */
	public void setInitialView(int floor) {
		if (floor == 0) {
			mX = viewWidth / 2 - viewWidth * 1.5f;
		} else {
			mX = 0;
		}
		mY = viewHeight / 2 - viewHeight * 1.5f;

		// keep panning within the content bounds
		mX = Math.max(viewWidth - mContentWidth, Math.min(0, mX));
		mY = Math.max(viewHeight - mContentHeight, Math.min(0, mY));

		Log.d(TAG, "setInitialView, coords: " + mX + "," + mY);
		reCalcMatrix();
	}

	/**
	 * Update transformation matrix
	 */
	private void reCalcMatrix() {
		// preTranslate followed by preScale gives T·S, so points are scaled about the pivot first
		// and then translated.
		mMatrix.reset();

		// scale the size of the content instead of using px coords
		float sw = mContentWidth * mScale;
		float sh = mContentHeight * mScale;

		float tx;
		float ty;

		// center the floormap image onscreen when there's extra space,
		// e.g., on an xlarge screen
		if (sw > viewWidth) {
			// When the content is narrower than the view, it is centered instead. For example,
			// content 300 at scale 1 in a 320 view gives tx = 10.
			tx = mX * mScale;
		} else {
			tx = (viewWidth - sw) / 2;
		}

		if (sh > viewHeight) {
			ty = mY * mScale;
		} else {
			ty = (viewHeight - sh) / 2;
		}

		// place this pic
		mMatrix.preTranslate(tx, ty);

		// pivot point for scaling, kept within view size limits
		float cx = 0;
		// For example, with width 320, content 1000 and mX = -340: min(340, 160) = 160, then
		// max(160, -20) = 160.
		if (sw > viewWidth) {
			// map pivot point onto the view
			cx = Math.max(Math.min(-mX, viewWidth / 2), 2 * viewWidth
					- mContentWidth - mX);
		}

		float cy = 0;
		if (sh > viewHeight) {
			cy = Math.max(Math.min(-mY, viewHeight / 2), 2 * viewHeight
					- mContentHeight - mY);
		}

		// scale around the pivot point
		mMatrix.preScale(mScale, mScale, cx, cy);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The animation is not attached to the view, so it is advanced here. Each step calls
		// setZoom, which invalidates and brings the next frame until it ends.
		if (mZoomAnimation.hasStarted() && !mZoomAnimation.hasEnded()) {
			long t = AnimationUtils.currentAnimationTimeMillis();
			mZoomAnimation.getTransformation(t, null);
		}

		int saveCount = canvas.save();

		// While the scroller is active, its position replaces mX and mY, and another frame is
		// requested.
		if (mScroller.computeScrollOffset()) {
			mX = mScroller.getCurrX();
			mY = mScroller.getCurrY();
			invalidate();
		}
		
		reCalcMatrix();

		if (mListener != null) {
			mListener.onDraw(canvas, mMatrix, mScale);
		}

		canvas.restoreToCount(saveCount);
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		// Extent is range × visible width ÷ scaled content width. For example, with range 320,
		// content 1000 and scale 1, the extent is 102.
		return Math.round((computeHorizontalScrollRange() * viewWidth)
				/ (mContentWidth * mScale));
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		// Maps the content origin through the matrix and divides by the scale to get the offset in
		// content units.
		mMatrix.mapPoints(mDst, SRC);
		float x = -mDst[0] / mScale;
		return Math.round((computeHorizontalScrollRange() * x) / mContentWidth);
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return Math.round((computeVerticalScrollRange() * viewHeight)
				/ (mContentHeight * mScale));
	}

	@Override
	protected int computeVerticalScrollOffset() {
		mMatrix.mapPoints(mDst, SRC);
		float y = -mDst[1] / mScale;
		return Math.round((computeVerticalScrollRange() * y) / mContentHeight);
	}

	@Override
	protected void onAttachedToWindow() {
		if (mZoomController != null) {
			mZoomController.setVisible(true);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mZoomController != null) {
			Log.d(TAG, "floormap window detached, zoomController.setVisible(false)");
			mZoomController.setVisible(false);
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		mDetector.onTouchEvent(event);

		// Consumes every event so the detector receives the whole gesture.
		return true;
	}

	public void onVisibilityChanged(boolean visible) {
		// intentional no-op
	}

	public void onZoom(boolean zoomIn) {
		// Each button press moves the scale by 0.2, clamped.
		changeZoom(zoomIn, 0.2f);
	}

	private void changeZoom(boolean zoomIn, float d) {
		setZoom(mScale + (zoomIn ? d : -d), true);
	}
	/**
	 * Updates scale factor; enables/disables the zoom controls when they're embedded
	 * @param zoom
	 * @param adjust
	 */
	private void setZoom(float zoom, boolean adjust) {
		mScale = zoom;

		if (adjust) {
			mScale = Math.min(MAX_ZOOM, Math.max(MIN_ZOOM, mScale));
		}
		if (mZoomController != null) {
			mZoomController.setZoomInEnabled(mScale != MAX_ZOOM);
			mZoomController.setZoomOutEnabled(mScale != MIN_ZOOM);
		}
		invalidate();
	}

	// origin point, mapped through the matrix for scroll offsets
	private static float[] SRC = { 0, 0 };

	private class GestureCallback implements VersionedGestureDetector.OnGestureListener {
		
		/**
		 * Draws the map after a drag operation
		 */
		public void onDrag(float dx, float dy) {
			// scroll content to keep up with finger
			mX += dx / mScale;
			// The delta is divided by the scale so the content follows the finger in screen
			// pixels.
			mY += dy / mScale;
			
			// adjust mX, mY bounds based on display's DPI
			mX = Math.max(viewWidth - mContentWidth, Math.min(0, mX));
			// Downward panning may go past the top by up to 100 × mDpiFactor × mScale. For
			// example, 1.5 × 1 gives 150.
			mY = Math.max(viewHeight - mContentHeight, Math.min(100
					* mDpiFactor * mScale, mY));

			invalidate();
		}

		/**
		 * Updates the zoom level, recalculates the matrix, causing a redraw
		 */
		public void onScale(float factor) {
			setZoom(mScale * factor, true);
		}

		public void onTouch() {
			// no-op - overridden to receive event
		}

		public void onLongTouch() {
			// no-op - overridden to receive event
		}
		
		public void onDoubleClick() {
			// Zooms in when below the midpoint and out otherwise.
			mZoomAnimation.start((mScale < ((MAX_ZOOM + MIN_ZOOM) / 2)));
		}

	}

	private class ZoomAnimation extends Animation {
		private static final int DURATION = 1500;
		private Interpolator mInInterpolator;
		private Interpolator mOutInterpolator;
		private Interpolator mInterpolator;
		private float mTo;
		private float mFrom;
		
		public ZoomAnimation() {
			// The higher tension gives zooming in a stronger overshoot than zooming out.
			mInInterpolator = new OvershootInterpolator(4.0f);
			mOutInterpolator = new OvershootInterpolator(1.5f);
			setDuration(DURATION);
		}
		
		public void start(boolean in) {
			// The in flag only selects the interpolator. The target always comes from the current
			// scale.
			mFrom = mScale;
			mTo = mScale < ((MAX_ZOOM + MIN_ZOOM) / 2) ? MAX_ZOOM : MIN_ZOOM;
			mInterpolator = in ? mInInterpolator : mOutInterpolator;
			Log.d(TAG, "start zoom; x="+ mX + ", y=" + mY);
			start();
			
			long t = AnimationUtils.currentAnimationTimeMillis();
			// Applies the first frame immediately instead of waiting for the next onDraw.
			mZoomAnimation.getTransformation(t, null);
		}
		
		@Override
		protected void applyTransformation(float t, Transformation xform) {
			float value = mInterpolator.getInterpolation(t);
			// There is no clamp here, so overshoot shows. An overshoot interpolator returns 1 at t
			// = 1, so the scale ends exactly at mTo.
			setZoom(mFrom + (mTo - mFrom) * value, false);
		}
	}
}
