package com.galtenex.am.core.contextual.geocode;

import com.galtenex.am.core.contextual.geocode.kdtree.KDNodeComparator;

import java.util.Comparator;

/**
 * A place read from one line of a GeoNames place file, or a query point. The line holds the
 * tab-separated columns of the GeoNames dumps: geonameid, name, asciiname, alternatenames,
 * latitude, longitude, feature class, feature code, country code, cc2, admin1 to admin4 codes,
 * population, elevation, dem, timezone and modification date; the columns after the country code
 * may be missing.
 * <p>
 * The place is kept in the KDTree as a point on the unit sphere (x, y, z), so that the straight
 * distance between two points grows with the distance along the earth's surface, and places on
 * both sides of the 180th meridian are near each other.
 */
public class GeoName extends KDNodeComparator<GeoName>
{
	public String name;
	/**
	 * Whether the place is a populated place (feature class "P": city, town, village), rather
	 * than another feature such as a mountain, a park or a building.
	 */
	public boolean majorPlace;
	public double latitude;
	public double longitude;
	public double point[] = new double[3];
	public String countrycode;
	public String timezone;
	/**
	 * False when the line could not be read as a place (too few columns, coordinates that are not
	 * numbers or out of range).
	 */
	public boolean valid = false;

	public GeoName(String data)
	{
		// split drops trailing empty strings, so a line with empty last columns yields fewer
		// columns; hence the length check for timezone.
		String[] columns = data.split("\t");
		// Nine columns are the least needed to reach the country code at index 8.
		if (columns.length < 9)
		{
			// Returns with valid still false and every other field unset.
			return;
		}
		try
		{
			latitude = Double.parseDouble(columns[4]);
			longitude = Double.parseDouble(columns[5]);
		}
		catch (NumberFormatException ex)
		{
			return;
		}
		if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
		{
			return;
		}
		name = columns[1];
		majorPlace = "P".equals(columns[6]);
		countrycode = columns[8];
		// An empty or missing timezone column gives null.
		timezone = (columns.length > 17 && !columns[17].isEmpty()) ? columns[17] : null;
		setPoint();
		valid = true;
	}

	/**
	 * A query point, not read from a file: countrycode and timezone stay null and majorPlace stays
	 * false.
	 */
	public GeoName(double latitude, double longitude)
	{
		this.name = "Search";
		this.latitude = latitude;
		this.longitude = longitude;
		setPoint();
		valid = true;
	}

	private void setPoint()
	{
		double lat = Math.toRadians(latitude);
		double lon = Math.toRadians(longitude);
		// E.g. latitude 0, longitude 0 gives (1, 0, 0); latitude 90 gives (0, 0, 1) for any
		// longitude.
		point[0] = Math.cos(lat) * Math.cos(lon);
		point[1] = Math.cos(lat) * Math.sin(lon);
		point[2] = Math.sin(lat);
	}

	@Override
	public String toString()
	{
		return name;
	}

	@Override
	protected Comparator<GeoName> getComparator(final Integer aAxis)
	{
		return new Comparator<GeoName>()
		{
			@Override
			public int compare(GeoName a, GeoName b)
			{
				// Orders by one coordinate of the unit vector, not by latitude or longitude.
				return Double.compare(a.point[aAxis], b.point[aAxis]);
			}
		};
	}

	@Override
	protected <T> Double squaredDistance(T aPoint)
	{
		GeoName other = (GeoName) aPoint;
		double dx = point[0] - other.point[0];
		double dy = point[1] - other.point[1];
		double dz = point[2] - other.point[2];
		// The squared chord between two unit vectors, from 0 for the same place to 4 for opposite
		// points.
		return dx * dx + dy * dy + dz * dz;
	}

	@Override
	protected <T> Double axisSquaredDistance(T aPoint, Integer aAxis)
	{
		GeoName other = (GeoName) aPoint;
		double d = point[aAxis] - other.point[aAxis];
		// The squared distance to the splitting plane along one axis; never larger than the full
		// squared distance, which lets KDTree skip subtrees.
		return d * d;
	}
}
