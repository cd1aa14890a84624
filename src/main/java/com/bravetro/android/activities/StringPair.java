/*
 * Holds a pair of private strings, first and second, each starting empty.
 */
package com.bravetro.android.activities;

public class StringPair {
	private String	first	= "";
	private String	second	= "";

	
}
