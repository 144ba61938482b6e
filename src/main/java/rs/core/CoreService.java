/*
 * Runs as an Android service that hands bound clients a CoreInterface binder, and most of its
 * methods forward to the Application singleton's driver (barcode reader, keyboard, NFC) or to its
 * loaded extensions. onCreate builds the Application, the main-thread handler and the persisted
 * "don't ask" flag, and the binder methods use all three. callExtension resolves
 * "extension:method" names and invokes the method by reflection with JSON-encoded arguments. When
 * the extension is missing, it can offer a dialog to download a bundle through DownloadManager.
 * DOWNLOAD_RECEIVER then reloads the script files once a download completes.
 */
package rs.core;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import melvavik.json.JSONArray;
import melvavik.json.JSONObject;
import melvavik.utils.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;

import rs.core.api.CoreExtension;
import rs.core.api.RSCoreLog;
import rs.core.data.ScriptResult;
import rs.core.hw.Barcode;
import rs.core.hw.HWDevice;
import rs.core.ui.PermissionActivity;
import rs.core.ui.SuperUser;

public class CoreService extends Service
{
	/**
	 * Cached by getDeviceModel from the driver's library name whenever it is still null or empty.
	 */
	public static String Model = null;

	/**
	 * Preference key that stores the "don't ask again" choice; onCreate reads it and the neutral
	 * dialog button writes it.
	 */
	private static final String IGNORE_REQUEST_TAG = "Ignore";

	/**
	 * Handler on the main looper; binder methods post dialog and settings UI through it rather
	 * than touching UI from the calling thread.
	 */
	private Handler _handler;
	/**
	 * When true, callExtension returns null for an unknown extension without offering a download.
	 */
	private boolean _ignore;

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Creates the Application that the binder methods later reach through
		// Application.getInstance().
		new Application(this);

		// Stops at the first permission not granted, so at most one PermissionActivity is started
		// per onCreate.
		for (String permission : PermissionActivity.PERMISSIONS)
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			{
				// A Service context has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				startActivity(new Intent(this, PermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			}

		_handler = new Handler(getMainLooper());

		_ignore = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(IGNORE_REQUEST_TAG, false);
	}

