package com.solrilin.barcodemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ScanTouchManagerTest
{
	private static MotionEvent touch(int action, float rawX, float rawY)
	{
		MotionEvent e = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
		e.offsetLocation(-500, -340); // the finger 10 px right and down of the button's corner at 490, 330
		return e;
	}

	@Test
	public void addsButtonFollowsDragAndReportsClick()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		ScanTouchManager button = new ScanTouchManager(ctx, params);
		final int[] clicks = new int[1];
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clicks[0]++;
			}
		});
		button.createScanTouch();
		WindowManagerImpl wm = (WindowManagerImpl) ctx.getSystemService(Context.WINDOW_SERVICE);
		// createScanTouch must add the button to the window manager.
		assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(button));
		assertNotNull(button.getDrawable());

		button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 510, 350));
		button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 560, 400));
		// params follow the raw point minus the 10 px touch offset: 560 - 10 = 550, 400 - 10 =
		// 390.
		assertEquals(550, params.x);
		assertEquals(390, params.y);
		button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 610, 450));
		// The offset stays the same through the gesture: 610 - 10 = 600, 450 - 10 = 440.
		assertEquals(600, params.x);
		assertEquals(440, params.y);
		// A gesture that moved the button 100 px is a drag, not a click.
		assertEquals(0, clicks[0]);

		button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 610, 450));
		// A 2 px move still counts as a click.
		button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 612, 452));
		assertEquals(1, clicks[0]);
	}
}
