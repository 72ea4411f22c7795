/*
 * Contract for a digital-file preview model, extending PreviewModel with rendering a thumbnail
 * image from a temp file for a tenant.
 */
package com.telsalix.search.preview.digital;

import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.preview.PreviewModel;

import java.awt.image.BufferedImage;
import java.io.File;

public interface DigitalModel extends PreviewModel {

	/**
	 * Render thumbnail image from a file.
	 */
	BufferedImage render(Tenant tenant, File tmp) throws Exception;
}
