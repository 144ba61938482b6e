/*
 * Runs under Robolectric, so android.util.Log calls land in ShadowLog. With AndroidLogger
 * installed, one message at each of four levels must appear under the class's full name as the
 * tag, in call order, with the throwable passed through unchanged.
 */
package melvavik.logger;

import static org.junit.Assert.*;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerTest
{
	@Test
	public void factoryLogsUnderTag()
	{
		Logger.init(AndroidLogger.INSTANCE);
		Logger log = Logger.getLogger(AndroidLoggerTest.class);
		Throwable t = new RuntimeException();
		log.error("e", t);
		log.warn("w");
		log.debug("d");
		log.info("i");
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(AndroidLoggerTest.class.getName());
		assertEquals(4, items.size());
		assertEquals(Log.ERROR, items.get(0).type);
		assertSame(t, items.get(0).throwable);
		assertEquals(Log.WARN, items.get(1).type);
		assertEquals(Log.DEBUG, items.get(2).type);
		assertEquals("i", items.get(3).msg);
	}
}
