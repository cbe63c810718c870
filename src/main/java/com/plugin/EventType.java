package com.plugin;

/**
 * Kind of event passed to the native library through NativeLib.evntBcst2Lib.
 */
public enum EventType
{
	_EVNT__BLUETOOTH(1),
	_EVNT_____PLUGIN(2);

	private final int value;

	EventType(int value) { this.value = value; }

	public int getValue() { return value; }
}
