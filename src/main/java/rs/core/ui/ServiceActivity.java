/*
 * Starts and binds the core service, then forwards one request from its intent extras: an
 * extension call from "Call" and "Params", or else a settings display from "Settings". It finishes
 * once the request has been sent.
 */
package rs.core.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import rs.core.CoreInterface;

public class ServiceActivity extends Activity {

	private ServiceConnection CoreConnector = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CoreInterface ci = CoreInterface.Stub.asInterface(service);
			try {
				if (getIntent().hasExtra("Call")) {
					ci.callExtension(getIntent().getStringExtra("Call"), getIntent().getStringExtra("Params"));
				} else if (getIntent().hasExtra("Settings")) {
					ci.showExtensionSettings(getIntent().getStringExtra("Settings"));
				}
			} catch (RemoteException error) {
			}
			// Finishes whether or not a request was sent; a RemoteException is ignored.
			finish();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent("rs.core.service");
		intent.setPackage("rs.core");
		// The bind below uses flags 0, which does not create the service, so it is started first.
		startService(intent);
		bindService(intent, CoreConnector, 0);
	}

	@Override
	protected void onDestroy() {
		unbindService(CoreConnector);
		super.onDestroy();
	}

}
