package com.telsalix.search.preview;

import io.javalin.http.ContentType;

public enum PreviewTypes {
	_WEBP("webp",  2),
	_JPG ("jpg" ,  1);

	private String ext;
	private int mode;

	PreviewTypes(String type, int mode) {
		ext = type;
		this.mode = mode;
	}

	public String getExt() { return ext; }
	public int getMode() { return mode; }
	public ContentType getType() { return ContentType.contentTypeByExtension(ext); }
	public boolean isAlpha() { return mode == 2; }

	public static PreviewTypes parse(String format) {
		if ("webp".equalsIgnoreCase(format)) return _WEBP;
		else return _JPG;
	}
}
