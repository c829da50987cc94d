package com.galtenex.am.core.contextual.geocode;

import com.galtenex.am.core.contextual.geocode.kdtree.KDTree;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * ReverseGeoCode is a client class for finding the nearest place to a given latitude, longitude.
 * At constructor, it reads all the place names from the given stream, one per line, and builds up a KDTree 
 * class instance.
 */
public class ReverseGeoCode
{
	KDTree<GeoName> kdTree;
	
	/**
	 * Lines that GeoName marks invalid are dropped; with majorOnly set, only major places are
	 * kept. The stream is closed here in both the success and IOException paths; any other
	 * exception leaves it open.
	 */
	public ReverseGeoCode(InputStream placenames, Boolean majorOnly) throws IOException
	{
		ArrayList<GeoName> arPlaceNames = new ArrayList<GeoName>();
		BufferedReader in = new BufferedReader(new InputStreamReader(placenames, "UTF-8"));
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				GeoName newPlace = new GeoName(line);
				if (newPlace.valid && (!majorOnly || newPlace.majorPlace))
				{
					arPlaceNames.add(newPlace);
				}
			}
		}
		catch (IOException ex)
		{
			in.close();
			throw ex;
		}
		
		in.close();
		this.kdTree = new KDTree<GeoName>(arPlaceNames);
	}
	
	public GeoName nearestPlace(double latitude, double longitude)
	{
		// The query point is wrapped in a GeoName so the tree can measure distance with the same
		// type it stores.
		return this.kdTree.findNearest(new GeoName(latitude, longitude));	
	}
}
