package com.zenbetia.tools.map.tile;

/**
 * Logging sink with one method per severity. Each takes an already formatted message.
 */
public interface ITileLogger {

	/**
	 * 输出INFO
	 * 
	 * @param message
	 */
	public void info(final String message);

	/**
	 * 输出DEBUG
	 * 
	 * @param message
	 */
	public void debug(final String message);

	/**
	 * 输出ERROR
	 * 
	 * @param message
	 */
	public void error(final String message);

	/**
	 * 输出WARN
	 * 
	 * @param message
	 */
	public void warn(final String message);

	/**
	 * 输出FATAL
	 * 
	 * @param message
	 */
	public void fatal(final String message);
}
