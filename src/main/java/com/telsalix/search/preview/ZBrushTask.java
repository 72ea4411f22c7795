/*
 * Task that carries a tenant's ZBrush export request, identified by the request id with a z:
 * prefix.
 */
package com.telsalix.search.preview;

import com.telsalix.search.DefaultTask;
import com.telsalix.search.Task;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.model.ZBrushRequestModel;

public class ZBrushTask extends DefaultTask implements Task {
	private final ZBrushRequestModel model;

	public ZBrushTask(Tenant tenant, ZBrushRequestModel model) {
		// The id is z: plus the request id, e.g. z:42 for request id 42.
		super(tenant, "z:" + model.getId());
		this.model = model;
	}

	@Override
	public IndexStats callTask() throws Exception { return null; }

	public ZBrushRequestModel getModel() { return model; }
}
