/*
 * Builds previews for digital content files by delegating to the DigitalModel chosen from the
 * content type. The constructor resolves the type once, and isRenderCapable asks that model.
 * render either returns null when the inherited queue check accepts the model, or renders the tmp
 * file through the model with the tenant. No pixel data is produced.
 */
package com.telsalix.search.preview.digital;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.preview.DefaultPreview;
import com.telsalix.search.types.DigitalTypes;

import java.awt.image.BufferedImage;
import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate thumbnail images resembling content digital files.
 */
public class DigitalPreview extends DefaultPreview {

	private static final Logger LOGGER = LoggerFactory.getLogger(DigitalPreview.class);

	private final DigitalTypes type;

	public DigitalPreview(Tenant tenant, File tmp, IFileSpec fileSpec, ContentType contentType) throws HSModelException {
		super(tenant, tmp, fileSpec, contentType);
		type = DigitalTypes.parse(contentType);
	}

	@Override
	public PixelModel getPixelData() {
		// N/A
		return null;
	}

	@Override
	public boolean isRenderCapable() {
		DigitalModel model = type.getModel();
		return model.isRenderCapable();
	}

	@Override
	public BufferedImage render() throws Exception {
		// When queue returns true, the thumbnail is deferred and null is returned instead of an
		// image.
		if (queue(type.getModel())) {
			LOGGER.info("Thumbnail rendering queued for: " + getFile());
			return null;
		}

		DigitalTypes type = DigitalTypes.parse(getContentType());
		DigitalModel model = type.getModel();
		return model.render(getTenant(), getTmp());
	}
}
