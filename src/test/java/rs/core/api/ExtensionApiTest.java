/*
 * Drives the core extension's script-facing API on a started service. It covers declaring and
 * storing parameters, message receivers, delayed tasks, notifications, toasts, vibration, speech,
 * helper broadcasts and small utilities. Each test gets the extension from start, which starts the
 * service first. The idle method runs queued main-looper work so that broadcasts and posted tasks
 * are delivered before the assertions, and results are read back from Robolectric shadows and
 * shared preferences.
 */
package rs.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import rs.core.Start;

/**
 * The API a script's extension uses, on the core's own extension of a started service.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionApiTest {
	/**
	 * The application context from which the shadows and preferences are read.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	CoreExtension start() {
		Start.startService();
		return rs.core.Application.getInstance().getExtension("RSCore");
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a receiver that records only the action of each intent into the given list, so tests
	 * can compare deliveries by order and count.
	 */
	static RSMessageReceiver receiver(final List<String> got) {
		return new RSMessageReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent.getAction());
			}
		};
	}

	@Test
	public void paramsAreDeclaredSetAndStored() {
		CoreExtension ext = start();
		CoreExtension.Config params = ext.PARAMS();
		params.declare("n", "N", DataType.decimal, "1");
		params.declare("on", "On", DataType.bool);
		params.set("n", 2.5f);
		params.set("on", true);
		assertEquals(2.5f, params.getFloat("n"), 0);
		assertTrue(params.getBoolean("on"));
		// declaring again keeps the value; with another type replaces the parameter
		params.declare("n", "Number", DataType.decimal);
		assertEquals("2.5", params.getString("n"));
		// Changing on to a string type replaces the parameter: the count stays at 2 and the value
		// resets to empty because no default is given.
		params.declare("on", "On", DataType.string);
		assertEquals(2, params.size());
		assertEquals("", params.getString("on"));
		params.set("n", 7);
		// store writes under the extension's name in the default shared preferences, and a new
		// Config reads that back, so the fresh instance sees 7.
		params.store();
		String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("RSCore", null);
		assertEquals(7, ext.new Config().getInt("n"));
		assertTrue(stored.contains("Number"));
	}

	@Test
	public void messagesIntentsAndTasks() {
		CoreExtension ext = start();
		final List<String> got = new ArrayList<String>();
		RSMessageReceiver receiver = receiver(got);
		ext.registerMessageReceiver(receiver, "a.msg");
		ext.sendIntent(ext.newIntent("a.msg"));
		idle();
		ext.unregisterMessageReceiver(receiver);
		ext.sendIntent(ext.newIntent("a.msg"));
		idle();
		// Only the first send is recorded, which shows that unregistering takes effect before the
		// second delivery.
		assertEquals(Collections.singletonList("a.msg"), got);

		Runnable run = new Runnable() {
			@Override
			public void run() {
				got.add("task");
			}
		};
		ext.scheduleTask(run, 1000);
		// Idling without advancing time must not run a task due in 1000 ms, so the clock is then
		// moved forward one second to fire it.
		idle();
		assertEquals(1, got.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("task", got.get(1));
		ext.scheduleTask(run, 1000);
		// A task stopped before its delay passes never runs, so after two seconds the list still
		// has only two entries.
		ext.stopTask(run);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, got.size());
	}

	@Test
	public void receiverIsUnregisteredFromEveryAction() {
		CoreExtension ext = start();
		final List<String> got = new ArrayList<String>();
		RSMessageReceiver receiver = receiver(got);
		ext.registerMessageReceiver(receiver, "x.a");
		ext.registerMessageReceiver(receiver, "x.b");
		// A single unregister call removes the receiver from both actions it was registered for.
		ext.unregisterMessageReceiver(receiver);
		ext.sendIntent(ext.newIntent("x.a"));
		ext.sendIntent(ext.newIntent("x.b"));
		idle();
		assertTrue(got.isEmpty());
	}

	@Test
	public void notificationsToastsSignalsAndSpeech() {
		CoreExtension ext = start();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 7 is the key used to read the notification back and to remove it. With null in the
		// second argument, the title comes out as the extension name.
		ext.showNotification(7, null, "hello", true);
		assertEquals("hello", shadowOf(nm).getNotification(7).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("RSCore", shadowOf(nm).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
		ext.removeNotification(7);
		assertNull(shadowOf(nm).getNotification(7));

		ext.showToast("toast");
		assertEquals("toast", ShadowToast.getTextOfLatestToast());

		CoreExtension.bzz(60);
		assertEquals(60, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		ext.say("words");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow does not initialize by itself, so onInit is called by hand with SUCCESS
		// before the spoken text is checked.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("words", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void oneCNotificationsAndHelpers() throws Exception {
		CoreExtension ext = start();
		ext.notify1C("Barcode", "123");
		ext.notify1C("Type", "Base", null, Collections.singletonList("v"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last two broadcasts are taken as the two sent just above, in the order they were
		// sent.
		Intent plain = sent.get(sent.size() - 2), full = sent.get(sent.size() - 1);
		assertEquals("rs.core.message", plain.getAction());
		assertEquals("Barcode", plain.getStringExtra("Type"));
		assertEquals("123", plain.getStringExtra("Data"));
		assertEquals("rs.core.helper", full.getAction());
		assertEquals("com.e1c.mobile", full.getStringExtra("class"));
		assertEquals("Type", full.getStringExtra("text"));
		assertEquals("Base", full.getStringExtra("base"));
		// The four-argument form puts the list, serialized by the extension's own serializer, into
		// the data extra as text beginning with an Array element.
		assertEquals(ext.serialize1C(Collections.singletonList("v")), full.getStringExtra("data"));
		assertTrue(full.getStringExtra("data").startsWith("<Array"));

		// The bytes 10 and -1 become 0A and FF: two upper-case hex digits per byte, with negative
		// bytes taken as unsigned. A null array gives an empty string.
		assertEquals("0AFF", CoreExtension.hexcode(new byte[] { 10, -1 }));
		assertEquals("", CoreExtension.hexcode(null));
		assertSame(ext, ext.extension("RSCore"));
		assertEquals("rs.core", ext.context().getPackageName());
	}
}
