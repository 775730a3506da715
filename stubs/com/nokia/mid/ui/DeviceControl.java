/*
 * Stand-in for Nokia's device API com.nokia.mid.ui.DeviceControl (not served by any registry).
 * On a phone it switches the display backlight; on the emulator there is no backlight,
 * so it only remembers the level asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	private static int lightLevel;

	public static void setLights( int num, int level )
	{
		lightLevel = level;
	}

	public static int getLights()
	{
		return lightLevel;
	}
}
