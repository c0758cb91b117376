package com.alnora.szgc.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A scenic area with its spots.
 */
public class SceneObject extends TourObject {
	public List<ITourData> getNearbyObjects(int range) {
		return new ArrayList<ITourData>(nearbySubObjects(range));
	}
}
