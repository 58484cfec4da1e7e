/*
 * Immutable point made of two integer coordinates plus an id, ordered by major coordinate, then
 * minor. equals, hashCode and compareTo all ignore id, so two points at the same place with
 * different ids are equal and compare as 0. toString shows only the id.
 */
package com.lormefen.swiftnav.models.data;

public class PointHolder implements Comparable<PointHolder> {
	public final int majorCoord;
	public final int minorCoord;
	public final int id;

	public PointHolder(final int majorCoord, final int minorCoord, final int id) {
		this.majorCoord = majorCoord;
		this.minorCoord = minorCoord;
		this.id = id;
	}

	public String toString() {
		return this.id + "";
	}


	public boolean equals(Object obj) {
		if (obj instanceof PointHolder) {
			PointHolder p = (PointHolder) obj;
			return (p.majorCoord == majorCoord) && (p.minorCoord == minorCoord);
		}
		
		return false;
	}

	// Equal points hash alike, as equals asks.
	public int hashCode() {
		// For example, (2, 3) hashes to 31*2+3 = 65.
		return 31 * majorCoord + minorCoord;
	}

	@Override
	public int compareTo(PointHolder otherObj) {
		if (majorCoord == otherObj.majorCoord) {
			if (minorCoord == otherObj.minorCoord)
				return 0;
			
			return minorCoord < otherObj.minorCoord ? -1 : 1;
		}
		
		return majorCoord < otherObj.majorCoord ? -1 : 1;
	}
}
