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
    private String status;
    @SerializedName("cluster_name")
    private String clusterName;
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

    public static class _Indicators {
        private MasterIsStableIndicator masterIsStable;
        private ShardsAvailabilityIndicator shardsAvailability;
        private DiskIndicator disk;
        private RepositoryIntegrityIndicator repositoryIntegrity;
        private IlmIndicator ilm;
        private SlmIndicator slm;
        private ShardsCapacityIndicator shardsCapacity;
    }
}
