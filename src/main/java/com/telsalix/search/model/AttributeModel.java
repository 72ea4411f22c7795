/*
 * Key/value pair for a file attribute. The single-string constructor turns a tag into an auto-tag
 * attribute.
 */
package com.telsalix.search.model;

public class AttributeModel {

	private String key;
	private String value;

	public AttributeModel() {
		// blank
	}

	public AttributeModel(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * For example, " Red  Car " gives key "dam_autotag_red_car" and value "red  car"; only the key
	 * collapses whitespace.
	 */
	public AttributeModel(String part) {
		String key = part.trim().replaceAll("\\s+", "_").toLowerCase();
		String value = part.trim().toLowerCase();
		this.key = "dam_autotag_" + key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + ":" + value;
	}
}
