/*
 * Wraps one user summary as a task that builds a user document for the tenant and sends it to the
 * given alias for indexing. The constructor marks the task LOADED. callTask moves it to COMPLETED
 * on success. If building or sending fails, it moves it to FAILED and rethrows the error wrapped
 * in HSIndexException.
 */
package com.telsalix.search.indexer.users;

import com.telsalix.p4java.core.IUserSummary;
import com.telsalix.p4java.impl.generic.core.UserSummary;
import com.telsalix.search.DefaultTask;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.model.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserIndexTask extends DefaultTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserIndexTask.class);

	private final PerforceAlias index;
	private final UserSummary userSummary;

	public UserIndexTask(Tenant tenant, PerforceAlias index, IUserSummary userSummary) {
		// The task ID is the login name with a "u:" prefix, so login "build" gives "u:build".
		super(tenant, "u:" + userSummary.getLoginName());
		this.index = index;
		// The cast throws ClassCastException for any other IUserSummary implementation, so callers
		// must pass a UserSummary.
		this.userSummary = (UserSummary) userSummary;
		update(IndexStats.STATE.LOADED);
	}

	@Override
	public IndexStats callTask() throws Exception {
		// checkResource runs outside the try, so an exception from it propagates without the task
		// being marked FAILED.
		checkResource();
		try {
			UserModel userModel = new UserModel(getTenant(), userSummary);
			LOGGER.info("Sending index requests for user " + getID());
			index.safeIndex(userModel);
		} catch (Exception e) {
			update(IndexStats.STATE.FAILED);
			LOGGER.error("Task run error: " + e.getLocalizedMessage(), e);
			throw new HSIndexException(e);
		}
		return update(IndexStats.STATE.COMPLETED);
	}

	public PerforceAlias getIndex() {
		return index;
	}

	public UserSummary getUserSummary() {
		return userSummary;
	}
}
