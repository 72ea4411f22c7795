/*
 * Turns an optional index request filter into a Perforce revision range and changes options, then
 * queries a tenant's index connection with them. getChanges streams the changes command into a
 * callback and blocks until it finishes; estimateTime sums file sizes over all revisions and adds
 * an averaged round-trip latency.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.core.file.IFileSize;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.mapbased.server.Parameters;
import com.telsalix.p4java.option.server.ChangelistOptions;
import com.telsalix.p4java.option.server.GetFileSizesOptions;
import com.telsalix.p4java.server.CmdSpec;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.indexer.changes.IndexRequestModel;
import com.telsalix.search.model.SizeEstimateModel;
import com.telsalix.search.perforce.callback.ChangesStreamingCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListChangesHelper {
	private static final Logger LOGGER = LoggerFactory.getLogger(ListChangesHelper.class);

	/**
	 * A null filter lists every change under //... with no options; a numeric from goes through -e
	 * instead of the range.
	 */
	public static List<Integer> getChanges(Tenant tenant, IndexRequestModel filter) throws P4JavaException, InterruptedException, HSException {
		ChangelistOptions opts = new ChangelistOptions();
		String depotFile = revisionRange(filter, true);
		if (filter != null) {
			List<String> currentOptions = changeOptions(filter);
			opts.setOptions(currentOptions.toArray(new String[0]));
		}

		try (CloseableConnection p4 = ConnectionSession.getIndexConnection(tenant)) {
			ChangesStreamingCallback callback = new ChangesStreamingCallback(p4);
			List<IFileSpec> fileSpecs = FileSpecBuilder.makeFileSpecList(depotFile);
			String[] cmdArgs = Parameters.processParameters(opts, fileSpecs, p4);
			p4.execStreamingMapCommand(CmdSpec.CHANGES.toString(), cmdArgs, null, callback, 0);

			// wait can return before the callback is done, so the loop rechecks isDone while
			// holding the callback's monitor.
			synchronized (callback) {
				while (!callback.isDone()) {
					callback.wait();
				}
			}
			// A recorded failure is rethrown rather than returning the changes gathered so far.
			if (callback.isFail()) {
				throw new P4JavaException(callback.getException());
			}
			return callback.getChanges();
		}
	}

	/**
	 * The range is built unoptimised so a numeric from still bounds the summed sizes.
	 */
	public static SizeEstimateModel estimateTime(Tenant tenant, IndexRequestModel filter) throws P4JavaException, HSException {
		try (CloseableConnection p4 = ConnectionSession.getIndexConnection(tenant)) {
			String depotFile = revisionRange(filter, false);
			List<IFileSpec> fileSpecs = FileSpecBuilder.makeFileSpecList(depotFile);
			GetFileSizesOptions opts = new GetFileSizesOptions();
			opts.setAllRevisions(true);
			opts.setSumFileSizes(true);
			List<IFileSize> result = p4.getFileSizes(fileSpecs, opts);
			float latency = ping(p4);
			return new SizeEstimateModel(result, latency);
		}
	}

	/**
	 * Average milliseconds per server-info call over 20 calls, e.g. 400 ms elapsed gives 20.0.
	 */
	private static float ping(CloseableConnection p4) throws P4JavaException {
		long start = new Date().getTime();
		for (int i = 0; i < 20; i++) {
			p4.getServerInfo().getServerAddress();
		}
		long stop = new Date().getTime();
		long delta = stop-start;
		return delta/20f;
	}

	/**
	 * E.g. user build and from 100 give -ubuild and -e100; a non-numeric from adds no flag.
	 */
	private static List<String> changeOptions(IndexRequestModel filter) {
		List<String> currentOptions = new ArrayList<>();
		String user = filter.getUser();
		if (!StringUtils.isEmpty(user)) {
			currentOptions.add("-u" + user);
		}
		String from = filter.getFrom();
		if (isChangeNumber(from) && !StringUtils.isEmpty(from)) {
			currentOptions.add("-e" + from);
		}
		return currentOptions;
	}

	public static String revisionRange(IndexRequestModel filter, boolean tryOptimise) {
		if (filter == null) return "//...";
		String depotFile = filter.getDepotFile(); if (StringUtils.isEmpty(depotFile)) depotFile = "//...";
		String from = filter.getFrom(); String to = filter.getTo();
		if (StringUtils.isEmpty(from) && StringUtils.isEmpty(to)) return depotFile;

		boolean optimise = isChangeNumber(from) && tryOptimise;
		if (StringUtils.isEmpty(to) && (optimise || StringUtils.isEmpty(from)))
			return depotFile;
		if (!StringUtils.isEmpty(from) && !optimise) {
			to = (!StringUtils.isEmpty(to)) ? to : "now";
			return depotFile + "@" + from + "," + to;
		} else if (!StringUtils.isEmpty(to)) {
			return depotFile + "@" + to;
		}
		return depotFile;
	}

	/**
	 * Only all-digit strings count as change numbers; labels and empty strings do not.
	 */
	private static boolean isChangeNumber(String str) {
		if (StringUtils.isEmpty(str)) return false;
		return str.matches("\\d+");
	}
}
