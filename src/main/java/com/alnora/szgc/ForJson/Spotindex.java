/*
 * Holds one category entry filled by Gson from spotindex.json, matching JSON keys to these field
 * names.
 */
package com.alnora.szgc.ForJson;

import java.io.Serializable;

/**
 * A spot category of spotindex.json with its two icons.
 */
public class Spotindex implements Serializable {
	private int id;
	private String name;
	private String spot_icon_web;
	private String spot_icon_web_select;
	/**
	 * Starts true; Gson keeps it when an entry has no checked key.
	 */
	private boolean checked = true;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSpot_icon_web() {
		return spot_icon_web;
	}

	public String getSpot_icon_web_select() {
		return spot_icon_web_select;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
