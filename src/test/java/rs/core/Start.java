package rs.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import rs.core.ui.Extensions;

/**
 * The app's start in its host: a device the drivers know, CoreService created and bound as Android does,
 * the launcher screen opened on it, and what the screen lists printed.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/** Starts the service and binds it for every bind of the core service intent. */
	public static CoreService startService()
	{
		return startService("UBX", "i6200");
	}

	/** Starts the service on the device of the given ro.product.manufacturer and ro.product.model. */
	public static CoreService startService(String manufacturer, String model)
	{
		// These are set before the service is created, so the driver chosen while it starts sees
		// this device.
		ShadowSystemProperties.override("ro.product.manufacturer", manufacturer);
		ShadowSystemProperties.override("ro.product.model", model);
		Application app = RuntimeEnvironment.getApplication();
		CoreService service = Robolectric.buildService(CoreService.class).create().get();
		// Every bind of the core intent gets the binder of the service just built. Each call
		// replaces the one before it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Utils.CORE_SERVICE_INTENT,
				new ComponentName(app, CoreService.class), service.onBind(Utils.CORE_SERVICE_INTENT));
		return service;
	}

	@Test
	public void start()
	{
		startService();
		Extensions screen = Robolectric.buildActivity(Extensions.class).setup().get();
		// Drains the main looper so work posted while the screen starts is done before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) screen.createTabContent("loaded");
		ListAdapter adapter = list.getAdapter();
		System.out.println(screen.getTitle() + ":");
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.lbl_name)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.lbl_description)).getText());
		}
	}
}
