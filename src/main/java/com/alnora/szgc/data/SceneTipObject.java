package com.alnora.szgc.data;

/**
 * A scene whose entry tip is pending, kept in FloatWindowService.sceneTipList.
 */
public class SceneTipObject {
	private final int id;

	public SceneTipObject(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
