/*
 * Output image formats, each pairing a file extension with the BufferedImage pixel type used to
 * draw it.
 */
package com.telsalix.search.preview;

import io.javalin.http.ContentType;

import java.awt.image.BufferedImage;

public enum PreviewTypes {
	_WEBP("webp", BufferedImage.TYPE_INT_ARGB),
	_JPG ("jpg" , BufferedImage.TYPE_INT_RGB);

	private String ext;
	private int mode;

	PreviewTypes(String type, int mode) {
		ext = type;
		this.mode = mode;
	}

	public String getExt() { return ext; }
	public int getMode() { return mode; }
	public ContentType getType() { return ContentType.contentTypeByExtension(ext); }
	public boolean isAlpha() { return mode == BufferedImage.TYPE_INT_ARGB; }

	/**
	 * Only webp, in any case, selects _WEBP; anything else, null included, gives _JPG.
	 */
	public static PreviewTypes parse(String format) {
		if ("webp".equalsIgnoreCase(format)) return _WEBP;
		else return _JPG;
	}
}
