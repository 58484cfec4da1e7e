/*
 * Tests the venue map screen under Robolectric: which floor image it draws after buttons and menu
 * items, where a searched room's pin lands, and how drag, pinch and double tap change the drawing.
 * Drawn is a Canvas that records every bitmap the map view draws together with its matrix values,
 * so the tests check pixels, scale and translation rather than the view's fields. Each read goes
 * through mapView, which first advances the main looper by 100 ms so that a pending floor load has
 * finished before drawing. Screens are reached through VenueTrip, the way a user would reach them.
 */
package com.lormefen.swiftnav.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.activities.search.SearchVenueActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VenueMapTest
{
	// Records what the map view draws: each bitmap and the matrix it is drawn through.
	static class Drawn extends Canvas
	{
		/**
		 * Bitmaps in draw order: index 0 is the floor, and index 1 is the pin when one is shown.
		 */
		final List<Bitmap> bitmaps = new ArrayList<>();
		/**
		 * Parallel to bitmaps, so matrices.get(i) belongs to bitmaps.get(i).
		 */
		final List<float[]> matrices = new ArrayList<>();

		@Override
		public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint)
		{
			// getValues copies into a fresh array, so later changes the view makes to its matrix
			// do not alter what was recorded.
			float[] v = new float[9];
			matrix.getValues(v);
			bitmaps.add(bitmap);
			matrices.add(v);
		}
	}

	// The floor loads 100 ms after it is asked for.
	static View mapView(VenueMap map)
	{
		// idleFor moves the paused main looper's clock forward and runs every task that falls due
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The map view is the only child of the scroll layout, as floorsByButtonAndMenu checks
		// after two quick floor requests.
		return ((LinearLayout) map.findViewById(R.id.venue_map_scroll)).getChildAt(0);
	}

	static Drawn draw(VenueMap map)
	{
		Drawn c = new Drawn();
		mapView(map).draw(c);
		return c;
	}

	static float scale(VenueMap map)
	{
		// MSCALE_X of the first drawn bitmap, which is the floor's horizontal scale.
		return draw(map).matrices.get(0)[Matrix.MSCALE_X];
	}

	static void assertFloor(VenueMap map, int drawable, Drawn drawn)
	{
		// Compares one pixel of the decoded resource with the same pixel of the drawn bitmap, so
		// the check does not depend on the two being the same Bitmap object.
		int colour = BitmapFactory.decodeResource(map.getResources(), drawable).getPixel(5, 5);
		assertEquals(colour, drawn.bitmaps.get(0).getPixel(5, 5));
	}

	@Test
	public void floorsByButtonAndMenu()
	{
		// map() also waits for the sponsors that the map updates in the background.
		VenueMap map = VenueTrip.map();
		// The venue button opens the map on floor1.
		assertFloor(map, R.drawable.floor1, draw(map));
		int[] buttons = { R.id.floor0Button, R.id.floor2Button, R.id.floor3Button };
		int[] floors = { R.drawable.floor0, R.drawable.floor2, R.drawable.floor3 };
		// buttons[i] is paired with floors[i].
		for (int i = 0; i < buttons.length; i++)
		{
			map.findViewById(buttons[i]).performClick();
			assertFloor(map, floors[i], draw(map));
		}
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(map).clickMenuItem(R.id.floor1_menu));
		assertFloor(map, R.drawable.floor1, draw(map));
		// Two floors asked for before the first has loaded: the second is shown, alone.
		map.findViewById(R.id.floor0Button).performClick();
		map.findViewById(R.id.floor2Button).performClick();
		assertFloor(map, R.drawable.floor2, draw(map));
		assertEquals(1, ((LinearLayout) map.findViewById(R.id.venue_map_scroll)).getChildCount());
		assertTrue(shadowOf(map).clickMenuItem(R.id.floor_search));
		assertEquals(SearchVenueActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pinOfASearchedRoomOnItsFloor()
	{
		SearchVenueActivity search = VenueTrip.search();
		VenueTrip.clickRow(search, "Room 201");
		// next asserts that the search started VenueMap and builds it from the intent the search
		// sent, which carries the room's pin.
		VenueMap map = VenueTrip.next(search, VenueMap.class);
		Drawn d = draw(map);
		assertFloor(map, R.drawable.floor2, d);
		assertEquals(2, d.bitmaps.size());
		float[] floor = d.matrices.get(0), pin = d.matrices.get(1);
		float scale = floor[Matrix.MSCALE_X];
		// Pin offset equals floor offset plus scale times the room's map position (250, 400). For
		// example, with scale 0.4 and the floor at x 10, the pin is at 10 + 0.4 × 250 = 110.
		assertEquals(floor[Matrix.MTRANS_X] + scale * 250, pin[Matrix.MTRANS_X], 0.01f);
		assertEquals(floor[Matrix.MTRANS_Y] + scale * 400, pin[Matrix.MTRANS_Y], 0.01f);

		// The pin stays when the map comes back, and goes with a change of floor.
		ActivityController<VenueMap> again = Robolectric.buildActivity(VenueMap.class, map.getIntent()).setup();
		// The first draw lets the floor load before the pause and resume.
		draw(again.get());
		again.pause().resume();
		assertEquals(2, draw(again.get()).bitmaps.size());
		again.get().findViewById(R.id.floor1Button).performClick();
		// A floor change leaves only the floor bitmap.
		assertEquals(1, draw(again.get()).bitmaps.size());
	}

	// A touch event of one or two fingers at the given x, y pairs.
	static MotionEvent touch(long down, long at, int action, float... xy)
	{
		// Coordinates come in x, y pairs; integer division drops an odd trailing value.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids 0 to n-1 match their indices, which the pointer index in
			// ACTION_POINTER_DOWN relies on.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		// eventTime is down + at. The trailing arguments are metaState 0, buttonState 0, x and y
		// precision 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
		return MotionEvent.obtain(down, down + at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void dragPinchAndDoubleTap()
	{
		VenueMap map = VenueTrip.map();
		View view = mapView(map);
		float[] before = draw(map).matrices.get(0);

		long t = SystemClock.uptimeMillis();
		// A one-finger drag 100 px to the left over 60 ms.
		view.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, 200, 200));
		view.dispatchTouchEvent(touch(t, 20, MotionEvent.ACTION_MOVE, 150, 200));
		view.dispatchTouchEvent(touch(t, 40, MotionEvent.ACTION_MOVE, 100, 200));
		view.dispatchTouchEvent(touch(t, 60, MotionEvent.ACTION_UP, 100, 200));
		float[] dragged = draw(map).matrices.get(0);
		assertTrue(dragged[Matrix.MTRANS_X] < before[Matrix.MTRANS_X]);
		// A drag moves the map without zooming, so the scale stays at the start value of 0.4.
		assertEquals(0.4f, dragged[Matrix.MSCALE_X], 0.001f);

		// Two fingers 280 px apart, then 420 px: the scale grows by 1.5.
		t += 1000;
		view.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, 60, 200));
		// The second finger goes down with pointer index 1 shifted into the action bits.
		view.dispatchTouchEvent(touch(t, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200));
		view.dispatchTouchEvent(touch(t, 30, MotionEvent.ACTION_MOVE, 20, 200, 300, 200));
		view.dispatchTouchEvent(touch(t, 50, MotionEvent.ACTION_MOVE, 0, 200, 420, 200));
		// 0.4 after the drag × 420 / 280 = 0.6.
		assertEquals(0.6f, scale(map), 0.01f);

		// A double tap below the middle zoom animates to the largest.
		t += 1000;
		view.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, 150, 150));
		view.dispatchTouchEvent(touch(t, 20, MotionEvent.ACTION_UP, 150, 150));
		// The second tap starts 100 ms after the first one ends, inside Android's double-tap
		// timeout.
		view.dispatchTouchEvent(touch(t, 120, MotionEvent.ACTION_DOWN, 150, 150));
		view.dispatchTouchEvent(touch(t, 140, MotionEvent.ACTION_UP, 150, 150));
		// 1600 ms lets the zoom animation run to its end before the scale is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals(1.2f, scale(map), 0.001f);
	}
}
