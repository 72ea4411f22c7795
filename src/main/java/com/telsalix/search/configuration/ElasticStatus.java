/*
 * Checks a tenant's Elasticsearch setup in a fixed sequence and stops at the first problem:
 * configured hosts, reachability, minimum version, cluster health, index migration state and
 * insecure mode. A problem in any of the first four checks gives FAIL, while the last two give
 * WARNING. Passing every check gives SUCCESS listing the hosts. An exception at any step yields
 * FAIL with its message.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.service.ElasticService;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticStatus extends ServiceStatus {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticStatus.class);
    /**
     * Lowest cluster version accepted; because the comparison uses ComparableVersion, 7.17.9 is
     * rejected and 8.0.0 passes.
     */
    public static final String ES_MIN_VERSION = "7.17.10";

    public ElasticStatus(Tenant tenant) {
        super("es-status", "Elasticsearch Hosts");
        try {
            String hosts = SystemConfigurations.service().getElasticHosts();
            if (StringUtils.isEmpty(hosts)) {
                this.description = "No configured hosts.";
                this.status = STATUS.FAIL;
                LOGGER.error(this.description);
                return;
            }
            if (!ElasticRestClient.isUp(tenant)) {
                this.description = "Unable to connect to ElasticSearch host.";
                this.status = STATUS.FAIL;
                LOGGER.error(this.description);
                return;
            }
            ComparableVersion minVer = new ComparableVersion(ES_MIN_VERSION);
            ComparableVersion version = ElasticRestClient.getVersion(tenant);
            // A null version is treated as too old, and the message then prints null.
            if (version == null || version.compareTo(minVer) < 0) {
                this.description = "Elastic version too old; got: " + version + " requires " + minVer;
                this.status = STATUS.FAIL;
                LOGGER.error(this.description);
                return;
            }
            LOGGER.info("Elastic version: " + version);
            if (!ElasticRestClient.isHealthy(tenant)) {
                this.description = "Elastic Cluster not healthy.";
                this.status = STATUS.FAIL;
                LOGGER.error(this.description);
                return;
            }

            // Reached only once the cluster is healthy; any migration status other than READY is
            // reported as a WARNING naming that status.
            ElasticService.Status migrationStatus = ElasticService.getStatus();
            if (migrationStatus != ElasticService.Status.READY) {
                this.description = "Index Migration: " + migrationStatus;
                this.status = STATUS.WARNING;
                LOGGER.info(this.description);
                return;
            }

            // Insecure mode is reported only after every other check has passed, so it never hides
            // a FAIL.
            if (SystemConfigurations.service().getInsecure()) {
                this.description = "Using insecure Elasticsearch.";
                this.status = STATUS.WARNING;
                LOGGER.warn(this.description);
                return;
            }
            this.description = "Hosts: " + hosts;
            this.status = STATUS.SUCCESS;
        } catch (Exception e) {
            // Unlike the explicit failure branches above, exceptions caught here are not logged.
            this.status = STATUS.FAIL;
            this.description = e.getLocalizedMessage();
        }
    }

    @Override
    public String getDescription() {
        return this.description;
    }
}
