package com.torreza;

/**
 * Names the DCIM folder that ShareVideoTask writes its JPEGs to.
 */
public class VideoCapture {
	public static final String appname = "Momentz";
}
