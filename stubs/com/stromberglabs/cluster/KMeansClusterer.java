// Small working replacement for the clustering library: k-means with Euclidean distance. The
// start centres are items spread evenly over the input order, so a run is repeatable.
package com.stromberglabs.cluster;

import java.util.List;

public class KMeansClusterer implements KClusterer {

	private static final int MAX_ITERATIONS = 100;

	public Cluster[] cluster(List<? extends Clusterable> items, int k) {
		int n = items.size();
		float[][] locs = new float[n][];
		for (int i = 0; i < n; i++) {
			locs[i] = items.get(i).getLocation();
		}
		double[][] centres = new double[k][];
		for (int c = 0; c < k && n > 0; c++) {
			float[] start = locs[(int) ((long) c * n / k)];
			centres[c] = new double[start.length];
			for (int d = 0; d < start.length; d++) {
				centres[c][d] = start[d];
			}
		}

		int[] owner = new int[n];
		boolean changed = true;
		for (int iter = 0; iter < MAX_ITERATIONS && changed; iter++) {
			changed = false;
			// assign each item to its nearest centre, the lower index on a tie
			for (int i = 0; i < n; i++) {
				int best = 0;
				double bestDist = Double.MAX_VALUE;
				for (int c = 0; c < k; c++) {
					double dist = distance(locs[i], centres[c]);
					if (dist < bestDist) {
						bestDist = dist;
						best = c;
					}
				}
				if (iter == 0 || owner[i] != best) {
					changed = true;
					owner[i] = best;
				}
			}
			// move each centre to the mean of its items; an empty cluster keeps its centre
			for (int c = 0; c < k && n > 0; c++) {
				double[] sum = new double[centres[c].length];
				int count = 0;
				for (int i = 0; i < n; i++) {
					if (owner[i] == c) {
						for (int d = 0; d < sum.length; d++) {
							sum[d] += locs[i][d];
						}
						count++;
					}
				}
				if (count > 0) {
					for (int d = 0; d < sum.length; d++) {
						centres[c][d] = sum[d] / count;
					}
				}
			}
		}

		Cluster[] clusters = new Cluster[k];
		for (int c = 0; c < k; c++) {
			clusters[c] = new Cluster(c);
		}
		for (int i = 0; i < n; i++) {
			clusters[owner[i]].getItems().add(items.get(i));
		}
		return clusters;
	}

	private static double distance(float[] a, double[] b) {
		double sum = 0;
		for (int d = 0; d < a.length; d++) {
			double diff = a[d] - b[d];
			sum += diff * diff;
		}
		return Math.sqrt(sum);
	}
}
