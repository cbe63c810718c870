package com.plugin;

/**
 * Event passed to the native library through NativeLib.evntBcst2Lib, together with its EventType.
 */
public enum EventID
{
	_BLe____SCANNING(1),
	_BLe_______FOUND(2),
	_BLe___NOT_FOUND(3),
	_BLe__CONNECTING(4),
	_BLe___CONNECTED(5),
	_BLe___DISCONNED(6),
	_BLe__STATE_SCAN(7),
	_INFO__SRV_FIRMW(8);

	private final int value;

	EventID(int value) { this.value = value; }

	public int getValue() { return value; }
}
