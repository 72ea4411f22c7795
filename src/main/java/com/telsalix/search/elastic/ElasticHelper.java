/*
 * Manages an Elasticsearch deployment per tenant through static calls, each of which fetches the
 * tenant's client first. The calls read and rewrite index mappings, keep a version string in the
 * mapping metadata, check and sync the gc_deletes setting, and set up rolling indices. Local JSON
 * for mappings, settings and the lifecycle policy comes from readElasticConfig: a system property
 * or environment variable can point at a file, and otherwise a classpath resource is used.
 * createPolicyTemplateIndex runs index creation in a fixed order: validate the id, create the
 * lifecycle policy, write the index template, create the first numbered index with its write
 * alias, then link the alias. Some methods only log failures, while others wrap them or let them
 * propagate.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.Time;
import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch.ilm.ElasticsearchIlmClient;
import co.elastic.clients.elasticsearch.ilm.GetLifecycleResponse;
import co.elastic.clients.elasticsearch.ilm.PutLifecycleRequest;
import co.elastic.clients.elasticsearch.ilm.PutLifecycleResponse;
import co.elastic.clients.elasticsearch.ilm.get_lifecycle.Lifecycle;
import co.elastic.clients.elasticsearch.indices.Alias;
import co.elastic.clients.elasticsearch.indices.CreateIndexRequest;
import co.elastic.clients.elasticsearch.indices.CreateIndexResponse;
import co.elastic.clients.elasticsearch.indices.DeleteIndexRequest;
import co.elastic.clients.elasticsearch.indices.DeleteIndexResponse;
import co.elastic.clients.elasticsearch.indices.ElasticsearchIndicesClient;
import co.elastic.clients.elasticsearch.indices.GetIndexResponse;
import co.elastic.clients.elasticsearch.indices.GetIndexTemplateResponse;
import co.elastic.clients.elasticsearch.indices.GetIndicesSettingsResponse;
import co.elastic.clients.elasticsearch.indices.GetMappingResponse;
import co.elastic.clients.elasticsearch.indices.IndexSettings;
import co.elastic.clients.elasticsearch.indices.IndexState;
import co.elastic.clients.elasticsearch.indices.PutIndexTemplateRequest;
import co.elastic.clients.elasticsearch.indices.PutIndexTemplateResponse;
import co.elastic.clients.elasticsearch.indices.PutIndicesSettingsRequest;
import co.elastic.clients.elasticsearch.indices.PutIndicesSettingsResponse;
import co.elastic.clients.elasticsearch.indices.PutMappingRequest;
import co.elastic.clients.elasticsearch.indices.UpdateAliasesResponse;
import co.elastic.clients.elasticsearch.indices.get_mapping.IndexMappingRecord;
import co.elastic.clients.elasticsearch.indices.update_aliases.Action;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.json.JsonpUtils;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticHelper.class);

    private static ElasticsearchClient getClient(Tenant tenant) throws HSException {
        return ElasticRestClient.getEsClient(tenant);
    }

    /* Schema Management */

    public static TypeMapping getMappings(Tenant tenant, String index)
            throws IOException, HSException {
        ElasticsearchClient esClient = getClient(tenant);
        GetMappingResponse getMappingResponse = esClient.indices()
                .getMapping(mrb -> mrb.index(index));
        // If the index is missing from the response, get returns null and the mappings() call
        // below fails, so the index must exist.
        IndexMappingRecord indexMappings = getMappingResponse.get(index);
        return indexMappings.mappings();
    }

    public static String extractVersion(Map<String, JsonData> meta) {
        // Version metadata is stored as an object whose max field holds the version string, the
        // shape written by addVersion and updateIndexVersion; without a version key the result is
        // an empty string, not null.
        JsonData version = meta.get("version");
        if (version == null) {
            return "";
        }
        return version.toJson().asJsonObject().getString("max");
    }

    public static void deleteIndex(Tenant tenant, String index) {
        try {
            // Failures of any kind, including a missing index, are only logged as a warning, so
            // callers cannot tell whether the delete happened.
            DeleteIndexRequest delRequest = DeleteIndexRequest.of(d -> d.index(index));
            DeleteIndexResponse response = getClient(tenant).indices().delete(delRequest);
            LOGGER.info("Deleted index: " + index + ". Response: " + response.toString());

        } catch (Exception e) {
            LOGGER.warn("Unable to delete index: " + index + ". Reason: " + e.getMessage());
        }
    }

    public static boolean hasIndex(Tenant tenant, String index) {
        try {
            ElasticsearchClient esClient = getClient(tenant);
            // With allowNoIndices(false) a missing index becomes an error instead of an empty
            // response, and local(false) takes the state from the master node; every error, not
            // only a missing index, ends in the false below.
            GetIndexResponse response = esClient.indices().get(g -> g.index(index)
                    .allowNoIndices(false)
                    .local(false));
            IndexState indexState = response.get(index);
            return indexState != null;
        } catch (Exception e) {
            LOGGER.warn("Index not found: " + index);
        }
        return false;
    }

    public static void addIndexToAlias(Tenant tenant, String indexName, String alias)
            throws IOException, HSException {
        // A missing index is a normal case here, so the method logs and returns without touching
        // the alias.
        if (!hasIndex(tenant, indexName)) {
            LOGGER.info("Old index not found. No need to add to alias.");
            return;
        }
        // update_aliases applies all actions in its list together; here the list holds this single
        // add action.
        Action action = Action.of(a -> a.add(i -> i.alias(alias).index(indexName)));
        List<Action> actions = new ArrayList<>();
        actions.add(action);
        ElasticsearchClient esClient = getClient(tenant);
        UpdateAliasesResponse response = esClient.indices().updateAliases(u -> u.actions(actions));
        LOGGER.info("UpdateAliasesResponse: " + response.toString());
    }

    public static InputStream readElasticConfig(String id, String defaultPath) throws IOException {
        // Check system property and environment variables for the path to the config file
        String file = System.getProperty(id);
        // A JVM system property wins over an environment variable of the same name, and the value
        // is a filesystem path.
        if (file == null) {
            file = System.getenv(id);
        }
        // If the file exists, return the contents
        if (file != null && (new File(file)).exists()) {
            // The whole file is read into memory, so the returned stream holds no file handle; a
            // path that is set but does not exist falls through to the classpath resource.
            return new ByteArrayInputStream(Files.readAllBytes(Paths.get(file)));
        }
        // getResourceAsStream returns null when there is no resource at defaultPath.
        return ElasticHelper.class.getClassLoader().getResourceAsStream(defaultPath);
    }


    public static void updateIndexVersion(Tenant tenant, String indexName, String version)
            throws HSElasticException {

        // A missing index returns silently, while any later failure is wrapped in
        // HSElasticException.
        if (!hasIndex(tenant, indexName)) {
            return;
        }

        LOGGER.info("Updating version in mapping for '" + indexName + "'...");

        try (InputStream mapping = readElasticConfig("com.telsalix.search.mapping", DefaultIndex.LOCAL_MAPPING)) {

            // Only the properties from the local mapping file are sent, together with a version
            // entry in _meta; for version V the metadata becomes {"max": "V"}, which
            // extractVersion reads back as V.
            TypeMapping typeMappings = TypeMapping.of(b -> b.withJson(mapping));
            JsonData versionJson = JsonData.fromJson("{\"max\": \"" + version + "\"}");

            ElasticsearchClient client = getClient(tenant);
            client.indices()
                    .putMapping(
                            new PutMappingRequest.Builder()
                                    .index(indexName)
                                    .properties(typeMappings.properties())
                                    .meta("version", versionJson)
                                    .build());
        } catch (Exception e) {
            throw new HSElasticException("Failed to update mapping for index: " + e);
        }
    }


    public static void verifyGcSettings(Tenant tenant, String indexName)
            throws HSException, IOException {
        // Read gc_deletes time_unit value from local file
        IndexSettings fileSettings;
        String fileSettingsTime;
        try (InputStream settings =
                     readElasticConfig("com.telsalix.search.settings", DefaultIndex.LOCAL_SETTINGS)) {
            fileSettings = IndexSettings.of(b -> b.withJson(settings));
            // If the file has no top-level gc_deletes, gcDeletes() returns null and time() throws,
            // and the catch turns that into HSElasticException.
            fileSettingsTime = fileSettings.gcDeletes().time();
        } catch (Exception e) {
            throw new HSElasticException("Unable to read gc_deletes in settings.json file.");
        }
        // Read gc_deletes time_unit value from index
        IndexSettings indexSettings;
        // The index must exist, because getSettings dereferences the entry it gets back for
        // indexName.
        indexSettings = getSettings(tenant, indexName);
        boolean upToDate = true;
        try {
            // Settings fetched from an index sit under an index block, hence index().gcDeletes();
            // an index without the setting throws here and counts as out of date. For example,
            // file 60s with index 60s returns early, and file 60s with the index unset triggers an
            // update.
            String indexSettingsTime = indexSettings.index().gcDeletes().time();
            upToDate = fileSettingsTime.equals(indexSettingsTime);
        } catch (Exception e) {
            upToDate = false;
            LOGGER.info("gc_deletes not defined in index: " + indexName);
        }

        if (upToDate) {
            return;
        }

        // An update the cluster does not acknowledge raises HSElasticException; errors from the
        // request itself propagate unchanged.
        if (updateGcSettings(tenant, indexName, fileSettings)) {
            LOGGER.info("Settings updated successfully.");
        } else {
            throw new HSElasticException("Failed to update settings for index: " + indexName);
        }
    }

    private static IndexSettings getSettings(Tenant tenant, String indexName)
            throws HSException, IOException {
        ElasticsearchClient client = getClient(tenant);
        ElasticsearchIndicesClient i = client.indices();
        GetIndicesSettingsResponse getSettingsResponse =
                i.getSettings(mrb -> mrb.index(indexName));
        IndexState settings = getSettingsResponse.get(indexName);
        return settings.settings();
    }


    private static boolean updateGcSettings(
            Tenant tenant, String indexName, IndexSettings fileSettings)
            throws IOException, HSException {
        LOGGER.info("Updating gc_deletes for '" + indexName + "'...");

        // Only gc_deletes is sent, so the index's other settings stay as they are.
        Time gcDeletes = fileSettings.gcDeletes();
        ElasticsearchClient client = getClient(tenant);
        PutIndicesSettingsResponse settingsResponse =
                client.indices()
                        .putSettings(
                                new PutIndicesSettingsRequest.Builder()
                                        .index(indexName)
                                        .settings(
                                                IndexSettings.of(s -> s.gcDeletes(gcDeletes)))
                                        .build());
        // acknowledged reports whether the cluster accepted the change, and verifyGcSettings
        // throws when it is false.
        return settingsResponse.acknowledged();
    }

    /* Index Creation */

    public static void createPolicyTemplateIndex(Tenant tenant, String indexId) throws HSException, IOException {
        LOGGER.info("Creating ILM, template and alias '" + indexId + "'...");
        // Validation runs first, so an invalid id creates nothing on the cluster.
        validateIndexId(indexId);
        // The policy has to exist before the template names it in its lifecycle settings.
        createPolicy(tenant, indexId);
        String version = SystemConfigurations.getBuildVersion();
        // The template must be in place before the first index is created, because Elasticsearch
        // applies matching templates only at index creation; the name INDEX_PREFIX + id +
        // "-000001" matches the template pattern INDEX_PREFIX + id + "-*".
        updateIndexTemplate(tenant, indexId, version);
        createFirstIndex(tenant, indexId);
        // This passes the bare indexId, not the numbered index, so the step acts only when an
        // index named exactly indexId exists.
        addIndexToAlias(tenant, indexId, PerforceAlias.ALIAS_PREFIX + indexId);
    }

    public static void validateIndexId(String indexId) throws HSElasticException {
        // matches() requires the whole id to fit the pattern; because of the star, an empty id
        // also passes.
        String regex = "[\\w-._]*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(indexId);
        if (!matcher.matches()) {
            throw new HSElasticException("Invalid 'index.name'. It must be alphanumeric.");
        }
    }

    private static void createPolicy(Tenant tenant, String indexId) throws IOException, HSException {
        String policyName = IndexHelper.POLICY_PREFIX + indexId;
        try {
            GetLifecycleResponse exists =
                    getClient(tenant).ilm().getLifecycle(g -> g.name(policyName));
            // An existing policy is left unchanged, so edits to the local policy file do not reach
            // a cluster that already has the policy.
            Lifecycle policy = exists.get(policyName);
            if (policy != null) {
                LOGGER.info("Policy already exists: " + policy);
                return;
            }
        } catch (ElasticsearchException e) {
            // An ElasticsearchException, such as a not-found reply, leads to creating the policy
            // below; other errors propagate.
            LOGGER.info("Policy does not exist: " + e.getMessage());
        }

        LOGGER.info("Creating ILM policy: " + policyName);
        try (InputStream policy = readElasticConfig("com.telsalix.search.policy", IndexHelper.LOCAL_POLICY)) {
            ElasticsearchIlmClient ilmClient = getClient(tenant).ilm();
            // The policy body comes from the configured file or classpath resource, and its name
            // is set separately from policyName.
            PutLifecycleRequest req = PutLifecycleRequest.of(p -> p.name(policyName).withJson(policy));
            PutLifecycleResponse response = ilmClient.putLifecycle(req);
            LOGGER.info("Created policy: " + response.toString());
        }
    }

    public static void updateIndexTemplate(Tenant tenant, String indexId, String version) throws IOException, HSException {
        String templateName = IndexHelper.TEMPLATE_PREFIX + indexId;
        // Content of an existing template is preferred over the local files, so mappings and
        // settings already on the cluster are kept and only the version and lifecycle are
        // refreshed.
        TypeMapping templateMappings = getTemplateMappings(tenant, templateName);
        TypeMapping updatedMappings = addVersion(templateMappings, version);
        IndexSettings templateSettings = getIndexSettings(tenant, templateName);
        IndexSettings updatedSettings = addLifeCycle(templateSettings, indexId);
        // For indexId logs the pattern is INDEX_PREFIX + "logs-*", which covers the rollover
        // indices ending in -000001, -000002 and so on.
        String indexPattern = IndexHelper.INDEX_PREFIX + indexId + "-*";
        PutIndexTemplateRequest templateRequest = PutIndexTemplateRequest.of(t -> t.name(templateName)
                .indexPatterns(indexPattern).template(m -> m.mappings(updatedMappings).settings(updatedSettings)));
        // putIndexTemplate replaces any template with the same name.
        PutIndexTemplateResponse response = getClient(tenant).indices().putIndexTemplate(templateRequest);
        LOGGER.info("PutIndexTemplate: " + response.toString());
    }

    private static TypeMapping getTemplateMappings(Tenant tenant, String templateName) throws IOException {
        try {
            GetIndexTemplateResponse exists = getClient(tenant).indices().getIndexTemplate(t -> t.name(templateName));
            // Any failure, including an empty template list that makes get(0) throw, falls back to
            // the local mapping file.
            return exists.indexTemplates().get(0).indexTemplate().template().mappings();
        } catch (Exception e) {
            LOGGER.info("Template not found: " + e.getLocalizedMessage());
            return getLocalMappings();
        }
    }

    private static IndexSettings getIndexSettings(Tenant tenant, String templateName) throws IOException {
        try {
            // This is a second fetch of the same template; as with mappings, any failure falls
            // back to the local settings file.
            GetIndexTemplateResponse exists = getClient(tenant).indices().getIndexTemplate(t -> t.name(templateName));
            return exists.indexTemplates().get(0).indexTemplate().template().settings();
        } catch (Exception e) {
            LOGGER.info("Index settings not found: " + e.getLocalizedMessage());
            return getLocalSettings();
        }
    }

    private static TypeMapping getLocalMappings() throws IOException {
        try (InputStream mapping = readElasticConfig("com.telsalix.search.mapping", DefaultIndex.LOCAL_MAPPING)) {
            return TypeMapping.of(b -> b.withJson(mapping));
        }
    }

    private static IndexSettings getLocalSettings() throws IOException {
        try (InputStream settings = readElasticConfig("com.telsalix.search.settings", DefaultIndex.LOCAL_SETTINGS)) {
            return IndexSettings.of(b -> b.withJson(settings));
        }
    }

    private static TypeMapping addVersion(TypeMapping typeMappings, String version) {
        JsonData versionJson = JsonData.fromJson("{\"max\": \"" + version + "\"}");
        // Built objects are immutable, so the mapping is serialised and parsed into a fresh
        // builder; meta then sets version, overwriting any version entry loaded from the JSON.
        String json = JsonpUtils.toJsonString(typeMappings, new JacksonJsonpMapper());
        InputStream inputStream = new ByteArrayInputStream(json.getBytes());
        return TypeMapping.of(b -> b.withJson(inputStream).meta("version", versionJson));
    }

    private static IndexSettings addLifeCycle(IndexSettings indexSettings, String indexId) {
        String policyName = IndexHelper.POLICY_PREFIX + indexId;
        String aliasName = PerforceAlias.ALIAS_PREFIX + indexId;
        // This uses the same round trip as addVersion; the lifecycle setter replaces any lifecycle
        // from the JSON with the policy name and rollover alias derived from indexId.
        String json = JsonpUtils.toJsonString(indexSettings, new JacksonJsonpMapper());
        InputStream inputStream = new ByteArrayInputStream(json.getBytes());
        return IndexSettings.of(b -> b.withJson(inputStream)
                .lifecycle(l -> l.name(policyName)
                        .rolloverAlias(aliasName)));
    }

    private static void createFirstIndex(Tenant tenant, String indexId) throws IOException, HSException {
        String aliasName = PerforceAlias.ALIAS_PREFIX + indexId;
        // ILM rollover on the alias creates each later index by incrementing this six-digit
        // suffix.
        String firstIndex = IndexHelper.INDEX_PREFIX + indexId + "-000001";
        // If first index exists already, then no need to create it.
        if (hasIndex(tenant, firstIndex)) {
            LOGGER.info("Found first index: " + firstIndex);
            return;
        }
        // The alias is created with this index as its write index, which rollover needs to know
        // where new documents go and which index to roll over.
        CreateIndexRequest createIndexRequest = CreateIndexRequest.of(t -> t.index(firstIndex)
                .aliases(aliasName, Alias.of(a -> a.isWriteIndex(true))));
        CreateIndexResponse response = getClient(tenant).indices().create(createIndexRequest);
        LOGGER.info("CreateIndex: " + response.toString());
    }
}
