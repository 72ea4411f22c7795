/*
 * Turns the calling user's protection entries, read through a P4Java index connection, into an
 * Elasticsearch permission filter that search controllers apply to their queries. When the service
 * configuration does not require permissions, a filter built from null is returned and no
 * connection is opened. Otherwise protections are read for the user and the request's IP address,
 * and a read failure is logged and rethrown as a request exception.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import io.javalin.http.Context;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractController {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractController.class);

	/**
	 * Build a permission filter for the calling user.
	 */
	public static ElasticPermissionFilter getPermissions(Context ctx) throws P4JavaException, HSException {
		if(!SystemConfigurations.service().getPermissionRequired())
			return new ElasticPermissionFilter(null);
		final String callingUser = ConnectionSession.getCallingUser(ctx);
		// The try-with-resources closes the index connection on both the success path and the
		// exception path.
		try (CloseableConnection admin = ConnectionSession.getIndexConnection(ctx)) {
			GetProtectionEntriesOptions opts = new GetProtectionEntriesOptions();
			opts.setUserName(callingUser);
			opts.setHostName(ctx.ip());
			// The null file list leaves the entries unrestricted by path; only the user name and
			// host set in opts narrow them.
			List<IProtectionEntry> permissions = admin.getProtectionEntries(null, opts);
			return new ElasticPermissionFilter(permissions);
		} catch (P4JavaException e) {
			LOGGER.error("Unable to read protections for user {} via index connection: {}", callingUser,
					e.getLocalizedMessage());
			// The message key and its arguments are joined with '^' into one string; for user u1
			// this gives "hs.noProtectsAccess^u1^" followed by the cause's message.
			throw new HSRequestException(
					"hs.noProtectsAccess" + "^" + callingUser + "^"
							+ e.getLocalizedMessage());
		}
	}
}
