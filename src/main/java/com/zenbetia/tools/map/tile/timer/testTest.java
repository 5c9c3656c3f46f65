package com.zenbetia.tools.map.tile.timer;

import com.zenbetia.tools.map.tile.ITileLogger;

/**
 * Holds the console logger that testTimer and TileUpdateTimer.main run with.
 */
public class testTest
{
	/**
	 * Prints each message on standard output after its level.
	 */
	public static class TempLogger implements ITileLogger
	{
		public void info(final String message)
		{
			System.out.println("INFO " + message);
		}
		public void debug(final String message)
		{
			System.out.println("DEBUG " + message);
		}
		public void error(final String message)
		{
			System.out.println("ERROR " + message);
		}
		public void warn(final String message)
		{
			System.out.println("WARN " + message);
		}
		public void fatal(final String message)
		{
			System.out.println("FATAL " + message);
		}
	}
}
