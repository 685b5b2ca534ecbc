// Small working replacement for the clustering library: one cluster, its items in input order.
package com.stromberglabs.cluster;

import java.util.ArrayList;
import java.util.List;

public class Cluster {

	private int id;
	private List<Clusterable> items = new ArrayList<Clusterable>();

	public Cluster(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public List<Clusterable> getItems() {
		return items;
	}
}
