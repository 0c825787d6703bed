package com.zalmenix.swipeme.tagview;

import android.graphics.Color;

/**
 * One label of a TagView: its text and how it looks. radius is in dp, tagTextSize in sp.
 */
public class Tag {

	/**
	 * id is not read by TagView.
	 */
	public int id;
	public String text;
	public int layoutColor = Color.parseColor("#EEEEEE");
	public int tagTextColor = Color.WHITE;
	public float tagTextSize = 14f;
	public float radius = 5f;
	/**
	 * False by default. A deletable tag gets a cross and is removed when tapped.
	 */
	public boolean isDeletable;

	public Tag(String text) {
		this.text = text;
	}

	public Tag(int id, String text, int color) {
		this.id = id;
		this.text = text;
		this.layoutColor = color;
	}
}
