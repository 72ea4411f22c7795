/*
 * Writes data models into a tenant's Elasticsearch index, one at a time or in bulk batches. Before
 * each write the document id is searched for under the configured index name, and if a hit exists
 * its concrete index is reused so the document is overwritten where it already lives; otherwise
 * the configured index is used. In bulk writes, deleted content models get empty content, and head
 * file models also queue updates marking up to four earlier revisions as not head. Clients come
 * per tenant from ElasticRestClient, and any bulk item error other than a missing document ends
 * with an HSElasticException.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.ErrorCause;
import co.elastic.clients.elasticsearch._types.Refresh;
import co.elastic.clients.elasticsearch._types.Result;
import co.elastic.clients.elasticsearch._types.ShardFailure;
import co.elastic.clients.elasticsearch._types.ShardStatistics;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.IndexRequest;
import co.elastic.clients.elasticsearch.core.IndexResponse;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkOperation;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.json.JsonData;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.model.ContentModel;
import com.telsalix.search.model.DefaultFileModel;
import com.telsalix.search.model.IDataModel;
import com.telsalix.search.model.PartialFileModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultIndex implements Index {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultIndex.class);

    public static final String LOCAL_SETTINGS = "settings.json";
    public static final String LOCAL_MAPPING = "mapping.json";

    /**
     * Name searched for existing ids and used for new documents; hits report the concrete index
     * they came from, which can differ from this name.
     */
    private final String index;

    public DefaultIndex(final String index) throws IOException, HSElasticException {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Every read and write in this class gets its client through here, so an override changes
     * where all of them go.
     */
    public ElasticsearchClient getClient(Tenant tenant) throws HSException {
        return ElasticRestClient.getEsClient(tenant);
    }

    /**
     * Only the file-model branch of buildBulkRequest uses this id; the existence lookup and the
     * other paths use getId() directly.
     */
    public String formatId(IDataModel model) {
        return model.getId();
    }

    /*
    Refreshes the given tenant's client.
     */
    public static void refresh(final Tenant tenant) throws IOException, HSException {
        ElasticRestClient.refresh(tenant);

        // Ensure the policy template index for the tenant's index:
        ElasticHelper.createPolicyTemplateIndex(tenant, SystemConfigurations.tenant(tenant).getIndex());
    }

    @Override
    public void safeIndex(final IDataModel model) throws IOException, HSException {
        String modelId = model.getId();
        LOGGER.debug("Index Data ID: " + modelId);
        LOGGER.debug(model.toJson());

        // Looking the id up first lets an update land in the index that already holds the document
        // instead of adding a second copy under the configured name.
        List<Hit<ObjectNode>> hits = getHitsByDocId(model.getTenant(), modelId);
        if(hits.isEmpty()) {
            indexDoc(model, index);
        } else {
            // If the id is found in several indices, only the first hit's index is written to.
            String indexName = hits.get(0).index();
            indexDoc(model, indexName);
        }
    }

    private List<Hit<ObjectNode>> getHitsByDocId(Tenant tenant, String docId) throws IOException, HSException {
        Query termQuery = QueryBuilders.term(t -> t.field("_id").value(docId));
        try {
            // Source fetching is off because only each hit's index name is needed.
            SearchResponse<ObjectNode> response = getClient(tenant).search(b -> b.index(index).source(f -> f.fetch(false))
                    .query(termQuery), ObjectNode.class);
            return response.hits().hits();
        } catch (ElasticsearchException e) {
            // Any other status is rethrown; a 404 means the index does not exist, so the document
            // is treated as new.
            if (e.status() != 404) throw e;
            return List.of(); // the index does not exist yet, e.g. a new month's stats index
        }
    }

    private void indexDoc(IDataModel model, String indexName) throws IOException, HSException {
        String modelId = model.getId();
        IndexRequest<JsonData> indexRequest = IndexRequest.of(i -> i
                .index(indexName)
                .id(modelId)
                .withJson(new StringReader(model.toJson())));
        IndexResponse indexResponse = getClient(model.getTenant()).index(indexRequest);
        Result result = indexResponse.result();
        LOGGER.info("... index: " + modelId + " " + result);

        // Shard problems are only logged, so indexDoc still returns normally when some shards
        // fail.
        checkShards(indexResponse);
    }

    private void checkShards(IndexResponse indexResponse) {
        ShardStatistics shardStats = indexResponse.shards();
        // A partial success only warns; each failed shard's reason is then logged as an error.
        if(!shardStats.total().equals(shardStats.successful())) {
            LOGGER.warn("Not all shards were successful.");
        }
        if(shardStats.failed().intValue() > 0) {
            List<ShardFailure> shardFailures = shardStats.failures();
            for(ShardFailure failure : shardFailures) {
                ErrorCause reason = failure.reason();
                LOGGER.error("shard failed: " + reason);
            }
        }
    }

    @Override
    public void safeBulkIndex(Tenant tenant, List<IDataModel> models) throws IOException, HSException {
        BulkRequest.Builder br;
        int bulkCount;
        // The tenant's bulk size caps each request: 250 models with a bulk size of 100 go out as
        // batches of 100, 100 and 50.
        int bulkSize = SystemConfigurations.tenant(tenant).getBulkSize();

        Iterator<IDataModel> iter = models.iterator();

        while (iter.hasNext()) {
            bulkCount = 0;
            br = new BulkRequest.Builder();
            while (bulkCount < bulkSize && iter.hasNext()) {
                IDataModel model = iter.next();
                bulkCount++;

                // Each model costs one search before it is queued, so a batch of N models makes N
                // lookups plus one bulk call.
                List<Hit<ObjectNode>> hits = getHitsByDocId(tenant, model.getId());
                if(hits.isEmpty()) {
                    buildBulkRequest(model, br, index);
                } else {
                    String indexName = hits.get(0).index();
                    buildBulkRequest(model, br, indexName);
                }
            }
            LOGGER.debug("Going to bulk index size: " + bulkCount);

            BulkResponse result = getClient(tenant).bulk(br.build());
            LOGGER.debug("Bulk Index result: " + result);
            // Errors are checked after each batch is sent, so batches already sent stay written
            // when a later one throws.
            processErrors(result);
        }
    }

    private void processErrors(BulkResponse result) throws HSElasticException {
        if (!result.errors()) return;

        for (BulkResponseItem i : result.items()) {
            ErrorCause err = i.error();
            if(err != null) {
                // A "document missing" error, as an update from the head cleanup gives when an
                // earlier revision was never indexed, is only logged; any other item error throws
                // with the whole response text and stops the remaining batches.
                if(err.reason() != null && err.reason().contains("document missing")) {
                    LOGGER.warn(err.reason());
                } else {
                    throw new HSElasticException(result.toString());
                }
            }
        }
    }

    private void buildBulkRequest(IDataModel model, BulkRequest.Builder br, String indexName) throws HSIndexException {
        // File models get formatted ids, content blanking when deleted and head cleanup; any other
        // model is indexed as is under its own id.
        if(model instanceof DefaultFileModel fileModel) {
            String modelId = formatId(model);

            if(model instanceof ContentModel contentModel) {
                // Deleted content is still indexed, only with its content set to empty, so the
                // document is kept but its text is dropped.
                switch (contentModel._getActionType()) {
                    case PURGE:
                    case MOVE_DELETE:
                    case DELETE:
                        LOGGER.info("... not indexing deleted content: " + index + " - " + modelId);
                        contentModel.setContent("");
                        break;
                    default:
                        break;
                }
            }

            LOGGER.info("... bulk adding: " + indexName + " - " + modelId);
            br.operations(op -> op
                    .index(idx -> idx.index(indexName)
                            .id(modelId)
                            .document(model)));

            if(fileModel.isHead()) {
                cleanupHeads(fileModel, br, indexName);
            }
        } else {
            br.operations(op -> op.index(idx -> idx.index(indexName).id(model.getId()).document(model)));
        }
    }

    private void cleanupHeads(DefaultFileModel fileModel, BulkRequest.Builder br, String indexName) throws HSIndexException {
        int rev = fileModel.getRev();
        // Covers at most the four revisions below the current one and never goes under 1: rev 7
        // updates 3, 4, 5 and 6, rev 2 updates only 1, and rev 1 updates none.
        int limit = Math.max(1, rev - 4);
        for(int r = limit; r < rev; r++) {
            String id = fileModel.getId(r);
            // Mark up to four earlier revisions as no longer head.
            LOGGER.info("... setting head to false: " + indexName + " - " + id);
            PartialFileModel partialFileModel = new PartialFileModel(fileModel.getTenant(), id);
            partialFileModel.setHead(false);
            // Each update sends only the head flag as a partial doc; the WaitFor refresh is set on
            // the whole bulk request, so the call returns only once the batch's changes are
            // visible to search.
            br.operations(BulkOperation.of(o -> o
                            .update(u -> u.index(indexName)
                                    .id(id)
                                    .action(a -> a.doc(partialFileModel)))))
                    .refresh(Refresh.WaitFor);
        }
    }
}
