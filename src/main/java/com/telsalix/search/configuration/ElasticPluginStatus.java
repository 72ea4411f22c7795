/*
 * Reports whether the Elasticsearch permission filter plugin is in use for a tenant. When the
 * service configuration does not require permissions, the entry is a WARNING naming the plugin.
 * Otherwise it reads the cluster version and marks SUCCESS if the client reports the plugin
 * installed. Any exception becomes FAIL with its message and is logged with its stack trace.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticRestClient;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticPluginStatus extends ServiceStatus {
    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticPluginStatus.class);

    public ElasticPluginStatus(Tenant tenant) {
        super("es-plugin", "Elasticsearch Protect plugin");
        try {
            if (!SystemConfigurations.service().getPermissionRequired()) {
                this.description = "ElasticSearch plugin disabled: " + ElasticPermissionFilter.P4FILTER_PLUGIN;
                this.status = STATUS.WARNING;
                LOGGER.warn(this.description);
            } else {
                ComparableVersion esVersion = ElasticRestClient.getVersion(tenant);
                // The cluster version is logged together with the plugin zip name built from it,
                // so the matching plugin build can be identified.
                LOGGER.info("ES cluster version: " + esVersion
                    + "; expected plugin zip: p4search-filter-" + esVersion + ".zip");
                // If hasPlugin returns false, neither status nor description is set here, so both
                // keep the values left by the ServiceStatus constructor.
                if (ElasticRestClient.getInstance(tenant).hasPlugin()) {
                    this.description = "Plugin: " + ElasticPermissionFilter.P4FILTER_PLUGIN + " (enabled, ES " + esVersion + ")";
                    this.status = STATUS.SUCCESS;
                    LOGGER.info(this.description);
                }
            }
        } catch (Exception e) {
            this.description = e.getLocalizedMessage();
            this.status = STATUS.FAIL;
            LOGGER.error(this.description, e);
        }
    }
}
