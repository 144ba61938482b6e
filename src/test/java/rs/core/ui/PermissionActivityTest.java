/*
 * Starting the service without the needed permissions launches PermissionActivity. Once the
 * permission results come back all granted under request code 1000, the application holds a
 * different DeviceDriver and the activity finishes.
 */
package rs.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.core.Application;
import rs.core.DeviceDriver;
import rs.core.Start;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest
{
	@Test
	public void serviceAsksForMissingPermissionsAndDriverStartsOnceGranted()
	{
		Start.startService();
		assertEquals(PermissionActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// The driver held before the grant is kept for comparison, so the test can see that a new
		// one was built and not the old one reused.
		DeviceDriver before = Application.getInstance().driver();
		Activity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		// Request code 1000 is what the activity expects to get back for its own request, with one
		// granted result per entry as this test passes them.
		activity.onRequestPermissionsResult(1000, PermissionActivity.PERMISSIONS,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
						PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertNotSame(before, Application.getInstance().driver());
		assertTrue(activity.isFinishing());
	}
}
