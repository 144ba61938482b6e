// Stand-in for the Honeywell AIDC SDK class com.honeywell.aidc.TriggerStateChangeEvent (not served on Maven Central).
package com.honeywell.aidc;

import java.util.EventObject;

/**
 * The scan trigger was pressed (state true) or released (state false).
 */
public class TriggerStateChangeEvent extends EventObject {

	private final boolean _state;

	public TriggerStateChangeEvent(Object source, boolean state) {
		super(source);
		_state = state;
	}

	public boolean getState() {
		return _state;
	}
}
