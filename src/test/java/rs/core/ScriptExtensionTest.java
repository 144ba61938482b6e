/*
 * Before each test, setUp writes extension bundles to the RS folder on external storage. Each
 * bundle is a zip with __info__.json and usually an __init__.rcs script. setUp also adds one
 * bundle through the app's assets together with a settings file to import, overrides the serial
 * property, then starts CoreService and binds its CoreInterface. The tests act through that binder
 * and Application.getInstance(): they list bundles and icons, call extension methods with JSON
 * argument arrays, read bundle files, unload and reload, drive the settings and download dialogs,
 * and check result intents, scenario scripts and device info. Dialog work runs on the main looper,
 * so the tests idle it after each call that shows or answers a dialog.
 */
package rs.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import melvavik.json.JSONArray;
import melvavik.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import rs.core.api.CoreExtension;
import rs.core.data.ScriptResult;
import rs.core.ui.ServiceActivity;

/**
 * Extension bundles loaded, listed, called and unloaded through CoreService's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptExtensionTest {
	/**
	 * Declares one parameter of each kind the settings dialog shows, in row order. It counts
	 * onParamsChanged calls in a public field that is read by reflection, and offers add, get and
	 * answer as methods to call. The script's last expression yields the extension object.
	 */
	static final String CALC = "import rs.core.api.*;\nimport android.os.Bundle;\nimport android.content.Intent;\n"
			+ "public class Calc extends CoreExtension {\n"
			+ "	public int changes;\n"
			+ "	public void onLoad() {\n"
			+ "		PARAMS().declare(\"on\", \"On\", DataType.bool);\n"
			+ "		PARAMS().declare(\"num\", \"Num\", DataType.decimal, \"1\");\n"
			+ "		PARAMS().declare(\"mode\", \"Mode\", DataType.string);\n"
			+ "		PARAMS().declare(\"site\", \"Site\", DataType.link, \"http://127.0.0.1/\");\n"
			+ "		PARAMS().declareReference(\"size\", \"Size\", \"S\", \"M\", \"L\");\n"
			+ "		PARAMS().declare(\"key\", \"Key\", DataType.keycode);\n"
			+ "	}\n"
			+ "	public boolean hasSettings() { return true; }\n"
			+ "	public void onParamsChanged() { changes++; }\n"
			+ "	public int add(int a, int b) { return a + b; }\n"
			+ "	public String get(Bundle b) { return b.getString(\"k\"); }\n"
			+ "	public void answer(String action) { setResultIntent(new Intent(action)); }\n"
			+ "}\nnew Calc();\n";
	/**
	 * Takes the name, the version and extra members; the extra text, when given, starts with a
	 * comma.
	 */
	static final String INFO = "{\"Name\":\"%s\",\"Version\":%d,\"Description\":\"D\"%s}";

	CoreInterface core;

	/** Writes a bundle: entries are name, content (String or byte[]) pairs. */
	public static void bundle(File file, Object... entries) throws Exception {
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry((String) entries[i]));
			// Strings are written as UTF-8, which the long Cyrillic test relies on.
			zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
		}
		zip.close();
	}

	static String info(String name, int version, String more) {
		return String.format(INFO, name, version, more);
	}

	/**
	 * Bundles and import files here are picked up by the service, as the tests show.
	 */
	static File rs(String name) {
		return new File(Environment.getExternalStorageDirectory(), "RS/" + name);
	}

	@Before
	public void setUp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
		// calc1 and calc2 share a name, and the list shows version 2 only; calc1 is loaded after
		// unloading deletes calc2.
		bundle(rs("calc1.bundle"), "__info__.json", info("calc", 1, ""), "__init__.rcs", CALC);
		bundle(rs("calc2.bundle"), "__info__.json", info("calc", 2, ""), "__init__.rcs", CALC,
				"help.html", "<b>help</b>", "icon.png", png.toByteArray());
		// future needs a CoreVersion far too high and noinit has no script, so neither is listed.
		// broken is listed, but its script does not compile and it does not load.
		bundle(rs("future.bundle"), "__info__.json", info("future", 1, ",\"CoreVersion\":999999"), "__init__.rcs", "new Object();");
		bundle(rs("noinit.bundle"), "__info__.json", info("noinit", 1, ""));
		bundle(rs("broken.bundle"), "__info__.json", info("broken", 1, ""), "__init__.rcs", "this is not java(");
		// a bundle in the app's assets (a zip added to the app's asset paths), and settings to import for it
		File asset = new File(RuntimeEnvironment.getApplication().getCacheDir(), "asset.bundle");
		bundle(asset, "__info__.json", info("asset", 1, ""), "__init__.rcs", "import rs.core.api.*;\n"
				+ "class Asset extends CoreExtension { void onLoad() { PARAMS().declare(\"mode\", \"Mode\", DataType.string); } }\nnew Asset();");
		// Zipping the bundle under assets/bundles/ and adding the zip as an asset path makes it an
		// asset of the app.
		File apk = new File(asset.getParentFile(), "assets.zip");
		bundle(apk, "assets/bundles/asset.bundle", Files.readAllBytes(asset.toPath()));
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getAbsolutePath());
		rs("import").mkdirs();
		// The Data member is itself JSON text, a list of name, type and value entries; here it
		// sets mode to fast.
		Files.write(rs("import/asset.settings.json").toPath(), ("{\"Extension\":\"asset\",\"Version\":1,\"Data\":"
				+ "\"[{\\\"name\\\":\\\"mode\\\",\\\"type\\\":\\\"string\\\",\\\"value\\\":\\\"fast\\\"}]\"}").getBytes());

		// getDeviceSerial reads its value from this property.
		ShadowSystemProperties.override("persist.sys.product.serialno", "SN42");
		CoreService service = Start.startService();
		core = CoreInterface.Stub.asInterface(service.onBind(Utils.CORE_SERVICE_INTENT));
	}

	CoreExtension calc() {
		return Application.getInstance().getExtension("calc");
	}

	@Test
	public void bundlesAreLoadedAndListed() throws Exception {
		assertTrue(core.isExtensionsLoaded());
		JSONArray list = new JSONArray(core.getExtensions());
		JSONObject calc = null, broken = null, own = null;
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			if ("calc".equals(o.getString("Name"))) calc = o;
			if ("broken".equals(o.getString("Name"))) broken = o;
			if ("RSCore".equals(o.getString("Name"))) own = o;
		}
		assertEquals(4, list.length()); // RSCore, calc, broken, asset
		// The core's own entry is listed and loaded.
		assertTrue(own.getBoolean("Loaded"));
		assertEquals(2, calc.getInt("Version"));
		assertEquals("D", calc.getString("Description"));
		assertTrue(calc.getBoolean("Loaded") && calc.getBoolean("hasSettings") && calc.getBoolean("hasHelp"));
		assertFalse(calc.getBoolean("isSystem"));
		// The 3 by 2 PNG from setUp comes back as calc's icon. broken has no icon.png, so it gets
		// the default module icon.
		assertEquals(3, icon(calc).getWidth());
		assertFalse(broken.getBoolean("Loaded") || broken.getBoolean("hasSettings") || broken.getBoolean("hasHelp"));
		Bitmap def = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.ic_launcher_default_module_icon);
		assertTrue(icon(broken).sameAs(def));
		// the asset bundle is loaded and the imported settings are restored, their file removed
		assertTrue(Application.getInstance().isExtensionAvailable("asset"));
		assertEquals("fast", Application.getInstance().getExtension("asset").PARAMS().getString("mode"));
		assertFalse(rs("import/asset.settings.json").exists());
	}

	@Test
	public void importedSettingsOutliveReload() throws Exception {
		// The imported value must survive a reload even though the import file was deleted on the
		// first load.
		core.reloadExtensions();
		assertEquals("fast", Application.getInstance().getExtension("asset").PARAMS().getString("mode"));
	}

	@Test
	public void longCyrillicTextIsDecodedWhole() throws Exception {
		// 1000 two-byte UTF-8 letters, used in both the description and a setting value; both must
		// come back whole.
		String ru = "д".repeat(1000);
		bundle(rs("ru1.bundle"), "__info__.json", "{\"Name\":\"ru1\",\"Version\":1,\"Description\":\"" + ru + "\"}", "__init__.rcs", CALC);
		Files.write(rs("import/ru1.settings.json").toPath(), ("{\"Extension\":\"ru1\",\"Version\":1,\"Data\":\"[{\\\"name\\\":"
				+ "\\\"mode\\\",\\\"type\\\":\\\"string\\\",\\\"value\\\":\\\"" + ru + "\\\"}]\"}").getBytes("UTF-8"));
		core.reloadExtensions();
		assertEquals(ru, Application.getInstance().getWrapper("ru1").description());
		assertEquals(ru, Application.getInstance().getExtension("ru1").PARAMS().getString("mode"));
	}

	static Bitmap icon(JSONObject ext) {
		// Icon holds the PNG as Base64 text.
		byte[] png = Base64.decode(ext.getString("Icon"), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	@Test
	public void extensionIsCalledReadAndUnloaded() throws Exception {
		// Calls name extension:method and pass a JSON array of arguments; the return value comes
		// back under Result.
		assertEquals("{\"Result\":5}", core.callExtension("calc:add", "[2, 3]"));
		Bundle b = new Bundle();
		b.putString("k", "v");
		// A Bundle argument travels as the Base64 text of its marshalled Parcel.
		Parcel p = Parcel.obtain();
		b.writeToParcel(p, 0);
		String data = Base64.encodeToString(p.marshall(), Base64.NO_WRAP);
		p.recycle();
		assertEquals("{\"Result\":\"v\"}", core.callExtension("calc:get", "[\"" + data + "\"]"));
		// found up the class chain
		assertEquals(Application.getInstance().DEVICE_ID, new JSONObject(core.callExtension("calc:DeviceId", "[]")).getString("Result"));
		// An unknown method, or a wrong argument count, gives null.
		assertNull(core.callExtension("calc:nothing", "[]"));
		assertNull(core.callExtension("calc:add", "[1]"));

		// A leading slash still finds help.html, and a missing file gives null.
		assertArrayEquals("<b>help</b>".getBytes(), core.readFile("calc", "/help.html"));
		assertNull(core.readFile("calc", "other.html"));

		CoreExtension ext = calc();
		// Storing writes a preference keyed by the extension name. Unloading removes it along with
		// the calc2 bundle file.
		ext.PARAMS().store();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertTrue(prefs.contains("calc"));
		core.unloadExtension("calc");
		assertFalse(ext.isInitialized());
		assertFalse(core.getExtensions().contains("\"calc\""));
		assertFalse(prefs.contains("calc"));
		assertFalse(rs("calc2.bundle").exists());
		// Only calc1 is left, so version 1 loads.
		core.reloadExtensions();
		assertEquals(1, Application.getInstance().getWrapper("calc").version());
	}

	@Test
	public void missingExtensionOffersDownloadUntilToldNoMore() throws Exception {
		// A call to an absent extension returns null and shows a dialog naming it. Its neutral
		// button sets the Ignore preference, after which no dialog appears.
		assertNull(core.callExtension("absent:run", "[]"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() && shadowOf(dialog).getMessage().toString().contains("absent"));
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("Ignore", false));
		// Clears the last dialog, so the null check only sees dialogs shown after this point.
		ShadowDialog.reset();
		core.callExtension("absent:run", "[]");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void settingsDialogStoresParams() throws Exception {
		core.showExtensionSettings("calc");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The parameter rows sit two view groups below the custom area, one row per parameter
		// declared in CALC.
		ViewGroup rows = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		rows = (ViewGroup) rows.getChildAt(0);
		assertEquals(6, rows.getChildCount());
		((Switch) rows.getChildAt(0)).setChecked(true);
		((EditText) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).setText("2.5");
		((EditText) ((ViewGroup) rows.getChildAt(2)).getChildAt(1)).setText("slow");
		((Spinner) ((ViewGroup) rows.getChildAt(4)).getChildAt(1)).setSelection(2);
		// the key row's button opens the KeyDialog; a key pressed on the device is assigned
		((ViewGroup) ((ViewGroup) rows.getChildAt(5)).getChildAt(1)).getChildAt(1).performClick();
		// The newest dialog is now the KeyDialog, shown above the settings dialog.
		AlertDialog keys = (AlertDialog) ShadowDialog.getLatestDialog();
		// The key travels as the Key extra of this broadcast, and idling delivers it before the
		// button is pressed.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("rs.core.key.internal").putExtra("Key", KeyEvent.KEYCODE_F1));
		shadowOf(Looper.getMainLooper()).idle();
		keys.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CoreExtension ext = calc();
		// Polls up to 50 times, 20 ms apart, then expects exactly one onParamsChanged call.
		for (int i = 0; i < 50 && (Integer) ext.getClass().getField("changes").get(ext) == 0; i++)
			Thread.sleep(20);
		assertEquals(1, ext.getClass().getField("changes").get(ext));

		core.reloadExtensions();
		CoreExtension.Config params = calc().PARAMS();
		assertTrue(params.getBoolean("on"));
		assertEquals(2.5f, params.getFloat("num"), 0);
		assertEquals("slow", params.getString("mode"));
		// The spinner's position 2, the third choice, is stored as 2.
		assertEquals(2, params.getInt("size"));
		assertEquals(KeyEvent.KEYCODE_F1, params.getInt("key"));
	}

	@Test
	public void resultIntentAndServiceActivity() throws Exception {
		// ServiceActivity calls the method named in Call with the Params array. answer sets a
		// result intent that getResultIntent returns once; a second read gives null.
		Robolectric.buildActivity(ServiceActivity.class, new Intent().putExtra("Call", "calc:answer").putExtra("Params", "[\"done\"]")).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("done", core.getResultIntent("calc").getAction());
		assertNull(core.getResultIntent("calc"));

		// the notification of an extension with settings opens them through ServiceActivity
		calc().showNotification(9, null, "text", false);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent is the one ServiceActivity receives, and its dialog is
		// titled with the description D.
		Intent settings = shadowOf(shadowOf(nm).getNotification(9).contentIntent).getSavedIntent();
		Robolectric.buildActivity(ServiceActivity.class, settings).create();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() && "D".equals(shadowOf(dialog).getTitle().toString()));
	}

	@Test
	public void scenariosAndDeviceInfo() throws Exception {
		final String[] got = new String[2];
		ScriptResult result = new ScriptResult.Stub() {
			@Override
			public void onResult(String r) { got[0] = r; }

			@Override
			public void onError(String e) { got[1] = e; }
		};
		// Scenario scripts see the app context, and the result comes back as text. A script that
		// does not compile reports through onError.
		core.executeScenarioWithResult("context.getPackageName() + 1", result);
		assertEquals("rs.core1", got[0]);
		core.executeScenarioWithResult("no such thing(", result);
		assertNotNull(got[1]);
		// executeScenario returns nothing, so its effect is checked through the file it creates.
		core.executeScenario("new File(context.getFilesDir(), 'ran').createNewFile()");
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ran").exists());

		assertEquals("Urovo", core.getDeviceModel());
		assertEquals("SN42", core.getDeviceSerial());
		// The id must be all digits.
		assertTrue(core.getDeviceId().matches("\\d+"));
	}

	@Test
	public void uncaughtErrorGoesOnToFormerHandler() {
		final Throwable[] got = new Throwable[1];
		// Set before the service starts, so the service must pass uncaught throwables on to this
		// handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> got[0] = e);
		Start.startService();
		Error error = new Error();
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
		assertEquals(error, got[0]);
	}
}
