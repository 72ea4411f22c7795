/*
 * Render capability plus the texture files and base texture names for a model.
 */
package com.telsalix.search.preview;

import com.telsalix.p4java.core.file.IFileSpec;

import java.util.List;

public interface PreviewModel {
	boolean isRenderCapable();
	List<IFileSpec> getTextures();
	List<String> getBaseTextures();
}
