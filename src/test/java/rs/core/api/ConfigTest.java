/*
 * Checks that a Config serialized with toString, a JSON array with one object per parameter, is
 * rebuilt by fromString on a fresh instance into one with the same text and values. The service
 * must be started first so that the core extension exists.
 */
package rs.core.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melvavik.json.JSONArray;
import melvavik.json.JSONObject;
import rs.core.Application;
import rs.core.Start;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest
{
	@Test
	public void toStringAndFromStringRoundTripEveryField()
	{
		Start.startService();
		CoreExtension ext = Application.getInstance().getExtension("RSCore");
		CoreExtension.Config config = ext.PARAMS();
		config.declare("count", "Count", DataType.decimal, "5");
		config.declareReference("mode", "Mode", "fast", "slow, safe");
		String text = config.toString();

		CoreExtension.Config copy = ext.new Config();
		copy.fromString(text);
		assertEquals(text, copy.toString());
		assertEquals("5", copy.getString("count"));
		// Index 1 is the reference parameter because the array keeps declaration order. Its
		// references array has two entries, the second being the whole comma text left unsplit.
		JSONObject mode = new JSONArray(text).getJSONObject(1);
		assertEquals("mode", mode.getString("name"));
		assertEquals("reference", mode.getString("type"));
		assertEquals("Mode", mode.getString("caption"));
		JSONArray refs = mode.getJSONArray("references");
		assertEquals(2, refs.length());
		assertEquals("slow, safe", refs.getString(1));
	}
}
