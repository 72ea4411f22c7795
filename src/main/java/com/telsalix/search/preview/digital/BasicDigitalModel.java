/*
 * A digital model that cannot render: it reports no render capability, returns a null image, and
 * gives empty texture and base-texture lists.
 */
package com.telsalix.search.preview.digital;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.Tenant;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BasicDigitalModel implements DigitalModel {

	@Override
	public boolean isRenderCapable() {
		return false;
	}

	@Override
	public BufferedImage render(Tenant tenant, File tmp) throws Exception {
		return null;
	}

	@Override
	public List<IFileSpec> getTextures() {
		return new ArrayList<>();
	}

	@Override
	public List<String> getBaseTextures() {
		return new ArrayList<>();
	}
}
