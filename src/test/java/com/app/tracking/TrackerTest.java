package com.app.tracking;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class TrackerTest
{
	@Test
	public void keepsIdsOfKnownEvents()
	{
		TrackerManager m = new TrackerManager();
		m.track(new Event(38));
		// Events before initialize are dropped, and no list exists yet.
		assertNull(m.getIds());
		m.initialize("app", null);
		m.track(new Event(38));
		m.track(new Event(1));
		m.track(new Event(25));
		// Event 1 is not kept; 38 and 25 are, in track order.
		assertEquals(Arrays.asList(38, 25), m.getIds());
		// Initializing again starts an empty list.
		m.initialize("app", null);
		assertTrue(m.getIds().isEmpty());
	}
}
