/*
 * Shows two tabs: the extensions the core service has loaded, and an extension store read from a
 * server. The loaded list comes from the bound CoreInterface service through CoreServiceConnection
 * and ExtensionAdapter. The store list comes from an HTTP request whose base url is kept in
 * SettingsProvider under "ExtServer". Both lists share EXTENSIONS: the loaded adapter fills it,
 * and the store rows read it to choose between install, update and installed. A per-tab Reloader
 * shows the full-screen progress view, starts that tab's refresh and leaves the task to hide the
 * view again when it finishes.
 */
package rs.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import melvavik.json.JSONArray;
import melvavik.json.JSONObject;
import melvavik.utils.SimpleTaskExecutor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rs.core.CoreInterface;
import rs.core.R;
import rs.core.SettingsProvider;
import rs.core.Utils;
import rs.core.api.RSCoreLog;

public class Extensions extends Activity implements TabHost.TabContentFactory, TabHost.OnTabChangeListener {
	private static final String LOADED_EXT = "loaded";
	private static final String EXT_STORE = "store";
	private static final int BUFFER_SIZE = 8 * 1024;
	private ListView LV_LOADED, LV_STORE;
	/**
	 * Parsed list of loaded extensions. Each new ExtensionAdapter replaces it, and
	 * StoreHolder.update searches it by "Name" to compare versions.
	 */
	private JSONArray EXTENSIONS = new JSONArray();
	/**
	 * Bound in onResume and unbound in onPause; its _core is used for every remote call on this
	 * screen.
	 */
	private CoreServiceConnection CORE = new CoreServiceConnection();
	private TabHost TABS;
	/**
	 * Index 0 refreshes the loaded tab and index 1 the store tab; onTabChanged and the install
	 * task pick a reloader by this index.
	 */
	private Reloader[] PAGE_RELOADERS = new Reloader[] { 
			//Reloader for loaded extensions
			new Reloader() {

				@Override
				public void reloadImpl() {
					CORE.reloadExtensions();	
				}
			},
			//Reloader for the extension store
			new Reloader() {
				@Override
				public void reloadImpl() {
					new AsyncTask<Void, Void, String>() {
						private String url;

						@Override
						protected String doInBackground(Void... params) {
							// The "ExtServer" setting holds a JSON object; only its "url" field is
							// read and used as the base address of the store.
							Cursor cur = getContentResolver().query(SettingsProvider.CONTENT_URI_GET, null, "KEY=?", new String[]{"ExtServer"}, null);
							if (cur!=null && cur.moveToNext()){
								RSCoreLog.d(cur.getString(0));
								url = new JSONObject(cur.getString(0)).getString("url");
							}
							// Without a cursor the task ends with a null result, and onPostExecute
							// then takes its error branch.
							if (cur == null)
								return null;
							cur.close();
							try {
								// The store listing is fetched from "<url>/extensions.php" with 5
								// second connect and read timeouts.
								URL myFileUrl =new URL(url+"/extensions.php");
								HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
								conn.setConnectTimeout(5000);
								conn.setReadTimeout(5000);
								ByteArrayOutputStream data = new ByteArrayOutputStream();
								InputStream is=conn.getInputStream();
								byte B[] = new byte[BUFFER_SIZE]; 
								int l = 0;
								// Reads until read() returns 0 or -1, collecting the whole body in
								// memory before decoding it as UTF-8.
								while (true){
									l = is.read(B);
									if (l<=0)
										break;
									data.write(B,0,l);
								}
								conn.disconnect();
								String response = new String(data.toByteArray(), "UTF-8").trim();
								// Only a body that starts with "{" after trimming is passed on;
								// anything else becomes null.
								if (!response.startsWith("{"))
									response = null;
								return response;
							} catch (IOException ex) {
								RSCoreLog.e("Error while connection ", ex);
							}
							return null;
						}
						@Override
						protected void onPostExecute(String result) {
							// Runs on the UI thread, so the progress view can be hidden here
							// whether or not the request worked.
							PROGRESS.setVisibility(View.INVISIBLE);
							try {
								LV_STORE.setAdapter(new StoreAdapter(new JSONObject(result)));
							} catch (Exception e){
								AlertDialog.Builder dlg = new AlertDialog.Builder(Extensions.this);
								dlg.setMessage(getString(R.string.extension_store_not_available,url));
								dlg.setPositiveButton(android.R.string.ok, null);
								dlg.create().show();
								LV_STORE.setAdapter(new ArrayAdapter<String>(Extensions.this, R.layout.store_row));
							}
						}

					}.execute();
				}
			}
	};
	/**
	 * Starts on the loaded tab, which TabHost shows first; the options-menu reload always calls
	 * whichever reloader is stored here.
	 */
	private Reloader RELOADER = PAGE_RELOADERS[0];
	private View PROGRESS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		TABS = (TabHost) findViewById(android.R.id.tabhost);
		PROGRESS = findViewById(R.id.v_progress);
		// Consumes every touch while the progress view is visible, so the lists beneath it cannot
		// be used during a load.
		PROGRESS.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		LV_LOADED = new ListView(this);
		LV_LOADED.setPadding(6, 0, 6, 4);
		LV_STORE  = new ListView(this);
		LV_STORE.setPadding(6, 0, 6, 4);
		TABS.setup();
		TabHost.TabSpec ts = TABS.newTabSpec(LOADED_EXT);
		ts.setContent(this);
		ts.setIndicator(getString(R.string.loaded_ext));
		TABS.addTab(ts);
		ts = TABS.newTabSpec(EXT_STORE);
		ts.setContent(this);
		ts.setIndicator(getString(R.string.available_extensions));
		TABS.addTab(ts);
		TABS.setOnTabChangedListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		PROGRESS.setVisibility(View.VISIBLE);
		// Starting the service as well as binding it keeps it running after unbindService in
		// onPause.
		startService(Utils.CORE_SERVICE_INTENT);
		// Each bind ends in onServiceConnected, which fills the loaded list and hides the progress
		// view shown above.
		bindService(Utils.CORE_SERVICE_INTENT, CORE, Context.BIND_AUTO_CREATE);
	}
	@Override
	protected void onPause() {
		unbindService(CORE);
		super.onPause();
	}
	@Override
	public void onTabChanged(String tabId) {
		// The store is fetched only the first time its tab opens, while LV_STORE still has no
		// adapter.
		if (EXT_STORE.equals(tabId)){
			RELOADER = PAGE_RELOADERS[1];
			if (LV_STORE.getAdapter() == null){
				RELOADER.reload();
			}
		} else {
			RELOADER = PAGE_RELOADERS[0];
		}
	}
	@Override
	public View createTabContent(String tag) {
		// Called once for each tab added in onCreate; any tag other than LOADED_EXT gets the store
		// list.
		return LOADED_EXT.equals(tag)?LV_LOADED:LV_STORE;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mi_reload:
			RELOADER.reload();
			break;
		default:
			break;
		}
		return true;
	}
	/**
	 * reload() always makes the progress view visible before the work starts, and each reloadImpl
	 * hides it once it finishes.
	 */
	private abstract class Reloader {
		public void reload() {
			PROGRESS.setVisibility(View.VISIBLE);
			reloadImpl();
		}

		public abstract void reloadImpl();
	}
	private class ExtensionAdapter extends BaseAdapter  {

		/**
		 * Building the adapter also replaces the shared EXTENSIONS array, so store rows compare
		 * against the latest loaded list.
		 */
		public ExtensionAdapter(String json) {
			EXTENSIONS = new JSONArray(json);
		}

		@Override
		public int getCount() {
			return EXTENSIONS.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return EXTENSIONS.getJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the hash of the JSON object at that position, not the position itself.
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.extension_row, parent, false);
				convertView.setTag(new ScriptInfoHolder(convertView));
			}
			((ScriptInfoHolder)convertView.getTag()).update(getItem(position));
			return convertView;
		}
		private class ScriptInfoHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener{
			private TextView _name, _description;
			private ImageView _status, _icon;
			private PopupMenu _menu;
			private MenuItem _remove, _settings, _help;
			private String _info;
			
			
			public ScriptInfoHolder(View v) {
				_name = (TextView) v.findViewById(R.id.lbl_name);
				_description = (TextView) v.findViewById(R.id.lbl_description);
				_status = (ImageView) v.findViewById(R.id.iv_status);
				_icon = (ImageView) v.findViewById(R.id.iv_icon);
				View settings = v.findViewById(R.id.iv_settings);
				settings.setOnClickListener(this);
				
				_menu = new PopupMenu(Extensions.this, settings);
				getMenuInflater().inflate(R.menu.extension_menu, _menu.getMenu());
				_remove = _menu.getMenu().findItem(R.id.mi_extension_delete);
				_settings = _menu.getMenu().findItem(R.id.mi_extension_settings);
				_help = _menu.getMenu().findItem(R.id.mi_help);
				_menu.setOnMenuItemClickListener(this);				
			}
			public void update(JSONObject obj) {
				// _info keeps the extension name, which the menu actions pass to the service and
				// to HelpActivity.
				_info = obj.getString("Name");
				// Version is an integer, hundreds being the major part: 123 shows as " 1.23" and
				// 205 as " 2.05".
				_name.setText(_info+String.format(" %d.%02d",obj.getInt("Version")/100,obj.getInt("Version")%100));
				_description.setText(obj.getString("Description"));
				// The "Icon" field is Base64-encoded image data, decoded to bytes and then into a
				// bitmap.
				ByteArrayInputStream iconStream = new ByteArrayInputStream(Base64.decode(obj.getString("Icon"), Base64.DEFAULT));
				_icon.setImageBitmap(BitmapFactory.decodeStream(iconStream));
				_help.setEnabled(obj.getBoolean("hasHelp"));
				try {
					iconStream.close();
				} catch (IOException e) {
				}
				// Settings can be opened only when the extension is loaded and reports
				// "hasSettings"; a failed extension gets the fail icon and no settings.
				if (obj.getBoolean("Loaded")){
					_status.setImageResource(R.drawable.ic_ok);
					_settings.setEnabled(obj.getBoolean("hasSettings"));
				} else {
					_status.setImageResource(R.drawable.ic_fail);
					_settings.setEnabled(false);
				}
				// System extensions show "disable" in place of "remove"; both run the same
				// unloadExtension call.
				_remove.setTitle(obj.getBoolean("isSystem")?R.string.disable:R.string.remove);				
			}
			@Override
			public void onClick(View v) {
				_menu.show();
			}
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.mi_extension_settings:
					try {
						CORE._core.showExtensionSettings(_info);
					} catch (RemoteException e1) {
					}
					break;
				case R.id.mi_extension_delete:
					try {
						// After unloading, the list is refreshed through RELOADER, which reloads
						// the tab that is open.
						CORE._core.unloadExtension(_info);
						RELOADER.reload();
					} catch (RemoteException e2) {
						e2.printStackTrace();
					}
					break;
				case R.id.mi_help:
					startActivity(new Intent(Extensions.this, HelpActivity.class).putExtra("Extension", _info));
					break;
				default:
					break;
				}
				return true;
			}	
		}
	}	
	
	private class StoreAdapter extends BaseAdapter {
		/**
		 * Entries are read by position: the value is the extension's data and getKeyAt gives its
		 * name.
		 */
		private JSONObject STORE = new JSONObject();
		public StoreAdapter(JSONObject store) {
			STORE = store;
		}
		@Override
		public int getCount() {
			return STORE.length();
		}
		@Override
		public JSONObject getItem(int position) {
			return (JSONObject)STORE.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.store_row, parent, false);
				convertView.setTag(new StoreHolder(convertView));
			}
			((StoreHolder)convertView.getTag()).update(position);
			return convertView;
		}
		
		private class StoreHolder implements View.OnClickListener {
			private TextView _name, _description, _install;
			private ImageView _icon;
			private String E_NAME;
			private JSONObject _obj;
			private int _mode;
			public StoreHolder(View v) {
				_name = (TextView) v.findViewById(R.id.lbl_name);
				_description = (TextView) v.findViewById(R.id.lbl_description);
				_icon = (ImageView) v.findViewById(R.id.iv_icon);
				_install = (TextView) v.findViewById(R.id.v_install);
				_install.setOnClickListener(this);
				
			}
			public void update(int position) {
				_obj = (JSONObject) STORE.get(position);
				// The store entry's key is used as the extension name and matched against "Name"
				// in EXTENSIONS.
				E_NAME = STORE.getKeyAt(position);
				int v = _obj.getInt("Version");
				_name.setText(E_NAME+String.format(" %d.%02d",v/100,v%100));
				_description.setText(_obj.getString("Description"));
				// "icon" is read as a Bitmap already held in the object; without it the default
				// module icon is shown.
				if (_obj.has("icon") && _obj.get("icon")!=null){
					_icon.setImageBitmap((Bitmap) _obj.get("icon"));
				} else {
					_icon.setImageResource(R.drawable.ic_launcher_default_module_icon);
				}
				JSONObject existsObj = null;
				// Stops at the first loaded extension with the same name.
				for (int i=0;i<EXTENSIONS.length() && existsObj==null;i++){
					JSONObject ext = EXTENSIONS.getJSONObject(i);
					if (E_NAME.equals(ext.getString("Name"))){
						existsObj = ext;
					}
				}
				// _mode is 1 when the store version is higher (update), 0 when it is equal or
				// lower (button disabled), and 2 when the extension is not loaded (install).
				if (existsObj!=null){
					if (existsObj.getInt("Version") < _obj.getInt("Version")){
						//Update
						_install.setText(R.string.update);
						_install.setEnabled(true);
						_mode = 1;
					} else {
						_install.setText(R.string.installed);
						_install.setEnabled(false);
						_mode = 0;
					}
				} else {
					_mode = 2;
					_install.setText(R.string.install);
					_install.setEnabled(true);
				}
			}
			@Override
			public void onClick(View v) {
				// An update unloads the old extension first; if that remote call fails, nothing is
				// downloaded.
				if (_mode == 1){
					try {
						CORE._core.unloadExtension(E_NAME);
					} catch (RemoteException e) {
						return;	
					}
				}
				// The store entry's "id" names the bundle file to download.
				new ExtensionLoader().execute(_obj.getString("id"));
			}
			private class ExtensionLoader extends AsyncTask<String, Integer, Boolean> {
				private ProgressDialog _dialog;
				
				@Override
				protected void onPreExecute() {
					_dialog = new ProgressDialog(Extensions.this);
					_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					_dialog.setCancelable(false);
					_dialog.setCanceledOnTouchOutside(false);
					_dialog.setMessage(getString(R.string.installing));
					_dialog.show();
					super.onPreExecute();
				}
				
				@Override
				protected void onProgressUpdate(Integer... values) {
					_dialog.setMessage(getString(R.string.installing));
					// The first update carries two values, the start and the content length as
					// maximum; later ones carry only the byte count read so far.
					if (values.length>1)
						_dialog.setMax(values[1]);
					_dialog.setProgress(values[0]);
				}
				@Override
				protected Boolean doInBackground(String... params) {
					Cursor cur = getContentResolver().query(SettingsProvider.CONTENT_URI_GET, null, "KEY=?", new String[]{"ExtServer"}, null);
					String url = null;
					if (cur!=null && cur.moveToNext()){
						RSCoreLog.d(cur.getString(0));
						url = new JSONObject(cur.getString(0)).getString("url");
					}
					if (cur!=null)
						cur.close();
					if (url == null)
						return false;

					// Bundles are saved in an "RS" folder on external storage, first to
					// "bundle.tmp" and then renamed.
					File dir = new File(Environment.getExternalStorageDirectory(), "RS");
					dir.mkdir();
					File tmpFile = new File(dir, "bundle.tmp");
					try {
						File b = new File(dir, params[0]+".bundle");
						String dirPath = dir.getCanonicalPath() + File.separator;
						// The canonical path of "<id>.bundle" must lie inside the RS folder; an id
						// such as "../x" resolves outside it, and the install stops.
						if (!b.getCanonicalPath().startsWith(dirPath)) {
							return false;
						}
						// The bundle is downloaded from "<url>/<id>.bundle", using the same server
						// setting as the store listing.
						URL myFileUrl = new URL(url+"/"+params[0]+".bundle");
						HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
						conn.setConnectTimeout(5000);
						InputStream is=conn.getInputStream();
						OutputStream fos = new FileOutputStream(tmpFile);
						
						byte B[] = new byte[1024]; 
						int l = 0;
						int read = 0;
						publishProgress(0, conn.getContentLength());
						while ((l=is.read(B))>0){
							read += l;
							fos.write(B, 0, l);
							publishProgress(read);
						}
						fos.close();
						conn.disconnect();
						// An empty download counts as a failure; otherwise the temporary file is
						// renamed to its final name.
						if (read>0){
							tmpFile.renameTo(b);
						} else {
							return false;
						}
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					} finally {
						// Removes the temporary file on any exit that did not end in a rename,
						// including an IOException.
						if (tmpFile.exists())
							tmpFile.delete();
					}
					return true;
				}
				@Override
				protected void onPostExecute(Boolean result) {
					_dialog.dismiss();
					if (result){
						// A successful install refreshes the loaded tab, whichever tab is open.
						PAGE_RELOADERS[0].reload();
					}
				}
			}
		}	
	}
	private class CoreServiceConnection implements ServiceConnection {
		private CoreInterface _core;
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			_core = CoreInterface.Stub.asInterface(service);
			try {
				// If getExtensions fails, the loaded list keeps its previous adapter, but the
				// progress view is still hidden.
				LV_LOADED.setAdapter(new ExtensionAdapter(_core.getExtensions()));
			} catch (RemoteException e) {
			}
			PROGRESS.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_core = null;
		}
		public void reloadExtensions(){
			// Clearing the adapter empties the list while the reload runs.
			LV_LOADED.setAdapter(null);
			// The remote reload and list calls run on a background executor, and the result goes
			// back to the UI thread through runOnUiThread.
			SimpleTaskExecutor.getInstance().execute(new Runnable() {
				private String result = null;
				@Override
				public void run() {
					try {
						_core.reloadExtensions();
						result = _core.getExtensions();
					} catch (RemoteException e) {
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (result != null){
								LV_LOADED.setAdapter(new ExtensionAdapter(result));
								// Store rows read EXTENSIONS, which the new adapter has just
								// replaced, so they are redrawn to show correct install states.
								if (LV_STORE.getAdapter() instanceof StoreAdapter){
									((StoreAdapter)LV_STORE.getAdapter()).notifyDataSetInvalidated();
								}
							}
							PROGRESS.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
		}
	}
}
