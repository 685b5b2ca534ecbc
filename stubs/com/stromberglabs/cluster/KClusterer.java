// Small working replacement for the clustering library: splits items into k clusters.
package com.stromberglabs.cluster;

import java.util.List;

public interface KClusterer {
	Cluster[] cluster(List<? extends Clusterable> items, int k);
}
