/*
 * Wraps one frame's colour histogram and frame index as a point for a clustering library, which
 * reads the counts as float coordinates.
 */
package com.torreza;

import com.stromberglabs.cluster.Clusterable;

public class Point implements Clusterable{
	
	public int[] hist;
	public int index;
	
	public Point(int[] hist, int index){
		this.hist=hist;
		this.index=index;
	}

	@Override
	public float[] getLocation() {
		float[] loc=new float[hist.length];
		for (int x=0; x<hist.length; x++){
			loc[x]=hist[x];
		}
		return loc;
	}
	
	public String toString(){
		return "frame "+index;
	}
}
