/*
 * Contract for a file preview: its pixel data, rendered image, ribbon and whether it can render.
 */
package com.telsalix.search.preview;

import com.telsalix.search.model.PixelModel;
import com.telsalix.search.model.RibbonModel;

import java.awt.image.BufferedImage;

public interface Preview {
	PixelModel getPixelData();
	boolean isRenderCapable();
	BufferedImage render() throws Exception;
	BufferedImage getRibbon();
	RibbonModel getRibbonModel();
}
