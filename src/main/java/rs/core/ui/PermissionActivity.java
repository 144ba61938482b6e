/*
 * On Android M and later, asks for whichever listed permissions are not yet granted; otherwise it
 * finishes at once. When the request returns, any denial ends the whole process, and full approval
 * initialises the driver through Application before finishing.
 */
package rs.core.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import rs.core.Application;

public class PermissionActivity extends Activity {

	private static final int REQUEST_PERMISSIONS = 1000;

	public static final String[] PERMISSIONS = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH,
			Manifest.permission.READ_PHONE_STATE };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> list = new ArrayList<String>();
			for (String p : PERMISSIONS) {
				if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(p)) {
					list.add(p);
				}
			}
			if (!list.isEmpty()) {
				requestPermissions(list.toArray(new String[list.size()]), REQUEST_PERMISSIONS);
				// Stays open so onRequestPermissionsResult can handle the answer.
				return;
			}
		}
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSIONS && grantResults != null) {
			for (int res : grantResults) {
				if (res != PackageManager.PERMISSION_GRANTED) {
					System.exit(-1);
					return;
				}
			}
		}
		// Also reached for another request code or null results, so the driver is initialised in
		// those cases too.
		Application.getInstance().initDriver();
		finish();
	}

}
