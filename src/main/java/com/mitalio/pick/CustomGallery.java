/*
 * Holds one gallery image's path, thumbnail path and selection flag.
 */
package com.mitalio.pick;

public class CustomGallery {
	public String sdcardPath;
	public String sdcardPathThumbnail;
	public boolean isSelected = false;
}
