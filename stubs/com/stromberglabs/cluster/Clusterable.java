// Small working replacement for the clustering library: an item that has a place in space.
package com.stromberglabs.cluster;

public interface Clusterable {
	float[] getLocation();
}
