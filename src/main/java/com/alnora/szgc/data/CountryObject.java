package com.alnora.szgc.data;

import java.util.List;

/**
 * A country with its cities.
 */
public class CountryObject extends TourObject {
	public List<SubObject> getNearbyObjects(int range) {
		return nearbySubObjects(range);
	}
}
