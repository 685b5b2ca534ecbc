/*
 * Holds the name string of a preferences store as a constant.
 */
package com.torreza.collage;

public class GlobalSettings {
	public static final String PREFERENCES_NAME = "torreza_preferences";
}
