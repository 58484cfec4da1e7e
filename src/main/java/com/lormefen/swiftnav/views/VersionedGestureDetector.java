package com.lormefen.swiftnav.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns the touch events of a view into drags, pinch zooms, touches, long touches and double
 * taps for FloormapView. Pinch zoom comes from ScaleGestureDetector (Android 2.2 and later),
 * long press and double tap from GestureDetector.
 */
public class VersionedGestureDetector {

	public interface OnGestureListener {
		/** Finger movement since the previous event in screen pixels; positive is right/down. */
		public void onDrag(float dx, float dy);

		/** Scale change since the previous pinch event, a ratio near 1. */
		public void onScale(float scaleFactor);

		public void onTouch();

		public void onLongTouch();

		public void onDoubleClick();
	}

	private static final int INVALID_POINTER_ID = -1;

	private OnGestureListener mListener;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	// the pointer that drives drags, and where it was at the previous event
	private int mActivePointerId = INVALID_POINTER_ID;
	private float mLastTouchX;
	private float mLastTouchY;

	public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener) {
		return new VersionedGestureDetector(context, listener);
	}

	private VersionedGestureDetector(Context context, OnGestureListener listener) {
		mListener = listener;
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mListener.onScale(detector.getScaleFactor());
				return true;
			}
		});
		// SimpleOnGestureListener is also the double-tap listener, so onDoubleTap is called.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				mListener.onLongTouch();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				mListener.onDoubleClick();
				return true;
			}
		});
	}

	public boolean onTouchEvent(MotionEvent ev) {
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = ev.getPointerId(0);
			mLastTouchX = ev.getX();
			mLastTouchY = ev.getY();
			mListener.onTouch();
			break;

		case MotionEvent.ACTION_MOVE: {
			int index = ev.findPointerIndex(mActivePointerId);
			if (index < 0)
				break;
			float x = ev.getX(index);
			float y = ev.getY(index);
			// While two fingers pinch, the map only zooms. The position is still tracked, so the
			// drag goes on smoothly when one finger is lifted.
			if (!mScaleDetector.isInProgress())
				mListener.onDrag(x - mLastTouchX, y - mLastTouchY);
			mLastTouchX = x;
			mLastTouchY = y;
			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			// When the driving finger is lifted, the other one takes over from where it is.
			int index = ev.getActionIndex();
			if (ev.getPointerId(index) == mActivePointerId) {
				int newIndex = (index == 0) ? 1 : 0;
				mActivePointerId = ev.getPointerId(newIndex);
				mLastTouchX = ev.getX(newIndex);
				mLastTouchY = ev.getY(newIndex);
			}
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mActivePointerId = INVALID_POINTER_ID;
			break;
		}
		return true;
	}
}
