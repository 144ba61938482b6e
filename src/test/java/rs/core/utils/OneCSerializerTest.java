/*
 * Round-trips maps and lists through OneCSerializer.store and load, where load fills the
 * collection it is given and returns true on success. The values cover a string with markup, '%',
 * '+', '&' and Cyrillic, Long, Double, Boolean, null, a nested list and map, Calendar, empty
 * strings, and markup inside a map key.
 */
package rs.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneCSerializerTest {
	@Test
	public void mapsAndListsRoundTrip() {
		Calendar date = Calendar.getInstance();
		// Calendar.set leaves the milliseconds taken from getInstance, so this time is usually not
		// a whole second.
		date.set(2020, Calendar.JANUARY, 5, 10, 20, 30);
		Map<String, Object> inner = new HashMap<String, Object>();
		inner.put("x", "y");
		List<Object> list = new ArrayList<Object>(Arrays.asList(1L, "z", null, inner));
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("s", "100% a+b <c> & д");
		map.put("n", 5L);
		map.put("d", 2.5);
		map.put("b", true);
		map.put("t", date);
		map.put("l", list);
		map.put("none", null);

		Map<Object, Object> back = new HashMap<Object, Object>();
		assertTrue(OneCSerializer.load(back, OneCSerializer.store(map)));
		Calendar t = (Calendar) back.remove("t");
		// The date is compared to the second because its milliseconds are not expected to survive
		// the round trip.
		assertEquals(date.getTimeInMillis() / 1000, t.getTimeInMillis() / 1000);
		map.remove("t");
		// Everything else must come back equal, including the null value, the nested map and the
		// numeric types (5 stays a Long, 2.5 a Double).
		assertEquals(map, back);

		List<Object> listBack = new ArrayList<Object>();
		assertTrue(OneCSerializer.load(listBack, OneCSerializer.store(list)));
		assertEquals(list, listBack);
	}

	@Test
	public void emptyStringsMarkupKeysAndDatesLoadBackEqual() {
		Calendar date = Calendar.getInstance();
		// This instant has no milliseconds, so the loaded Calendar can be compared whole within
		// the list.
		date.setTimeInMillis(1578219630000L);
		List<Object> list = Arrays.asList("", date, 1L);
		List<Object> listBack = new ArrayList<Object>();
		assertTrue(OneCSerializer.load(listBack, OneCSerializer.store(list)));
		assertEquals(list, listBack);
		// A key made of markup characters and an empty string value must both load back unchanged.
		Map<Object, Object> map = Collections.singletonMap("a<&>b", "");
		Map<Object, Object> mapBack = new HashMap<Object, Object>();
		assertTrue(OneCSerializer.load(mapBack, OneCSerializer.store(map)));
		assertEquals(map, mapBack);
	}
}
