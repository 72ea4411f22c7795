/*
 * Wraps one tenant's Elasticsearch client and a default index name to search, partially update and
 * delete file, asset, content and change documents, and to maintain a boolean head flag on each
 * depot file's highest revision. Document ids are built as type, a dash, then either the change
 * number or depot file, '#' and revision. Single-document updates first resolve the concrete index
 * holding the id through getIndexByDoc, and fail if it is absent. Head maintenance runs in two
 * passes: addHeadField sets head to false on every asset and content document, then
 * populateHeadField pages through depot files and sets head to true on each one's highest
 * revision.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.FieldSort;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.Script;
import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Buckets;
import co.elastic.clients.elasticsearch._types.aggregations.CompositeAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.CompositeAggregationSource;
import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch._types.query_dsl.TermsQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.TermsQueryField;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.DeleteByQueryRequest;
import co.elastic.clients.elasticsearch.core.DeleteByQueryResponse;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.UpdateByQueryRequest;
import co.elastic.clients.elasticsearch.core.UpdateByQueryResponse;
import co.elastic.clients.elasticsearch.core.UpdateRequest;
import co.elastic.clients.elasticsearch.core.UpdateResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.HitsMetadata;
import co.elastic.clients.elasticsearch.core.search.SourceConfig;
import co.elastic.clients.elasticsearch.tasks.GetTasksRequest;
import co.elastic.clients.elasticsearch.tasks.GetTasksResponse;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSUnavailableException;
import com.telsalix.search.model.ChangeModel;
import com.telsalix.search.model.ContentModel;
import com.telsalix.search.model.DefaultFileModel;
import com.telsalix.search.model.ModelType;
import com.telsalix.search.model.PartialAssetModel;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.PartialFileModel;
import com.telsalix.search.model.PatchAssetModel;
import com.telsalix.search.service.Service;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearch {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticSearch.class);
    /**
     * Page size requested for every composite aggregation here, so each page returns at most 1000
     * depot-file or field-value buckets.
     */
    private static final int MAX_BUCKET_SIZE = 1000;
    /**
     * Kept for building PartialFileModel instances and for ElasticHelper.hasIndex checks in the
     * head maintenance methods.
     */
    private final Tenant tenant;
    /**
     * Default target of searches and deletes. With the single-argument and test constructors it is
     * the alias prefix constant joined to the tenant's configured index name, and getIndexByDoc
     * searches it to find a document's concrete index.
     */
    private final String index;
    private final ElasticsearchClient esClient;

    /**
     * Constructor. Uses the tenant's configured index alias.
     *
     * @param tenant - Tenant configuration
     */
    public ElasticSearch(Tenant tenant) throws HSException {
        this.tenant = tenant;
        // Prepends the alias prefix constant to the tenant's configured index name.
        index = PerforceAlias.ALIAS_PREFIX + SystemConfigurations.tenant(tenant).getIndex();
        // The client comes from ElasticRestClient for this tenant.
        esClient = ElasticRestClient.getEsClient(tenant);
    }

    /**
     * Constructor with an explicit index.
     *
     * @param tenant - Tenant configuration
     * @param index  - Index to use for search/update/delete operations
     * @throws HSException
     */
    public ElasticSearch(Tenant tenant, String index) throws HSException {
        this.tenant = tenant;
        // Taken exactly as given, with no alias prefix added.
        this.index = index;
        esClient = ElasticRestClient.getEsClient(tenant);
    }

    /**
     * Purely for testing
     */
    public ElasticSearch(Tenant tenant, ElasticsearchClient mockedClient) throws HSException {
        this.tenant = tenant;
        this.index = PerforceAlias.ALIAS_PREFIX + SystemConfigurations.tenant(tenant).getIndex();
        // The injected client replaces the ElasticRestClient lookup, while the index name is
        // derived as in the first constructor.
        this.esClient = mockedClient;
    }

    /**
     * Get elastic url including scheme and port number; ie: http://xx.xx.xx.xx:port
     * @return URL
     * @throws MalformedURLException
     */
    public static URL getElasticUrl() throws MalformedURLException {
        String elasticHosts = SystemConfigurations.service().getElasticHosts();
        String[] hostArray = elasticHosts.split(",");
        return new URL(hostArray[0]);
    }

    /**
     * Encode elastic authorisation credentials given tenant configuration.
     *
     * @param tenant - Tenant
     * @return String
     * @throws HSException
     */
    public static String getElasticAuthorisation(Tenant tenant) throws HSException {
        String user = SystemConfigurations.tenant(tenant).getElasticSearchUser();
        String pass = SystemConfigurations.tenant(tenant).getElasticSearchPass();

        // HTTP Basic credentials are "user:pass" encoded as Base64 over UTF-8 bytes; with user u
        // and pass p the header value is "Basic dTpw". A null user or pass is concatenated as the
        // text "null".
        String auth = user + ":" + pass;
        byte[] encodedAuth = Base64.encodeBase64(
                auth.getBytes(StandardCharsets.UTF_8));
        // Base64 output contains only ASCII characters, so decoding it with the default charset
        // gives the same text.
        return "Basic " + new String(encodedAuth);
    }

    /**
     * Perform search request.
     *
     * @param searchRequestBuilder - Search request payload builder
     * @return SearchResponse
     * @throws IOException
     */
    public SearchResponse<Object> search(SearchRequest.Builder searchRequestBuilder) throws IOException {
        // Overwrites any index already set on the builder, so every search through this method
        // goes to the default index.
        searchRequestBuilder.index(index);
        SearchRequest searchRequest = searchRequestBuilder.build();
        // The full request body is logged at info level on every call.
        LOGGER.info("Final search request (" + index + "): " + searchRequest.toString());
        return esClient.search(searchRequest, Object.class);
    }

    /**
     * Perform search request returning content models.
     *
     * @param searchRequestBuilder - Search request payload builder
     * @return SearchResponse
     * @throws IOException
     */
    public SearchResponse<ContentModel> searchContent(SearchRequest.Builder searchRequestBuilder) throws IOException {
        // As in search, the default index replaces whatever the caller set, and hits are
        // deserialised as ContentModel.
        searchRequestBuilder.index(index);
        SearchRequest searchRequest = searchRequestBuilder.build();
        return esClient.search(searchRequest, ContentModel.class);
    }

    /**
     * Finds the highest-revision document of one type for one depot file by matching exact
     * depotFile.keyword and type, sorting by rev descending and taking the first hit. Returns null
     * when nothing matches; buildUpdateRequest uses only the hit's id and index.
     */
    private Hit<ObjectNode> getLatestDoc(ModelType type, String depotFile) throws IOException {

        BoolQuery.Builder boolQuery = QueryBuilders.bool()
                .must(QueryBuilders.term(t -> t.field("depotFile.keyword").value(depotFile)))
                .must(QueryBuilders.term(t -> t.field("type").value(type.getName())));

        FieldSort.Builder sortBuilder = new FieldSort.Builder();
        sortBuilder.field("rev").order(SortOrder.Desc);

        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        searchRequestBuilder.query(boolQuery.build()._toQuery());
        searchRequestBuilder.sort(SortOptions.of(s -> s.field(sortBuilder.build())));
        searchRequestBuilder.index(index);

        SearchResponse<ObjectNode> results = esClient.search(searchRequestBuilder.build(), ObjectNode.class);
        HitsMetadata<ObjectNode> hitsMetadata = results.hits();

        // A missing total and a zero total both mean no document of this type exists for the file.
        if ((hitsMetadata.total() == null) || (hitsMetadata.total().value() <= 0)) {
            return null;
        }

        // The first hit is the highest revision because of the descending rev sort.
        return hitsMetadata.hits().get(0);
    }

    /**
     * Updates an existing change.
     *
     * @param change           - Change
     * @param model           - Depot change model
     * @return UpdateResponse
     * @throws HSElasticException
     */
    public UpdateResponse<ChangeModel> updateChange(int change, ChangeModel model)
            throws IOException, HSElasticException {
        LOGGER.info("updateChange: " + change);
        // Looks up the model's own id to find its concrete index; if no document has that id,
        // HSElasticException is thrown and nothing is updated.
        String indexName = getIndexByDoc(model.getId());
        // The target id is the CHANGE constant's string form, a dash and the change number, for
        // example "-42" appended for change 42.
        String id = ModelType.CHANGE + "-" + change;
        // A doc update merges the model's fields into the existing document instead of replacing
        // it.
        UpdateRequest<ChangeModel, ChangeModel> updateRequest = new UpdateRequest.Builder<ChangeModel, ChangeModel>()
                .index(indexName)
                .id(id)
                .doc(model)
                .build();
        return esClient.update(updateRequest, ChangeModel.class);
    }

    /**
     * Update Asset attributes only.
     *
     * @param depotFile - Depot file
     * @param rev       - Revision to update (this must be an asset model)
     * @param model     - Partial Asset Model
     * @throws IOException
     * @throws HSElasticException
     */
    public void updateAssetAttributes(String depotFile, String rev, PartialAssetModel model)
            throws IOException, HSElasticException {
        // With a type rendering as asset, depot file //depot/a.png and rev 3, the id is
        // asset-//depot/a.png#3.
        String id = model.getType() + "-" + depotFile + "#" + rev;
        LOGGER.debug("PartialAssetModel: " + id + "\n" + model.toJson());
        // Throws HSElasticException when the id is not in the default index, so only existing
        // documents are patched.
        String indexName = getIndexByDoc(id);

        // The wrapped PatchAssetModel, not the partial model itself, is sent as the partial
        // document.
        PatchAssetModel patchModel = new PatchAssetModel(model);

        UpdateRequest<PatchAssetModel, PatchAssetModel> updateRequest =
                new UpdateRequest.Builder<PatchAssetModel, PatchAssetModel>()
                        .index(indexName)
                        .id(id)
                        .doc(patchModel)
                        .retryOnConflict(5)
                        .build();
        UpdateResponse<PatchAssetModel> response = esClient.update(updateRequest, PatchAssetModel.class);
        LOGGER.debug(response.toString());
    }

    /**
     * Partially updates a content document under the model's own id in whichever index holds it,
     * failing with HSElasticException if it is absent; unlike the asset update, no conflict
     * retries are requested.
     */
    public void updateContentModel(PartialContentModel model)
            throws IOException, HSElasticException {
        String id = model.getId();
        String indexName = getIndexByDoc(id);

        UpdateRequest<PartialContentModel, PartialContentModel> updateRequest =
                new UpdateRequest.Builder<PartialContentModel, PartialContentModel>()
                        .index(indexName)
                        .id(id)
                        .doc(model)
                        .build();
        UpdateResponse<PartialContentModel> response = esClient.update(updateRequest, PartialContentModel.class);
        LOGGER.debug(response.toString());
    }


    /**
     * Attempt to delete document identified by id.
     *
     * @param index - Index
     * @param id    - Document id
     * @throws IOException
     */
    public DeleteByQueryResponse deleteByQuery(String index, String id) throws IOException {
        // The index parameter shadows the field, so callers choose the target explicitly.
        LOGGER.info("deleteById: " + id);

        // Matching on _id lets the delete run against an alias without knowing which concrete
        // index holds the document. No match is not an error; the response reports zero deleted.
        DeleteByQueryRequest deleteRequest = DeleteByQueryRequest.of(d -> d
                .index(index)
                .query(q -> q.term(t -> t.field("_id").value(id)))
        );
        return esClient.deleteByQuery(deleteRequest);
    }

    /**
     * Attempt to delete a Change model using change number.
     *
     * @param change - Change number
     * @throws IOException
     */
    public DeleteByQueryResponse purgeChange(int change) throws IOException {
        // Same id format as updateChange, deleted from the default index.
        String id = ModelType.CHANGE + "-" + change;
        return deleteByQuery(index, id);
    }

    /**
     * Attempt to delete a Content model using depot file and revision number.
     *
     * @param depotFile - Depot file
     * @param rev       - Revision number
     * @throws IOException
     */
    public DeleteByQueryResponse purgeContent(String depotFile, String rev) throws IOException {
        // Id format is content type, dash, depot file, '#', revision.
        String id = ModelType.CONTENT + "-" + depotFile + "#" + rev;
        return deleteByQuery(index, id);
    }

    /**
     * Attempt to delete an Asset model using depot file and revision number.
     *
     * @param depotFile - Depot file
     * @param rev       - Revision number
     * @throws IOException
     */
    public DeleteByQueryResponse purgeAsset(String depotFile, String rev) throws IOException {
        // Same id format with the asset type; the query matches deleteByQuery's, built inline
        // against the default index.
        String id = ModelType.ASSET + "-" + depotFile + "#" + rev;
        DeleteByQueryRequest deleteByQueryRequest = DeleteByQueryRequest.of(d -> d
                .index(index)
                .query(q -> q
                        .term(t -> t
                                .field("_id")
                                .value(id))));
        return esClient.deleteByQuery(deleteByQueryRequest);
    }

    /**
     * Bulk delete. Purge depot file document from search index for the given depot file range.
     *
     * @param purgeList
     * @param types     - Array of ModelType
     * @throws IOException
     */
    public DeleteByQueryResponse bulkPurgeAll(List<IFileSpec> purgeList, ModelType... types) throws IOException {
        // Builds one id per file spec per type, using each spec's end revision; two specs and
        // types CONTENT and ASSET give four ids.
        List<String> docIds = new ArrayList<>();
        for (IFileSpec spec : purgeList) {
            String depotFile = spec.getDepotPathString();
            String rev = String.valueOf(spec.getEndRevision());
            for (ModelType type : types) {
                String docId = type.getName() + "-" + depotFile + "#" + rev;
                docIds.add(docId);
            }
        }
        LOGGER.info("Deleting ids: " + docIds);

        // All ids go into a single terms query on _id, so one request deletes the whole list.
        TermsQueryField docIdTerms = new TermsQueryField.Builder()
                .value(docIds
                        .stream()
                        .map(FieldValue::of)
                        .toList())
                .build();
        TermsQuery termsQuery = TermsQuery.of(t -> t
                .field("_id")
                .terms(docIdTerms));

        DeleteByQueryRequest deleteRequest = DeleteByQueryRequest.of(d -> d
                .index(index)
                .query(termsQuery._toQuery())
                .refresh(true)
                .waitForCompletion(true)
        );
        DeleteByQueryResponse response = esClient.deleteByQuery(deleteRequest);
        LOGGER.debug("BulkDelete response: " + response);
        return response;
    }

    /**
     * For Content and/or Asset documents, update head field for associated revisions.
     *
     * @param purgeList
     * @param types     - Array of ModelType
     * @throws IOException
     */
    public void bulkAdjustHead(List<IFileSpec> purgeList, ModelType... types) throws IOException, HSIndexException {
        // After revisions are purged, marks the newest remaining document of each given type for
        // each depot file as head, sending all updates in one bulk request.
        BulkRequest.Builder br = new BulkRequest.Builder();
        boolean hasOperations = false;
        for (IFileSpec spec : purgeList) {
            String depotFile = spec.getDepotPathString();
            for (ModelType t : types) {
                // The OR keeps the flag true once any file and type has produced an operation;
                // every spec and type is still visited.
                hasOperations |= buildUpdateRequest(depotFile, t, br);
            }
        }
        // When no document was found for any file and type, no bulk request is sent.
        if (!hasOperations) {
            LOGGER.debug("bulkAdjustHead: no head adjustments needed, skipping bulk request");
            return;
        }
        // Only logged; item errors are not inspected here.
        BulkResponse response = esClient.bulk(br.build());
        LOGGER.debug(response.toString());
    }

    /**
     * Issues one search per call, so N specs and M types cost N times M searches before the single
     * bulk request. Returns whether an update operation was added.
     */
    private boolean buildUpdateRequest(String depotFile, ModelType type, BulkRequest.Builder br)
            throws IOException, HSIndexException {

        Hit<ObjectNode> topRev = getLatestDoc(type, depotFile);
        if (topRev == null) {
            LOGGER.warn("Purge - no doc found: " + depotFile + " type: " + type);
            return false;
        }
        // The partial model is keyed by the found hit's id, so head is set on that exact revision.
        PartialFileModel partialFileModel = new PartialFileModel(tenant, topRev.id());
        partialFileModel.setHead(true);

        // Uses the hit's concrete index, since the default index name may cover several indices.
        String indexName = topRev.index();
        br.operations(op -> op.update(u -> u
                .index(indexName)
                .id(partialFileModel.getId())
                .action(a -> a.doc(partialFileModel))));
        return true;
    }

    /**
     * Finds documents of the same depot file and type with rev at most the model's rev minus one
     * that still have head set to true. With rev 5 the range is rev <= 4; with rev 1 it is rev <=
     * 0.
     */
    public SearchResponse<DefaultFileModel> getPreviousHead(DefaultFileModel fileModel) throws IOException {
        // rev
        int rev = fileModel.getRev() - 1;
        Query revTerm = QueryBuilders.range(r -> r
                .term(t -> t
                        .field("rev")
                        .lte(String.valueOf(rev))));

        // depot file
        Query depotTerm = QueryBuilders.term(t -> t
                .field("depotFile.keyword")
                .value(fileModel.getDepotFile()));

        // head
        Query headTerm = QueryBuilders.term(t -> t
                .field("head")
                .value(true));

        // type
        Query typeTerm = QueryBuilders.term(t -> t
                .field("type")
                .value(fileModel.getType()));


        BoolQuery.Builder boolQuery = QueryBuilders.bool();
        boolQuery.must(revTerm, depotTerm, headTerm, typeTerm);

        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        searchRequestBuilder.index(index);
        searchRequestBuilder.query(boolQuery.build()._toQuery());
        // Source fetching is off, so hits carry only metadata such as id and index, not
        // DefaultFileModel bodies.
        searchRequestBuilder.source(SourceConfig.of(sc -> sc.fetch(false)));
        return esClient.search(searchRequestBuilder.build(), DefaultFileModel.class);
    }

    /**
     * Deletes every document whose type is "change" and whose change field equals the given
     * string, then refreshes so the removal is visible to the next search.
     */
    public DeleteByQueryResponse purgeChangeQuery(String change) throws IOException {

        BoolQuery boolQuery = BoolQuery.of(q -> q
                .must(QueryBuilders.term(t1 -> t1.field("type").value("change")))
                .must(QueryBuilders.term(t2 -> t2.field("change").value(change))));

        DeleteByQueryRequest request = DeleteByQueryRequest.of(d -> d
                .index(index)
                .query(boolQuery._toQuery())
                .refresh(true));

        return esClient.deleteByQuery(request);
    }

    /**
     * Fetch fileSize sums for asset documents, grouped by the given field, one page at a time.
     *
     * @param keyword - Field to group by
     * @param start   - Pagination key to start after; empty for the first page
     * @param buckets - Receives the buckets of this page
     * @return - Key for the next page, or null when there are no more pages
     * @throws IOException
     */
    public String fetchPaginatedFieldValues(String keyword, String start, List<CompositeBucket> buckets) throws IOException {

        // Terms source
        CompositeAggregationSource source = CompositeAggregationSource.of(c -> c.terms(t -> t.
                field(keyword).
                order(SortOrder.Asc)));

        // Composite sources are a list of named sources. The name "bucket" must match the key used
        // in after() and when reading afterKey.
        List<Map<String, CompositeAggregationSource>> list = new ArrayList<>();
        Map<String, CompositeAggregationSource> map = new HashMap<>();
        map.put("bucket", source);
        list.add(map);

        // Bool query
        BoolQuery.Builder boolQuery = QueryBuilders.bool();

        // Match asset
        Query term1 = QueryBuilders.term(t -> t.field("type").value(ModelType.ASSET.getName()));

        // Only asset documents are aggregated, and each bucket carries a fileSizes sum of their
        // fileSize values.
        boolQuery.must(term1);

        SearchResponse<Object> response = esClient.search(b -> b
                        .index(index)
                        .size(0)
                        .source(f -> f.fetch(false))
                        .query(boolQuery.build()._toQuery())
                        .aggregations("bucket", a -> a
                                .composite(c -> {
                                    // Set page size and current key
                                    c.size(MAX_BUCKET_SIZE).sources(list);
                                    // A null or empty start requests the first page. Otherwise
                                    // paging resumes after that key, so callers pass back each
                                    // returned key until null comes back.
                                    if (!StringUtils.isEmpty(start)) {
                                        c.after("bucket", FieldValue.of(start));
                                    }
                                    return c;
                                })
                                .aggregations("fileSizes", f -> f.sum(s -> s.field("fileSize")))),
                Object.class);

        Aggregate agg = response.aggregations().get("bucket");
        CompositeAggregate composite = agg.composite();
        Buckets<CompositeBucket> compositeBuckets = composite.buckets();
        // Buckets are appended, not replaced, so a caller reusing one list across pages
        // accumulates all of them.
        buckets.addAll(compositeBuckets.array());
        LOGGER.debug("Pagination buckets: " + buckets.size());
        Map<String, FieldValue> after = composite.afterKey();
        // An empty after key means there are no further pages.
        if (after.isEmpty()) {
            return null;
        }
        // Reads the key as a string, so the grouped field must produce string keys.
        String afterKey = after.get("bucket").stringValue();
        LOGGER.debug("Paginating on key: " + afterKey);
        return afterKey;
    }

    /**
     * Sets head to false on every asset and content document in the target index, as the first
     * pass before populateHeadField. Does nothing when ElasticHelper.hasIndex reports the target
     * absent.
     */
    public void addHeadField(String target) throws IOException, InterruptedException {
        if (!ElasticHelper.hasIndex(tenant, target)) {
            return;
        }
        TermsQuery termsQuery = getTermsQuery();
        BoolQuery.Builder builder = new BoolQuery.Builder();
        builder.must(m -> m.terms(termsQuery));
        BoolQuery query = builder.build();

        // The Painless script overwrites head on each matched document, adding the field where it
        // is missing.
        Script script = Script.of(s -> s
                .source("ctx._source.head = false")
                .lang("painless")
        );

        UpdateByQueryRequest ubq = UpdateByQueryRequest.of(u -> u
                .index(target)
                .query(query._toQuery())
                .script(script)
                .refresh(true)
                .waitForCompletion(false)
        );
        UpdateByQueryResponse updateResponse = esClient.updateByQuery(ubq);
        getTaskResponse(updateResponse.task());
    }

    /**
     * Second head pass: pages through asset and content documents grouped by depot file and sets
     * head to true on both the content and asset document of each file's highest revision. Returns
     * early when the target index does not exist.
     */
    public void populateHeadField(String target) throws HSUnavailableException, HSIndexException {
        if (!ElasticHelper.hasIndex(tenant, target)) {
            return;
        }
        List<CompositeBucket> buckets = new ArrayList<>();

        // An empty key makes topModels fetch the first page.
        String next = "";
        String afterKey = topModels(target, next, buckets);

        if (buckets.isEmpty()) {
            LOGGER.info("No more buckets...");
            return;
        }

        // Each loop sends one bulk request per page and ends once topModels adds no buckets.
        while (!buckets.isEmpty()) {

            BulkRequest.Builder brb = new BulkRequest.Builder();

            for (CompositeBucket bucket : buckets) {
                String depotFile = bucket.key().get("bucket").stringValue();
                // maxrev is the max sub-aggregation from topModels; it arrives as a double, so 7.0
                // becomes revision 7 after the cast.
                double rev = bucket.aggregations().get("maxrev").max().value();
                int intRev = (int) rev;

                // Add content to the bulk request
                PartialFileModel partialContentModel = new PartialFileModel(tenant, depotFile, intRev, ModelType.CONTENT);
                partialContentModel.setHead(true);
                brb.operations(op -> op
                        .update(u -> u
                                .index(target)
                                .id(partialContentModel.getId())
                                .action(a -> a.doc(partialContentModel))));

                // Add asset to the bulk request
                PartialFileModel partialAssetModel = new PartialFileModel(tenant, depotFile, intRev, ModelType.ASSET);
                partialAssetModel.setHead(true);
                brb.operations(op -> op
                        .update(u -> u
                                .index(target)
                                .id(partialAssetModel.getId())
                                .action(a -> a.doc(partialAssetModel))));
            }

            BulkRequest br = brb.build();
            // The bulk call is wrapped in Service.retry; an immutable built request can be resent
            // as is.
            BulkResponse result = Service.retry(() -> esClient.bulk(br));
            LOGGER.debug("Bulk update response: Errors: " + result.errors() + " Processed: " +
                    result.items().size());
            // Failed items are logged, not thrown, so one bad document does not stop the pass.
            processErrors(result);
            // Cleared so each bulk request holds only the current page.
            buckets.clear();
            afterKey = topModels(target, afterKey, buckets);
        }
    }

    /**
     * Fetches one page of depot files from asset and content documents in the given index, each
     * bucket keyed by depotFile.keyword and carrying a maxrev maximum of rev. Appends the page to
     * buckets and returns the key to resume after.
     */
    private String topModels(String indexName, String start, List<CompositeBucket> buckets)
            throws HSUnavailableException {

        // Bool query
        TermsQuery termsQuery = getTermsQuery();
        BoolQuery.Builder builder = new BoolQuery.Builder();
        builder.must(m -> m.terms(termsQuery));

        // Terms source
        CompositeAggregationSource source =
                CompositeAggregationSource.of(s -> s.terms(t -> t.field("depotFile.keyword")));
        Map<String, CompositeAggregationSource> map = new HashMap<>();
        map.put("bucket", source);

        // Group by depot path with the highest revision of each
        SearchRequest.Builder srb = new SearchRequest.Builder();

        srb.index(indexName)
                .size(0)
                .source(f -> f.fetch(false))
                .query(termsQuery._toQuery())
                .aggregations("groupbydepotpath", a -> a
                        .composite(c -> {
                            // Same page cap as fetchPaginatedFieldValues.
                            c.size(MAX_BUCKET_SIZE);
                            // A single named source, "bucket", whose name populateHeadField uses
                            // to read each depot file key.
                            c.sources(Collections.singletonList(map));
                            if (!StringUtils.isEmpty(start)) {
                                c.after("bucket", FieldValue.of(start));
                            }
                            return c;
                        })
                        .aggregations("maxrev", m -> m.max(v -> v.field("rev"))));

        SearchRequest sr = srb.build();
        SearchResponse<Object> response = Service.retry(() -> esClient.search(sr, Object.class));

        Aggregate agg = response.aggregations().get("groupbydepotpath");
        CompositeAggregate composite = agg.composite();
        Buckets<CompositeBucket> compositeBuckets = composite.buckets();

        // When the after key is empty, buckets is left untouched and null is returned, which
        // populateHeadField's loop reads as no more pages.
        Map<String, FieldValue> after = composite.afterKey();
        if (after.isEmpty()) {
            return null;
        }
        String next = after.get("bucket").stringValue();
        LOGGER.debug("Paginating on key: " + next);

        // Added only after a next key was found.
        buckets.addAll(compositeBuckets.array());
        LOGGER.debug("Pagination buckets: " + buckets.size());
        return next;
    }

    /**
     * Logs the error of every failed item when the bulk response reports errors, and returns
     * without throwing.
     */
    private void processErrors(BulkResponse result) {
        if (!result.errors()) {
            return;
        }
        for (BulkResponseItem item : result.items()) {
            if (item.error() != null) {
                LOGGER.error(item.error().toString());
            }
        }
    }

    /**
     * Searches the default index for a document with this exact _id and returns the concrete index
     * of the first hit. Throws HSElasticException when there is no hit, which is how the update
     * methods refuse to touch missing documents.
     */
    public String getIndexByDoc(String docId) throws IOException, HSElasticException {

        Query termQuery = QueryBuilders.term(t -> t.field("_id").value(docId));

        SearchResponse<ObjectNode> response = esClient.search(b -> b
                        .index(index)
                        .source(f -> f.fetch(false))
                        .query(termQuery),
                ObjectNode.class);

        if (response.hits().hits().isEmpty()) {
            LOGGER.error("Document not found in any index..." + docId + " Index: " + index);
            throw new HSElasticException("Document not found in any index...");
        }
        return response.hits().hits().get(0).index();
    }

    /**
     * Matches type asset or content. addHeadField and topModels both use it, so the reset pass and
     * the set pass cover the same documents.
     */
    private TermsQuery getTermsQuery() {
        List<FieldValue> list = new ArrayList<>();
        list.add(FieldValue.of("asset"));
        list.add(FieldValue.of("content"));
        TermsQueryField tqf = TermsQueryField.of(tf -> tf.value(list));
        return TermsQuery.of(tq -> tq.field("type").terms(tqf));
    }

    /**
     * Polls the tasks API every 30 seconds until the task reports completed. With
     * waitForCompletion false, each get returns at once with the current status.
     */
    private GetTasksResponse getTaskResponse(String taskId) throws IOException, InterruptedException {
        GetTasksRequest getTasksRequest = GetTasksRequest.of(t -> t
                .taskId(taskId)
                .waitForCompletion(false));

        GetTasksResponse taskResponse = esClient.tasks().get(getTasksRequest);
        while (!taskResponse.completed()) {
            LOGGER.info("Waiting for task to finish. Polling every 30s...");
            // Blocks the calling thread; an interrupt ends the wait by propagating
            // InterruptedException.
            Thread.sleep(30000);
            taskResponse = esClient.tasks().get(getTasksRequest);
        }
        return taskResponse;
    }
}
