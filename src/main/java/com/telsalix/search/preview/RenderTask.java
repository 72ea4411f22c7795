/*
 * Task that carries a tenant's render request, identified by the request id with an m: prefix.
 */
package com.telsalix.search.preview;

import com.telsalix.search.DefaultTask;
import com.telsalix.search.Task;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.model.RenderRequestModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderTask extends DefaultTask implements Task {
	private static final Logger LOGGER = LoggerFactory.getLogger(RenderTask.class);
	private final RenderRequestModel model;

	public RenderTask(Tenant tenant, RenderRequestModel model) {
		// The m: prefix keeps render task ids distinct from z: ZBrush task ids built from request
		// ids, e.g. m:42 for request id 42.
		super(tenant, "m:" + model.getId());
		this.model = model;
	}

	@Override
	public IndexStats callTask() throws Exception { return null; }

	public RenderRequestModel getModel() { return model; }
}
