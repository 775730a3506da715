/*
 * Stand-in for Nokia's device API com.nokia.mid.ui.DeviceControl (not served by any registry).
 * On a phone it switches the display backlight; the emulator has no backlight,
 * so there is nothing to switch.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights( int num, int level )
	{
	}
}
