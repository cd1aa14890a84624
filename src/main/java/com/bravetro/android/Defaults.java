/*
 * Build-wide constant holding the debug flag that Application copies when it loads.
 */
package com.bravetro.android;

final public class Defaults
{
	public static final Boolean debug = false;
}
