/*
 * Holds three parallel string lists for x coordinates, y coordinates and texts, where one index
 * across all three describes one placed text. Each setter swaps a null argument for an empty list,
 * so the fields never become null through a setter.
 */
package com.galtenex.am.dto.bean;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CoordinateBasedTexts implements IJsonableTO {

	private static final long serialVersionUID = 1L;

	@Property(type = ArrayList.class, entryType = String.class)
	private ArrayList<String> coords_x = new ArrayList<String>();

	@Property(type = ArrayList.class, entryType = String.class)
	private ArrayList<String> coords_y = new ArrayList<String>();

	@Property(type = ArrayList.class, entryType = String.class)
	private ArrayList<String> texts = new ArrayList<String>();

	public ArrayList<String> getCoords_x() {
		return coords_x;
	}

	public void setCoords_x(ArrayList<String> coords_x) {
		if (coords_x == null)
			coords_x = new ArrayList<String>();

		this.coords_x = coords_x;
	}

	public ArrayList<String> getCoords_y() {
		return coords_y;
	}

	public void setCoords_y(ArrayList<String> coords_y) {
		if (coords_y == null)
			coords_y = new ArrayList<String>();

		this.coords_y = coords_y;
	}

	public ArrayList<String> getTexts() {
		return texts;
	}

	public void setTexts(ArrayList<String> texts) {
		if (texts == null)
			texts = new ArrayList<String>();

		this.texts = texts;
	}

	/**
	 * Flattens the lists into y, x, text triples. For example, x ["10"], y [" 20 "] and texts
	 * ["Hi"] give ["20","10","Hi"].
	 */
	public String[] toPHEFTPrintData() {
		// printData format:
		//     [y0,x0,text0,y1,x1,text1,y2,x2,text2...]
		//
		List<String> list = new LinkedList<String>();

		// The loop runs over the size of texts, so both coordinate lists must be at least that
		// long, and no entry may be null because each one is trimmed.
		for (int i = 0; i < getTexts().size(); i++) {
			list.add(getCoords_y().get(i).trim());
			list.add(getCoords_x().get(i).trim());
			list.add(getTexts().get(i).trim());
		}

		return list.toArray(new String[0]);
	}
}
