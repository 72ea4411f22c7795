/*
 * Base for previews of one revision of a tenant's depot file, capturing the depot path, end
 * revision and extension at construction. It returns no ribbon and reports no render capability,
 * so a subclass that renders must override isRenderCapable before queue will hand a request to the
 * render factory; queueZBrush adds an export task to the shared ZBrush queue.
 */
package com.telsalix.search.preview;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.RibbonModel;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.ZBrushRequestModel;
import com.telsalix.search.model.service.RenderFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultPreview extends TenantModel implements Preview {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPreview.class);
	private final File tmp;
	private final IFileSpec fileSpec;
	private final String depotFile;
	private final int rev;
	private final String ext;
	private final ContentType contentType;

	@Override public boolean isRenderCapable() { return false; }

	/**
	 * ext is the depot path's extension without the dot, e.g. fbx for //depot/a/b.fbx.
	 */
	public DefaultPreview(Tenant tenant, File tmp, IFileSpec fileSpec, ContentType contentType) {
		super(tenant);
		this.tmp = tmp;
		this.fileSpec = fileSpec;
		this.depotFile = fileSpec.getDepotPathString();
		this.rev = fileSpec.getEndRevision();
		this.ext = FilenameUtils.getExtension(depotFile);
		this.contentType = contentType;
	}

	public BufferedImage getRibbon() { return null; }
	public RibbonModel getRibbonModel() { return null; }

	public File getTmp() { return tmp; }
	public IFileSpec getFile() { return fileSpec; }
	public String getDepotFile() { return depotFile; }
	public int getRev() { return rev; }
	public String getExt() { return ext; }
	public ContentType getContentType() { return contentType; }

	/**
	 * Returns the render factory's result, or false when rendering is not supported or any
	 * exception is thrown while building or sending the request.
	 */
	protected boolean queue(PreviewModel model) {
		if (!isRenderCapable()) {
			LOGGER.info("Render service not compatible.");
			return false;
		}
		try {
			RenderFactory renderFactory = new RenderFactory(getTenant());
			RenderRequestModel renderRequestModel = new RenderRequestModel(getTenant(), getDepotFile(), getRev(), model);
			LOGGER.info("RenderRequestModel: \n" + renderRequestModel);
			return renderFactory.render(renderRequestModel);
		} catch (Exception e) { LOGGER.warn("Render not queued: " + e.getLocalizedMessage(), e); }
		return false;
	}

	/**
	 * True once the task is added; any exception is logged and reported as false.
	 */
	protected boolean queueZBrush() {
		try {
			ZBrushRequestModel zbrushRequestModel = new ZBrushRequestModel(getTenant(), getDepotFile(), getRev());
			LOGGER.info("ZBrushRequestModel: \n" + zbrushRequestModel);
			ZBrushQueue.getInstance().add(new ZBrushTask(getTenant(), zbrushRequestModel));
			return true;
		} catch (Exception e) { LOGGER.warn("ZBrush export not queued: " + e.getLocalizedMessage(), e); }
		return false;
	}

	/**
	 * Keeps the part after the last slash, e.g. b.fbx from //depot/a/b.fbx; a path without a slash
	 * comes back whole.
	 */
	protected String getFileName(IFileSpec fileSpec) {
		String depotPath = fileSpec.getDepotPathString();
		return depotPath.substring(depotPath.lastIndexOf("/")+1);
	}
}
