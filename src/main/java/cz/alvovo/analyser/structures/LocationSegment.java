/*
 * Wraps a list of GeoJSON positions so that segments with the same x and y coordinates, in the
 * same order, compare equal and hash alike and can serve as map or set keys.
 */
package cz.alvovo.analyser.structures;

import com.google.common.primitives.Doubles;

import java.io.Serializable;
import java.util.List;

import mil.nga.sf.geojson.Position;

public class LocationSegment implements Serializable {

	private static final long serialVersionUID = -3417364615248998114L;

	private final List<Position> positions;

	public LocationSegment(List<Position> positions) {
		this.positions = positions;
	}

	public List<Position> getPositions() {
		return positions;
	}

	/**
	 * Positions are compared index by index on x and y only, through Doubles.compare, so two NaN
	 * values count as equal while 0.0 and -0.0 differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		LocationSegment that = (LocationSegment) o;
		List<Position> thatPositions = that.getPositions();
		if (positions.size() != thatPositions.size()) {
			return false;
		}

		for (int i = 0; i < thatPositions.size(); i++) {
			Position position = thatPositions.get(i);
			if (Doubles.compare(positions.get(i).getX(), position.getX()) != 0) {
				return false;
			}
			if (Doubles.compare(positions.get(i).getY(), position.getY()) != 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Starts from null so that the first position's x seeds the hash instead of being
		// multiplied by 31; an empty list hashes to 0.
		Integer result = null;
		for (Position position : positions) {
			if (result == null) {
				result = position.getX() != null ? Doubles.hashCode(position.getX()) : 0;
			} else {
				result = 31 * result + (position.getX() != null ? Doubles.hashCode(position.getX()) : 0);
			}
			result = 31 * result + (position.getY() != null ? Doubles.hashCode(position.getY()) : 0);
		}
		return result != null ? result : 0;
	}

}
