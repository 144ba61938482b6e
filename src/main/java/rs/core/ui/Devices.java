/*
 * Shows two tabs: a list of device switches and a printer list editor set up by Printer.UI. Each
 * resume starts and binds the core service, and each pause unbinds it. When the service connects,
 * the activity sends it a scenario script, hides the progress overlay and fills the device list
 * from the service's comma-separated device names. Flipping a switch asks the service to enable or
 * disable that device.
 */
package rs.core.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import rs.core.CoreInterface;
import rs.core.R;
import rs.core.Utils;
import rs.core.hw.Printer;

public class Devices extends Activity implements TabHost.TabContentFactory {
	private final static String DEVICES = "DEV";
	private final static String PRINTERS = "PRN";
	private TabHost TABS;
	private View PROGRESS;
	private ListView LV_DEVICES;
	private View LV_PRINTERS;
	private CoreServiceConnector CORE = new CoreServiceConnector();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		TABS = (TabHost) findViewById(android.R.id.tabhost);
		PROGRESS = findViewById(R.id.v_progress);
		// Consuming every touch lets the visible overlay block the views beneath it.
		PROGRESS.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		LV_DEVICES = new ListView(this);
		LV_DEVICES.setPadding(6,6,6,6);
		LV_PRINTERS = getLayoutInflater().inflate(R.layout.editable_list, null, false);
		// Built only for its effect on the inflated view; the reference is not kept.
		new Printer.UI(LV_PRINTERS);

		// The overlay stays up until the service connects and the device list is filled.
		PROGRESS.setVisibility(View.VISIBLE);
		TABS.setup();
		TabHost.TabSpec ts = TABS.newTabSpec(DEVICES);
		// Both tabs use this activity as content factory, and createTabContent picks the view by
		// tag.
		ts.setContent(this);
		ts.setIndicator(getString(R.string.devices));
		TABS.addTab(ts);
		TabHost.TabSpec ts1 = TABS.newTabSpec(PRINTERS);
		ts1.setContent(this);
		ts1.setIndicator(getString(R.string.printers));
		TABS.addTab(ts1);
	}

	@Override
	protected void onResume(){
		super.onResume();
		startService(Utils.CORE_SERVICE_INTENT);
		// Starting the service before binding keeps it running after the unbind in onPause.
		bindService(Utils.CORE_SERVICE_INTENT, CORE, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause(){
		// Matches the bind in onResume, so the connection callbacks run again on every return to
		// the activity.
		unbindService(CORE);
		super.onPause();
	}

	@Override
	public View createTabContent(String s) {
		// Any tag other than DEVICES gets the printers view.
		return DEVICES.equals(s) ? LV_DEVICES : LV_PRINTERS;
	}


	private class CoreServiceConnector implements ServiceConnection {
		private CoreInterface _core;

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			_core = CoreInterface.Stub.asInterface(iBinder);
			try {
				// If this call throws RemoteException, the rest of the block is skipped, so the
				// overlay stays shown and the list stays empty.
				_core.executeScenario(
						"UROVOService.setWifiNetwork(\"RSwifi\",\"WIFI_PASSWORD\");\n"
						+"if(UROVOService.isServerAvailable(\"dev.update-server.example\",60000))\n"
						+"UROVOService.installPackage(\"http://dev.update-server.example/RSRDP2.apk\");\n"
				);
				PROGRESS.setVisibility(View.INVISIBLE);
				LV_DEVICES.setAdapter(new DeviceAdapter(_core.availableDevices()));
			} catch (RemoteException e) { }
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			_core = null;
		}

		private class DeviceAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
			/**
			 * Maps the service's device id to a localized label.
			 */
			private Map<String, String> DEVICE_NAMES = new HashMap<>();

			public DeviceAdapter(String deviceList) {
				// Only barcodeReader, NFC and keyboard are kept; other names are skipped and
				// repeated names collapse to one entry.
				for(String name: deviceList.split(",")){
					if(name.equals("barcodeReader"))
						DEVICE_NAMES.put(name, getString(R.string.barcode));
					else if(name.equals("NFC"))
						DEVICE_NAMES.put(name, getString(R.string.nfc));
					else if(name.equals("keyboard"))
						DEVICE_NAMES.put(name, getString(R.string.keyboard));
				}
			}

			@Override
			public int getCount() {
				return DEVICE_NAMES.size();
			}

			@Override
			public String getItem(int i) {
				// Counts i down while walking the HashMap, so position follows its iteration
				// order, not the service's list order; i=1 gives the second entry's key, and an
				// index past the end gives null.
				for(Map.Entry<String, String> entry : DEVICE_NAMES.entrySet())
					if(i-- == 0)
						return entry.getKey();
				return null;
			}

			@Override
			public long getItemId(int i) {
				return getItem(i).hashCode();
			}

			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				// Reuses a recycled Switch or creates a new one.
				if(view == null)
					view = new Switch(Devices.this);
				Switch sw = (Switch)view;
				String deviceKey = getItem(i);
				sw.setText(DEVICE_NAMES.get(deviceKey));
				sw.setTag(deviceKey);
				try {
					// Removing the listener before loading the state from the service keeps a
					// refresh from firing onCheckedChanged and sending the value back.
					sw.setOnCheckedChangeListener(null);
					sw.setChecked(_core.isDeviceEnable(deviceKey));
					sw.setOnCheckedChangeListener(this);
				} catch (RemoteException e) {
					Log.d("RSCoreUI", "Fail", e);
				}
				return view;
			}

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				try {
					String key = (String) compoundButton.getTag();
					// The switch is disabled during the remote call, and finally re-enables it
					// even when the call fails, which leaves it showing the user's choice.
					compoundButton.setEnabled(false);
					_core.setDeviceEnabled(key, checked);
				} catch (RemoteException e) {
				}finally {
					compoundButton.setEnabled(true);
				}
			}
		}
	}
}
