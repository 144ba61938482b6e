/*
 * Exercises the Extensions screen and the extension store end to end in Robolectric. Helpers write
 * bundle files into the external RS folder or into a cache folder served by a local
 * ExtensionServer, store that server's URL as the "ExtServer" setting, and poll the main looper
 * until background work shows up in a list. The loaded tab is checked for its rows, status icons
 * and per-row popup menus, and the store tab for its Install, Update and Installed labels. A call
 * to an absent extension is followed through the confirm dialog, a download request and the
 * completion broadcast. Bundles meant for startup are written before Start.startService; one
 * written later appears only after a reload.
 */
package rs.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import extserver.ExtensionServer;
import melvavik.json.JSONObject;
import rs.core.Application;
import rs.core.CoreInterface;
import rs.core.CoreService;
import rs.core.DB;
import rs.core.R;
import rs.core.ScriptExtensionTest;
import rs.core.Start;
import rs.core.api.CoreExtension;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {
	/**
	 * Script body for bundles that must expose settings: onLoad declares one string parameter and
	 * hasSettings returns true, which the loaded tab turns into an enabled settings menu item.
	 */
	static final String SETTINGS = "public void onLoad() { PARAMS().declare(\"mode\", \"Mode\", DataType.string); }\n"
			+ "public boolean hasSettings() { return true; }";

	/** Writes a bundle whose script declares class <name>X with the given body; entries are (name, text) pairs. */
	static File bundle(File dir, String name, int version, String body, String... entries) throws Exception {
		File f = new File(dir, name + ".bundle");
		// The first four slots hold the info file and the init script, followed by the caller's
		// (name, text) pairs; for "alpha" with one pair ("help.html", text) the array has six
		// elements.
		Object[] all = new Object[entries.length + 4];
		all[0] = "__info__.json";
		all[1] = "{\"Name\":\"" + name + "\",\"Version\":" + version + ",\"Description\":\"About " + name + "\"}";
		all[2] = "__init__.rcs";
		// The script declares the class and ends with an expression that creates it, e.g. "public
		// class alphaX extends CoreExtension { ... }" followed by "new alphaX();".
		all[3] = "import rs.core.api.*;\npublic class " + name + "X extends CoreExtension { " + body + " }\nnew " + name + "X();\n";
		System.arraycopy(entries, 0, all, 4, entries.length);
		ScriptExtensionTest.bundle(f, all);
		return f;
	}

	/**
	 * Polls for up to 20 seconds. Before each check it runs the queued main looper tasks, so
	 * results posted from background threads reach the views, and the 20 ms sleep gives those
	 * threads time to progress. Past the deadline the assertion fails with "timed out".
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static File rsFolder() {
		return new File(Environment.getExternalStorageDirectory(), "RS");
	}

	static String serve(File folder, ExtensionServer server) throws IOException {
		// Passing 0 lets the server pick a free port, and the URL is built from the port it
		// returns.
		String url = "http://127.0.0.1:" + server.start(0);
		// The app's store code finds the server through this stored "ExtServer" value.
		DB.getInstance(RuntimeEnvironment.getApplication()).storeValue("ExtServer", new JSONObject("{\"url\":\"" + url + "\"}"));
		return url;
	}

	/** The row of the list whose name starts with the given text, or null. */
	private static View row(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		// The null check makes a list whose data has not arrived yet count as having no matching
		// row instead of throwing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// A prefix match lets callers ask for a bare name ("alpha") or a name with a shown
			// version ("gamma 0.02").
			if (text(row, R.id.lbl_name).startsWith(name))
				return row;
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int status(View row) {
		// The status icon is identified by the resource it was inflated from, so tests can compare
		// it with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId();
	}

	private static PopupMenu menu(View row) {
		// Clicking the row's settings icon shows its popup, and Robolectric records the most
		// recently shown one.
		row.findViewById(R.id.iv_settings).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static void click(PopupMenu popup, int item) {
		// Calls the popup's listener directly with the item, then drains the main looper so any
		// work the click posted has run before the caller asserts.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadedTabListsExtensionsWithTheirMenus() throws Exception {
		bundle(rsFolder(), "alpha", 105, SETTINGS, "help.html", "<p>Help</p>");
		// The script has a syntax error, yet the bundle still gets a row, with the fail icon and
		// its settings and help items disabled.
		bundle(rsFolder(), "broken", 1, "void oops( {");
		Start.startService();
		Extensions screen = Robolectric.buildActivity(Extensions.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) screen.createTabContent("loaded");
		View alpha = row(list, "alpha");
		// The shown version is the stored number over 100 with two decimals: 105 appears as 1.05,
		// 100 as 1.00, 2 as 0.02 and 1 as 0.01.
		assertEquals("alpha 1.05", text(alpha, R.id.lbl_name));
		assertEquals("About alpha", text(alpha, R.id.lbl_description));
		assertNotNull(((ImageView) alpha.findViewById(R.id.iv_icon)).getDrawable());
		assertEquals(R.drawable.ic_ok, status(alpha));
		PopupMenu popup = menu(alpha);
		Menu items = popup.getMenu();
		assertTrue(items.findItem(R.id.mi_extension_settings).isEnabled());
		assertTrue(items.findItem(R.id.mi_help).isEnabled());
		// Settings opens a dialog for the declared parameter; Help starts HelpActivity with the
		// extension's name in the "Extension" extra.
		click(popup, R.id.mi_extension_settings);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		click(popup, R.id.mi_help);
		Intent help = shadowOf(screen).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("alpha", help.getStringExtra("Extension"));

		View broken = row(list, "broken");
		assertEquals(R.drawable.ic_fail, status(broken));
		items = menu(broken).getMenu();
		assertFalse(items.findItem(R.id.mi_extension_settings).isEnabled());
		assertFalse(items.findItem(R.id.mi_help).isEnabled());

		CoreExtension loaded = Application.getInstance().getExtension("alpha");
		ListAdapter before = list.getAdapter();
		// The popup used here is still alpha's from the earlier menu call, not broken's, so the
		// delete acts on alpha.
		click(popup, R.id.mi_extension_delete);
		assertFalse(loaded.isInitialized());
		// The refresh installs a new adapter, so the wait is for a different instance rather than
		// for any adapter at all.
		await(() -> list.getAdapter() != null && list.getAdapter() != before);
		assertNull(row(list, "alpha"));

		// gamma is written after startup and shows up only once the reload has rescanned the
		// folder; its version 2 is shown as 0.02.
		bundle(rsFolder(), "gamma", 2, "");
		shadowOf(screen).clickMenuItem(R.id.mi_reload);
		await(() -> row(list, "gamma 0.02") != null);
	}

	@Test
	public void storeTabInstallsAndUpdatesFromTheServer() throws Exception {
		File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
		// The local and served versions decide each store label: alpha 100 against a served 105
		// gives Update, gamma 1 on both sides gives Installed, and beta, which is only served,
		// gives Install.
		bundle(rsFolder(), "alpha", 100, "");
		bundle(rsFolder(), "gamma", 1, "");
		bundle(served, "alpha", 105, "");
		bundle(served, "beta", 100, "");
		bundle(served, "gamma", 1, "");
		String ru = "д".repeat(6000);
		// This bundle has only an info file, with a 6000-character Cyrillic description, to check
		// that long non-ASCII text reaches the row unchanged.
		ScriptExtensionTest.bundle(new File(served, "ru.bundle"), "__info__.json", "{\"Name\":\"ru\",\"Version\":1,\"Description\":\"" + ru + "\"}");
		ExtensionServer server = new ExtensionServer(served);
		String url = serve(served, server);
		Start.startService();
		Extensions screen = Robolectric.buildActivity(Extensions.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView loaded = (ListView) screen.createTabContent("loaded");
		ListView store = (ListView) screen.createTabContent("store");
		((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// The store list is fetched in the background after its tab is shown, so its adapter
		// arrives later.
		await(() -> store.getAdapter() != null);
		TextView gamma = row(store, "gamma 0.01").findViewById(R.id.v_install);
		assertEquals("Installed", gamma.getText().toString());
		assertFalse(gamma.isEnabled());
		TextView alpha = row(store, "alpha 1.05").findViewById(R.id.v_install);
		assertEquals("Update", alpha.getText().toString());
		TextView beta = row(store, "beta 1.00").findViewById(R.id.v_install);
		assertEquals("Install", beta.getText().toString());
		assertEquals(ru, text(row(store, "ru"), R.id.lbl_description));

		// Installing shows a progress dialog. When it closes, the bundle file is in the RS folder,
		// the loaded tab lists beta 1.00 and its store row reads Installed.
		beta.performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		await(() -> !progress.isShowing() && row(loaded, "beta 1.00") != null);
		assertTrue(new File(rsFolder(), "beta.bundle").isFile());
		assertEquals("Installed", text(row(store, "beta"), R.id.v_install));
		// Updating alpha replaces the loaded 1.00 with the served 1.05.
		alpha.performClick();
		await(() -> row(loaded, "alpha 1.05") != null);

		server.stop();
		// With the server stopped, a reload must end in an alert whose message names the
		// unreachable URL.
		shadowOf(screen).clickMenuItem(R.id.mi_reload);
		String message = screen.getString(R.string.extension_store_not_available, url);
		await(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void missingExtensionIsFetchedByName() throws Exception {
		File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
		bundle(served, "delta", 1, "public int run() { return 7; }");
		ExtensionServer server = new ExtensionServer(served);
		serve(served, server);
		CoreService service = Start.startService();
		CoreInterface core = CoreInterface.Stub.asInterface(service.onBind(null));
		// delta is not installed, so the first call returns null and queues a dialog offering to
		// fetch it.
		assertNull(core.callExtension("delta:run", "[]"));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager manager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
		// Robolectric's DownloadManager only records requests, so the test reads the first
		// request's URL and destination to do the download itself.
		DownloadManager.Request request = shadowOf(manager).getRequest(0);
		// the download manager's part: fetch the asked url into the destination, then report completion
		try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
			Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath());
		}
		// The server is stopped before the completion broadcast, so the extension that then runs
		// is loaded from the copied file.
		server.stop();
		service.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		// Once the download is reported complete the extension is loaded, and run's 7 comes back
		// wrapped as a JSON "Result" field.
		assertEquals("{\"Result\":7}", core.callExtension("delta:run", "[]"));
	}

	@Test
	public void loadedTabReloadsAfterStoreFailed() throws Exception {
		// The store URL points at port 1 on the local host, so this test expects the store fetch
		// to fail.
		DB.getInstance(RuntimeEnvironment.getApplication()).storeValue("ExtServer", new JSONObject("{\"url\":\"http://127.0.0.1:1\"}"));
		Start.startService();
		Extensions screen = Robolectric.buildActivity(Extensions.class).setup().get();
		ListView loaded = (ListView) screen.createTabContent("loaded");
		ListView store = (ListView) screen.createTabContent("store");
		TabHost tabs = screen.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		// Even after the failure the store tab ends with an adapter set, which is what the wait
		// checks.
		await(() -> store.getAdapter() != null);
		tabs.setCurrentTab(0);
		ListAdapter before = loaded.getAdapter();
		shadowOf(screen).clickMenuItem(R.id.mi_reload);
		// A reload on the loaded tab must still replace its adapter after the store has failed.
		await(() -> loaded.getAdapter() != null && loaded.getAdapter() != before);
	}
}