	@Override
	public void onDestroy()
	{
		// unregisterReceiver throws IllegalArgumentException if the receiver was never registered
		// or already unregistered itself in onReceive; either case is ignored here.
		try
		{
			unregisterReceiver(DOWNLOAD_RECEIVER);
		}
		catch (IllegalArgumentException ex)
		{
		}
		Application.getInstance().release();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	private final CoreInterface.Stub mBinder = new CoreInterface.Stub()
	{
		private ExecutorService _executor = null;

		@Override
		public boolean isSymbologyEnabled(int index) throws RemoteException
		{
			Log.e("RSCore_Debug", "isSymbologyEnabled enter");
			try
			{
				if (Application.getInstance().driver().barcodeReader() == null)
					return false;

				// index is taken as an ordinal of BarcodeTypes, so a value outside
				// 0..values().length-1 throws ArrayIndexOutOfBoundsException.
				return Application.getInstance().driver().barcodeReader().isSymbologyEnabled(Barcode.BarcodeTypes.values()[index]);
			}
			finally
			{
				Log.e("RSCore_Debug", "isSymbologyEnabled leave");
			}
		}

		@Override
		public void setSymbologyEnabled(int index, boolean state) throws RemoteException
		{
			Log.e("RSCore_Debug", "setSymbologyEnabled enter");
			try
			{
				if (Application.getInstance().driver().barcodeReader() != null)
					Application.getInstance().driver().barcodeReader().setSymbologyEnabled(Barcode.BarcodeTypes.values()[index], state);
			}
			finally
			{
				Log.e("RSCore_Debug", "setSymbologyEnabled leave");
			}
		}

		@Override
		public String callExtension(String functionWithExtension, String args)
		{
			// Returns null for a null or empty name, a name with no colon, an unknown extension or
			// no matching method. Otherwise it returns a JSON object string, which is "{}" when
			// the method returns null or fails.
			if (functionWithExtension == null || functionWithExtension.isEmpty())
				return null;

			// Expected form is "extension:method"
			final String[] parts = functionWithExtension.split(":");

			// For example "scanner" alone gives one part and returns null; "a:b:c" uses "a" as the
			// extension and "b" as the method.
			if (parts.length == 1)
				return null;

			CoreExtension extension = Application.getInstance().getExtension(parts[0]);

			if (extension == null)
			{
				// The dialog is shown asynchronously, so this call returns null even if the user
				// then accepts the download.
				if (!_ignore)
					_handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(CoreService.this);
							builder.setTitle(R.string.app_name);
							builder.setMessage(getString(R.string.ask_for, parts[0]));
							builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The bundle is named after the extension, e.g. "scanner"
									// becomes RSFOLDER/scanner.bundle.
									File destination = new File(Application.RSFOLDER, parts[0] + ".bundle");

									try
									{
										File base = new File(Application.RSFOLDER, ".").getCanonicalFile();

										// Only proceeds when the canonical destination sits
										// directly in RSFOLDER; a name like "../x" or "sub/x"
										// resolves elsewhere and the click does nothing.
										if (!base.equals(destination.getCanonicalFile().getParentFile()))
											return;
									}
									catch (IOException ex)
									{
										return;
									}

									// The receiver is registered before the download is enqueued,
									// so the completion broadcast arrives while it is listening;
									// it unregisters itself on the first completion it sees.
									registerReceiver(DOWNLOAD_RECEIVER, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

									DownloadManager manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

									// The server base comes from the "ExtServer" settings record
									// that DB.onCreate seeds.
									String url = DB.getInstance(CoreService.this).getValue("ExtServer").getString(DB.URL_KEY);

									url += "/get?name=" + URLEncoder.encode(parts[0]);

									DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
									
									request.setDestinationUri(Uri.fromFile(destination));
									
									manager.enqueue(request);
								}
							});

							builder.setNegativeButton(android.R.string.no, null);
							builder.setNeutralButton(R.string.no_ask_more, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									_ignore = true;

									PreferenceManager.getDefaultSharedPreferences(CoreService.this).edit().putBoolean(IGNORE_REQUEST_TAG, true).commit();
								}
							});

