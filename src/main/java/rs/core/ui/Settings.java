/*
 * Settings screen that fills v_settings with property panels: a URL editor for the "ExtServer"
 * value and an update-server panel. showProps expands the chosen panel and collapses the rest. The
 * save menu item stores the panels in order and closes the screen only if every store succeeds.
 */
package rs.core.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import rs.core.R;
import rs.core.Utils;
import rs.core.ui.views.SettingsProps;
import rs.core.ui.views.URLEditor;

public class Settings extends Activity {

	private LinearLayout CONTENT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		CONTENT = (LinearLayout) findViewById(R.id.v_settings);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		URLEditor edit = (URLEditor) getLayoutInflater().inflate(R.layout.url_props, CONTENT, false);
		edit.setUrl(R.string.extension_server_url, "ExtServer");
		CONTENT.addView(edit, params);
		CONTENT.addView(getLayoutInflater().inflate(R.layout.update_server_props, CONTENT, false), params);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void showProps(SettingsProps v) {
		for (int i = 0; i < CONTENT.getChildCount(); i++) {
			// Every child must be a SettingsProps, or this cast throws.
			SettingsProps sProps = (SettingsProps) CONTENT.getChildAt(i);
			sProps.showDetails(v == sProps);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mi_save) {
			for (int i = 0; i < CONTENT.getChildCount(); i++) {
				View child = CONTENT.getChildAt(i);
				if (child instanceof SettingsProps) {
					// A failed store keeps the screen open; earlier panels stay stored and later
					// ones are not stored.
					if (!((SettingsProps) child).store()) {
						return true;
					}
				}
			}
			finish();
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the core service again on each resume.
		startService(Utils.CORE_SERVICE_INTENT);
	}
	
}
