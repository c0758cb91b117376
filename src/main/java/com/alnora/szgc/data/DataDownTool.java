package com.alnora.szgc.data;

import com.alnora.szgc.happytour.utils.DefinitionAdv;

/**
 * Where the downloaded data of an object lives.
 */
public class DataDownTool {
	/**
	 * The request type for an object's whole data as one zip.
	 */
	public static int data_type_all_zip = 3;

	public static String getDataBasePath(int id, int type) {
		return DefinitionAdv.getRoot() + "data/" + type + "_" + id + "/";
	}
}