							AlertDialog dialog = builder.create();
							// A Service has no activity window token, so the dialog needs a system
							// alert window type to be shown.
							dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
							dialog.show();
						}
					});

				return null;
			}

			// args must be a JSON array whose length equals the target method's parameter count.
			JSONArray jsonArray = new JSONArray(args);

			Class<?> extClass = extension.getClass();

			Object[] arguments = new Object[0];

			Method method = null;

			// Find the first method with the requested name and matching argument count, walking up the hierarchy
			while (extClass != Object.class && method == null)
			{
				Method[] methods = extClass.getDeclaredMethods();

				for (Method m : methods)
					if (parts[1].equals(m.getName()))
					{
						Class<?>[] params = m.getParameterTypes();

						if (params == null)
							params = new Class<?>[0];

						// A same-named overload with a different arity is skipped and the scan
						// goes on.
						if (params.length != jsonArray.length())
							continue;

						for (int i = 0; i < jsonArray.length(); i++)
							if (Bundle.class.isAssignableFrom(params[i]))
								try
								{
									// Bundles arrive as base64-encoded parcel data
									Parcel parcel = Parcel.obtain();

									byte[] data = Base64.decode(jsonArray.getString(i), Base64.NO_WRAP);

									parcel.unmarshall(data, 0, data.length);
									// unmarshall leaves the position at the end of the data, so it
									// is rewound before the Bundle reads from it.
									parcel.setDataPosition(0);

									Bundle bundle = new Bundle();

									bundle.readFromParcel(parcel);

									parcel.recycle();

									arguments = ArrayUtils.add(arguments, bundle);

								} catch (Exception ex)
								{
									Log.d("RSCore", "Calling " + functionWithExtension + " fail " + ex);
									return null;
								}
							else
								arguments = ArrayUtils.add(arguments, jsonArray.pack(i, params[i]));

						method = m;
						break;
					}

				extClass = extClass.getSuperclass();
			}

			if (method == null)
				return null;

			JSONObject json = new JSONObject();

			try
			{
				// Needed because getDeclaredMethods may have matched a private or otherwise
				// inaccessible method.
				method.setAccessible(true);

				// Exceptions from invoke, including ones thrown inside the extension method, are
				// logged and leave json empty, so the caller gets "{}".
				Object result = method.invoke(extension, arguments);

				if (result != null)
					json.put("Result", result);

			}
			catch (Exception ex)
			{
				Log.d("RSCore", "Calling " + functionWithExtension + " fail2 " + ex);
				ex.printStackTrace();
			}

			return json.toString();
		}

		@Override
		public String getExtensions() throws RemoteException
		{
			// Builds one JSON object per extension wrapper, whether it is loaded or not.
			JSONArray ret = new JSONArray();

			for (Application.ExtensionWraper wrapper : Application.getInstance().extensions())
			{
				JSONObject ext = new JSONObject();
				

				ext.put("Name", wrapper.name());
				ext.put("Version", wrapper.version());
				ext.put("Description", wrapper.description());
				ext.put("Loaded", wrapper.isLoaded());
				ext.put("isSystem", false);
				ext.put("Icon", wrapper.container().getIcon());
				// extension() is consulted only for loaded wrappers; unloaded ones report
				// hasSettings as false.
				ext.put("hasSettings", wrapper.isLoaded() ? wrapper.extension().hasSettings() : false);
				ext.put("hasHelp", wrapper.container().hasHelp());

				ret.put(ext);
			}

			return ret.toString();
		}

		@Override
		public boolean isExtensionsLoaded() throws RemoteException
		{
			return Application.getInstance().isScriptsLoaded();
		}

		@Override
		public void reloadExtensions() throws RemoteException
		{
			try
			{
				Application.getInstance().reloadScriptFiles();
			}
			catch (Exception ex)
			{
				// Reload errors are logged and not passed back to the client.
				RSCoreLog.e("Error reload ", ex);
			}
		}

		@Override
		public void fireNfc(Tag tag) throws RemoteException
		{
			Log.e("RSCore_Debug", "fireNfc enter");
			try
			{
				if (Application.getInstance().driver().NFC().isEnabled())
					Application.getInstance().driver().NFC().onNewTag(tag);
			}
			finally
			{
				Log.e("RSCore_Debug", "fireNfc enter");
			}
		}

		@Override
		public String getDeviceModel() throws RemoteException
		{
			// Fills the static cache once; the return value is still read from the driver on every
			// call.
			if (Model == null || Model.equals(""))
				Model = Application.getInstance().driver().getLibraryName();

			return Application.getInstance().driver().getLibraryName();
		}

		@Override
		public void showExtensionSettings(String ext) throws RemoteException
		{
			Log.e("RSCore_Debug", "showExtensionSettings enter");
			try
			{
				final CoreExtension extension = Application.getInstance().getExtension(ext);

				if (extension == null || !extension.hasSettings())
					return;

				// Settings UI runs on the main thread; this method returns before it is shown.
				_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						extension.showSettings(CoreService.this);
					}
				});
			}
			finally
			{
				Log.e("RSCore_Debug", "showExtensionSettings leave");
			}
		}

		@Override
		public void unloadExtension(String ext) throws RemoteException
		{
			Log.e("RSCore_Debug", "unloadExtension enter");
			try
			{
				Application.getInstance().unloadExtension(ext);
			}
			finally
			{
				Log.e("RSCore_Debug", "unloadExtension leave");
			}
		}

		@Override
		public byte[] readFile(String ext, String name) throws RemoteException
		{
			// Returns the whole stream of the named entry in the extension's container, or null
			// when the wrapper or entry is missing or a read fails.
			Log.e("RSCore_Debug", "extension: " + ext + " name: " + name);

			Application.ExtensionWraper wraper = Application.getInstance().getWrapper(ext);

			if (wraper == null)
				return null;

			InputStream stream = wraper.container().open(name);

			if (stream == null)
				return null;

			byte[] buffer = new byte[1024];
			byte[] ret = new byte[0];

			int read;

			try
			{
				// Reads in 1024-byte chunks and appends each one; for example, 2500 bytes arrive
				// as 1024, 1024 and 452.
				while ((read = stream.read(buffer)) > 0)
				{
					ret = ArrayUtils.merge(ret, buffer, read);
				}

				stream.close();

				Log.e("RSCore_Debug", "result: " + ret);
			}
			catch (IOException e)
			{
				Log.e("RSCore_Debug", "null");
				try
				{
					stream.close();
				}
				catch (IOException ex)
				{
				}
				return null;
			}

			return ret;
		}

		@Override
		public boolean isDeviceAvailable(String deviceName) throws RemoteException
		{
			Log.e("RSCore_Debug", "isDeviceAvailable enter");
			try
			{
				HWDevice device = getDeviceByName(deviceName);

				if (device == null)
					return false;

				return device.isAvailable();
			}
			finally
			{
				Log.e("RSCore_Debug", "isDeviceAvailable leave");
			}
		}

		// Looks up a driver accessor method with the given name that returns an HWDevice
		private HWDevice getDeviceByName(String deviceName)
		{
			Class<?> clazz = Application.getInstance().driver().getClass();

			Method[] methods;

			// deviceName must equal a driver method name whose return type is an HWDevice, e.g.
			// one of the accessors used elsewhere here such as barcodeReader, keyboard or NFC.
			while (clazz != Object.class)
			{
				methods = clazz.getDeclaredMethods();

				for (Method m : methods)
					if (m.getName().equals(deviceName) && HWDevice.class.isAssignableFrom(m.getReturnType()))
						try
						{
							return (HWDevice)m.invoke(Application.getInstance().driver());
						}
						catch (Exception ex)
						{
							// A failed invoke ends the scan of this class only; the loop still
							// moves on to the superclass.
							break;
						}

				clazz = clazz.getSuperclass();
			}

			return null;
		}

		@Override
		public boolean isDeviceEnable(String deviceName) throws RemoteException
		{
			Log.e("RSCore_Debug", "isDeviceEnable enter");
			try
			{
				HWDevice device = getDeviceByName(deviceName);

				if (device == null)
					return false;

				boolean ret = device.isEnabled();
				RSCoreLog.d("State of " + device.getClass().getName() + " is " + ret);

				return ret;
			}
			finally
			{
				Log.e("RSCore_Debug", "isDeviceEnable leave");
			}
		}

		@Override
		public void setDeviceEnabled(String deviceName, boolean enable) throws RemoteException
		{
			Log.e("RSCore_Debug", "setDeviceEnabled enter");
			try
			{
				HWDevice device = getDeviceByName(deviceName);

				if (device != null)
					device.setEnabled(enable);
			}
			finally
			{
				Log.e("RSCore_Debug", "setDeviceEnabled leave");
			}
		}

		@Override
		public void subscribe(String name) throws RemoteException
		{
			Log.e("RSCore_Debug", "subscribe enter");
			try
			{
				// The name is forwarded unchanged to the driver's own registerReceiver, not the
				// Context method.
				Application.getInstance().driver().registerReceiver(name);
			}
			finally
			{
				Log.e("RSCore_Debug", "subscribe leave");
			}
		}

		@Override
		public void unsubscribe(String name) throws RemoteException
		{
			Log.e("RSCore_Debug", "unsubscribe enter");
			try
			{
				Application.getInstance().driver().unregisterReceiver(name);
			}
			finally
			{
				Log.e("RSCore_Debug", "unsubscribe leave");
			}
		}

		@Override
		public String availableDevices() throws RemoteException
		{
			// Builds a comma-separated list, e.g. "barcodeReader,NFC" when the keyboard is
			// unavailable. Only the barcode reader is null-checked.
			String ret = "";

			if (Application.getInstance().driver().barcodeReader() != null && Application.getInstance().driver().barcodeReader().isAvailable())
				ret += "barcodeReader";

			if (Application.getInstance().driver().keyboard().isAvailable())
			{
				if (!ret.isEmpty())
					ret += ",";

				ret += "keyboard";
			}

			if (Application.getInstance().driver().NFC().isAvailable())
			{
				if (!ret.isEmpty())
					ret += ",";

				ret += "NFC";
			}


			return ret;
		}

		@Override
		public Intent getResultIntent(String extName) throws RemoteException
		{
			Log.e("RSCore_Debug", "extension: " + extName);
			Log.e("RSCore_Debug", "getResultIntent enter");
			try
			{
				CoreExtension ext = Application.getInstance().getExtension(extName);

				return ext == null ? null : ext.getResultIntent();
			}
			finally
			{
				Log.e("RSCore_Debug", "getResultIntent leave");
			}
		}

		@Override
		public void nfcWrite(String data) throws RemoteException
		{
			Log.e("RSCore_Debug", "nfcWrite enter");
			try
			{
				Application.getInstance().driver().NFC().write(data);
			}
			finally
			{
				Log.e("RSCore_Debug", "nfcWrite leave");
			}
		}

		@Override
		public String nfcWriteMap()
		{
			Log.e("RSCore_Debug", "nfcWriteMap enter");
			try
			{
				return Application.getInstance().driver().NFC().getWriteMap();
			}
			finally
			{
				Log.e("RSCore_Debug", "nfcWriteMap leave");
			}
		}

		@Override
		public void nfcWriteDone(String block, String data)
		{
			Log.e("RSCore_Debug", "nfcWriteDone enter");
			try
			{
				Application.getInstance().driver().NFC().writeDone(block, data);
			}
			finally
			{
				Log.e("RSCore_Debug", "nfcWriteDone leave");
			}
		}


		@Override
		public String getDeviceId() throws RemoteException
		{
			return Application.getInstance().DEVICE_ID;
		}

		@Override
		public String getDeviceSerial()
		{
			Log.e("RSCore_Debug", "getDeviceSerial enter");
			try
			{
				RSCoreLog.d("Request device serial ");

				String serial = Application.getInstance().getSerial();

				RSCoreLog.d("Result is " + serial);

				return serial;
			}
			finally
			{
				Log.e("RSCore_Debug", "getDeviceSerial enter");
			}
		}

		@Override
		public boolean setNFCKey(String key) throws RemoteException
		{
			Log.e("RSCore_Debug", "setNFCKey enter");
			try
			{
				// Returns false without trying the key when NFC is not available.
				if (!Application.getInstance().driver().NFC().isAvailable())
					return false;

				return Application.getInstance().driver().NFC().setMifareKey(key);
			}
			finally
			{
				Log.e("RSCore_Debug", "setNFCKey leave");
			}
		}

		@Override
		public void executeScenario(String scenario)
		{
			Log.d("RSCore_Debug", "executeScenario enter: " + scenario);
			try
			{
				// Runs the scenario with no ScriptResult; executeScenarioWithResult passes the
				// caller's one instead.
				new SuperUser(Application.getInstance(), null).execute(scenario);
			}
			finally
			{
				Log.e("RSCore_Debug", "executeScenario leave");
			}
		}

		@Override
		public void executeScenarioWithResult(String scenario, ScriptResult user) throws RemoteException
		{
			new SuperUser(Application.getInstance(), user).execute(scenario);
		}
	};

	/**
	 * Listens for every DownloadManager completion, not a specific download id. The first one
	 * received unregisters the receiver and reloads the script files.
	 */
	private BroadcastReceiver	DOWNLOAD_RECEIVER	= new BroadcastReceiver()
													{
														@Override
														public void onReceive(Context context, Intent intent)
														{
															String action = intent.getAction();

															if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
															{
																unregisterReceiver(this);

																Application.getInstance().reloadScriptFiles();
															}
														}
													};
}
