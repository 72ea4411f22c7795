/*
 * Holds a cluster health report as read by Gson: the overall status, the cluster name and a nested
 * set of indicators, with @SerializedName mapping snake_case JSON keys to camel-case fields. The
 * indicator fields reuse the health report types of the Elasticsearch Java client. There are no
 * setters, so values come only from deserialisation and read back through getters.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.core.health_report.DiskIndicator;
import co.elastic.clients.elasticsearch.core.health_report.IlmIndicator;
import co.elastic.clients.elasticsearch.core.health_report.MasterIsStableIndicator;
import co.elastic.clients.elasticsearch.core.health_report.RepositoryIntegrityIndicator;
import co.elastic.clients.elasticsearch.core.health_report.ShardsAvailabilityIndicator;
import co.elastic.clients.elasticsearch.core.health_report.ShardsCapacityIndicator;
import co.elastic.clients.elasticsearch.core.health_report.SlmIndicator;

import com.google.gson.annotations.SerializedName;

public class ElasticHealthModel {
    /**
     * Kept as the raw status string from the JSON, not converted to an enum.
     */
    private String status;
    @SerializedName("cluster_name")
    private String clusterName;
    /**
     * Stays null when the report has no indicators object.
     */
    private _Indicators indicators;

    public String getStatus() {
        return status;
    }

    public String getClusterName() {
        return clusterName;
    }

    public _Indicators getIndicators() {
        return indicators;
    }

    /**
     * Groups the results for each indicator; fields without an annotation, such as disk, ilm and
     * slm, match their JSON keys by name, and any indicator missing from the report stays null.
     */
    public static class _Indicators {
        @SerializedName("master_is_stable")
        private MasterIsStableIndicator masterIsStable;
        @SerializedName("shards_availability")
        private ShardsAvailabilityIndicator shardsAvailability;
        private DiskIndicator disk;
        @SerializedName("repository_integrity")
        private RepositoryIntegrityIndicator repositoryIntegrity;
        private IlmIndicator ilm;
        private SlmIndicator slm;
        @SerializedName("shards_capacity")
        private ShardsCapacityIndicator shardsCapacity;

        public MasterIsStableIndicator getMasterIsStable() {
            return masterIsStable;
        }

        public ShardsAvailabilityIndicator getShardsAvailability() {
            return shardsAvailability;
        }

        public DiskIndicator getDisk() {
            return disk;
        }

        public RepositoryIntegrityIndicator getRepositoryIntegrity() {
            return repositoryIntegrity;
        }

        public IlmIndicator getIlm() {
            return ilm;
        }

        public SlmIndicator getSlm() {
            return slm;
        }

        public ShardsCapacityIndicator getShardsCapacity() {
            return shardsCapacity;
        }
    }
}
