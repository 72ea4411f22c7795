/*
 * Creates, upgrades and checks the Elasticsearch policy, index template and index set up for a
 * tenant. Both create and upgrade first read version metadata through getMeta, which tries the
 * tenant's index template and then falls back to the mapping of the configured index. create does
 * nothing when either one already exists. upgrade turns the stored version into a major.minor
 * ComparableVersion, runs in ascending order each migration step whose target is above it, and
 * then stamps the build version onto the template. The verify methods compare chosen field kinds
 * against expected ones and log the path-to-kind map from scanTree; failures in create, upgrade
 * and verifyTemplateMappings log the error and end the process with exit status 1.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch._types.mapping.Property.Kind;
import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch.indices.GetIndexTemplateRequest;
import co.elastic.clients.elasticsearch.indices.GetIndexTemplateResponse;
import co.elastic.clients.elasticsearch.indices.IndexTemplateSummary;
import co.elastic.clients.elasticsearch.indices.get_index_template.IndexTemplateItem;
import co.elastic.clients.json.JsonData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.service.ElasticService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexHelper.class);

    public static final String POLICY_PREFIX = "policy-";
    public static final String TEMPLATE_PREFIX = "template-";
    public static final String INDEX_PREFIX = "index-";
    public static final String LOCAL_POLICY = "policy.json";

    /**
     * Fallback when the stored metadata has no version, and also the floor for the build version
     * in upgrade; at 1.0 it sits below every migration target, so an index with no version runs
     * all four steps.
     */
    private static final ComparableVersion UNKNOWN = new ComparableVersion("1.0");
    /**
     * Used when the stored version reads "unspecified"; at 9999.9 it is above every step target,
     * so upgrade skips straight to stamping the build version.
     */
    private static final ComparableVersion UNSPECIFIED = new ComparableVersion("9999.9");
    /**
     * Migration targets, applied in ascending order; for example, a stored 2024.2 runs only the
     * 2024.3 and 2024.4 steps.
     */
    private static final ComparableVersion V_2024_1 = new ComparableVersion("2024.1");
    private static final ComparableVersion V_2024_2 = new ComparableVersion("2024.2");
    private static final ComparableVersion V_2024_3 = new ComparableVersion("2024.3");
    private static final ComparableVersion V_2024_4 = new ComparableVersion("2024.4");

    // this creates a new policy, template and index from a build version
    // return true if this is a new index
    public static boolean create(Tenant tenant) {
        // A non-null result means a template or the configured index already exists, so nothing is
        // created and false is returned.
        Map<String, JsonData> meta = getMeta(tenant);
        if (meta != null) {
            return false;
        }
        try {
            String indexId = SystemConfigurations.tenant(tenant).getIndex();
            StopWatch stopwatch = new StopWatch();

            stopwatch.reset();
            stopwatch.start();
            ElasticHelper.createPolicyTemplateIndex(tenant, indexId);
            String buildVersion = SystemConfigurations.getBuildVersion();
            LOGGER.info("Created new index policy: {} build version: {}", indexId, buildVersion);

            // Status becomes READY only once the creation call has returned without an exception.
            ElasticService.setStatus(ElasticService.Status.READY);
            stopwatch.stop();
            LOGGER.info("createPolicyTemplateIndex() took " + stopwatch.getTime() + " ms");
            return true;
        } catch (Exception e) {
            LOGGER.error("Unable to create new ILM policy");
            LOGGER.error(e.getLocalizedMessage(), e);
            // Any failure here ends the process with exit status 1 instead of reporting back to
            // the caller.
            System.exit(1);
        }  
        return false;
    }

    // update to a new index, template and policy from a version
    public static void upgrade(Tenant tenant) {
  
        // build versions below 1.0 need no migration
        String buildVersion = SystemConfigurations.getBuildVersion();
        // Example: a build version of "0.9" compares below 1.0 and gives a negative diff, so
        // nothing is migrated and the status is set to READY; "1.0" and above go on.
        int diff = new ComparableVersion(buildVersion).compareTo(UNKNOWN);
        if (diff < 0) {
            LOGGER.info("Migration not required for " + buildVersion);
            ElasticService.setStatus(ElasticService.Status.READY);
            return;
        }

        try {
            Map<String, JsonData> meta = getMeta(tenant);
            ComparableVersion esVersion = getEsVersion(meta);
            // Status stays IN_PROGRESS for the whole migration and becomes READY or FAILED only at
            // the end; an exception from getMeta or getEsVersion goes straight to FAILED.
            ElasticService.setStatus(ElasticService.Status.IN_PROGRESS);

            // esVersion is never reassigned, so each check compares against the version stored at
            // the start, and an old index falls through every later step in turn.
            if (esVersion.compareTo(V_2024_1) < 0) {
                String oldIndex = SystemConfigurations.tenant(tenant).getIndex();
                ElasticHelper.updateIndexVersion(tenant, oldIndex, V_2024_1.toString());
                LOGGER.info("Migrated " + esVersion + " to " + V_2024_1);
            }

            if (esVersion.compareTo(V_2024_2) < 0) {
                String oldIndex = SystemConfigurations.tenant(tenant).getIndex();
                ElasticHelper.updateIndexVersion(tenant, oldIndex, V_2024_2.toString());
                LOGGER.info("Migrated " + esVersion + " to " + V_2024_2);
            }

            if (esVersion.compareTo(V_2024_3) < 0) {
                String oldIndex = SystemConfigurations.tenant(tenant).getIndex();
                LOGGER.info("Migrating from " + esVersion + " to " + V_2024_3 + " ... " + oldIndex);
                ElasticSearch elasticSearch = new ElasticSearch(tenant);
                StopWatch stopwatch = new StopWatch();

                stopwatch.start();
                elasticSearch.addHeadField(oldIndex);
                stopwatch.stop();
                LOGGER.info("addHeadField() took " + stopwatch.getTime() + " ms");

                stopwatch.reset();
                stopwatch.start();
                elasticSearch.populateHeadField(oldIndex);
                stopwatch.stop();
                LOGGER.info("populateHeadField() took " + stopwatch.getTime() + " ms");

                stopwatch.reset();
                stopwatch.start();
                ElasticHelper.deleteIndex(tenant, oldIndex + "-head");
                stopwatch.stop();
                LOGGER.info("deleteIndex() took " + stopwatch.getTime() + " ms");

                stopwatch.reset();
                stopwatch.start();
                ElasticHelper.verifyGcSettings(tenant, oldIndex);
                verifyMappingTypes(tenant, oldIndex);
                stopwatch.stop();
                LOGGER.info("verifyMappingTypes() and verifySettings() took " + stopwatch.getTime() + " ms");

                // The 2024.3 version is written only after every step and check above has passed;
                // an exception jumps to the catch first, so the index keeps its older version for
                // a later upgrade.
                ElasticHelper.updateIndexVersion(tenant, oldIndex, V_2024_3.toString());
                LOGGER.info("Migrated " + esVersion + " to " + V_2024_3);
            }

            if (esVersion.compareTo(V_2024_4) < 0) {
                String indexId = SystemConfigurations.tenant(tenant).getIndex();
                LOGGER.info("Migrating from " + V_2024_3 + " to " + V_2024_4 + " ... " + indexId);
                StopWatch stopwatch = new StopWatch();

                stopwatch.reset();
                stopwatch.start();
                // Uses the same call that create makes for a new tenant, so an upgraded tenant
                // goes through the same setup as a fresh one.
                ElasticHelper.createPolicyTemplateIndex(tenant, indexId);
                stopwatch.stop();
                LOGGER.info("createPolicyTemplateIndex() took " + stopwatch.getTime() + " ms");
                
                // From this step on, the version is recorded on the template through
                // updateIndexTemplate, not on the index through updateIndexVersion.
                ElasticHelper.updateIndexTemplate(tenant, indexId, V_2024_4.toString());
                LOGGER.info("Migrated " + esVersion + " to " + V_2024_4);
            }

            // migrate to build version
            String indexId = SystemConfigurations.tenant(tenant).getIndex();
            // Runs whatever the stored version, so the template is stamped with the current build
            // version even when no step ran, as with UNSPECIFIED.
            ElasticHelper.updateIndexTemplate(tenant, indexId, buildVersion);
            LOGGER.info("Migrated " + esVersion + " to " + buildVersion);


            ElasticService.setStatus(ElasticService.Status.READY);
        } catch (Exception e) {
            ElasticService.setStatus(ElasticService.Status.FAILED);
            LOGGER.error("Unable to upgrade");
            LOGGER.error(e.getLocalizedMessage(), e);
            // Any exception from a step marks the status FAILED and ends the process with exit
            // status 1; versions already recorded by earlier steps stay in place.
            System.exit(1);
        }
    }

    // check for mapping field types in the template
    public static void verifyTemplateMappings(Tenant tenant) {
        try {
            IndexTemplateSummary template = getTemplateSummary(tenant);
            TypeMapping allMappings = template.mappings();
            // A template with no mappings counts as a failure and, like any other failure here,
            // ends the process.
            if (allMappings == null) throw new HSElasticException("No mappings found");
            verifyTemplateMappingTypes(allMappings);
        } catch (Exception e) {
            LOGGER.error("Unable to verify mappings", e);
            LOGGER.error(e.getLocalizedMessage(), e);
            System.exit(1);
        }
    }

    public static IndexTemplateSummary getTemplateSummary(Tenant tenant) throws HSException, IOException {
        // The template name is TEMPLATE_PREFIX plus the tenant's index name, so an index "abc"
        // gives "template-abc".
        String templateName = TEMPLATE_PREFIX + SystemConfigurations.tenant(tenant).getIndex();
        try {
            GetIndexTemplateRequest templateRequest = GetIndexTemplateRequest.of(t -> t.name(templateName));
            GetIndexTemplateResponse templateResponse = ElasticRestClient.getEsClient(tenant)
                    .indices().getIndexTemplate(templateRequest);
            // Only the first template in the response is used.
            IndexTemplateItem templateItem = templateResponse.indexTemplates().get(0);
            if (templateItem == null) {
                throw new HSElasticException("TemplateItem not found: " + templateName);
            }
            IndexTemplateSummary template = templateItem.indexTemplate().template();
            if (template == null) {
                throw new HSElasticException("Template not found: " + templateName);
            }
            return template;
        } catch (ElasticsearchException e) {
            throw new HSElasticException("Failed to retrieve template summary for: " + templateName);
        }
    }

    private static void verifyMappingTypes(Tenant tenant, String oldIndex) throws HSException, IOException {
        TypeMapping allMappings = ElasticHelper.getMappings(tenant, oldIndex);
        // Checks the live index's mapping; gps must be an object so that its location sub-field
        // can be read from the nested properties.
        Map<String, Property> mappingTypes = allMappings.properties();
        checkField(mappingTypes, "date", Property.Kind.Date);
        checkField(mappingTypes, "metadata", Property.Kind.Flattened);
        checkField(mappingTypes, "gps", Property.Kind.Object);
        // Reached only after gps has passed the Object check, so object() reads a real object
        // mapping.
        Map<String, Property> gpsObj = mappingTypes.get("gps").object().properties();
        checkField(gpsObj, "location", Property.Kind.GeoPoint);

        Map<String, String> indexMap = scanTree(allMappings);

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // The full path-to-kind map is logged as pretty-printed JSON for inspection.
        LOGGER.info(gson.toJson(indexMap));
    }
 
    private static void verifyTemplateMappingTypes(TypeMapping allMappings) throws HSElasticException, IOException {
        Map<String, Property> mappingTypes = allMappings.properties();
        checkField(mappingTypes, "date", Property.Kind.Date);
        checkField(mappingTypes, "metadata", Property.Kind.Flattened);
        // Looks up "gps.location" as a single key in the top-level properties map, unlike
        // verifyMappingTypes, which goes down into the gps object.
        checkField(mappingTypes, "gps.location", Property.Kind.GeoPoint);

        Map<String, String> indexMap = scanTree(allMappings);

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        LOGGER.info(gson.toJson(indexMap));
    }

    private static void checkField(Map<String, Property> map, String field, Kind kind) throws HSElasticException {
        // Compares the field's kind by enum identity; a mismatch throws with only the field name
        // in the message.
        if (kind != map.get(field)._kind()) {
            throw new HSElasticException("Invalid Mapping for '" + field + "'");
        }
    }

    /**
     * Returns a flat map from dotted field path to the kind's JSON name, plus a "version: max"
     * entry when the mapping meta has a version; e.g. an object gps holding a geo point location
     * yields "gps" to "object" and "gps.location" to "geo_point".
     */
    public static  Map<String, String> scanTree(TypeMapping mappings) throws HSElasticException, IOException  {
        Map<String, String> mapKind = new HashMap<>();
        Map<String, JsonData> meta = mappings.meta();

        scanTree("", mappings.properties(), mapKind);
        scanMeta(meta, mapKind);

        return mapKind;
    }

    private static void scanMeta(Map<String, JsonData> meta, Map<String, String> mapKind)  {
        // Only a "version" entry is read; it is parsed as a JSON object, and its "max" string is
        // copied under the key "version: max".
        JsonData versionObj = meta.get("version");
        if (versionObj == null) return;
        String maxVersion = versionObj.toJson().asJsonObject().getString("max");
        mapKind.put("version: max", maxVersion);
    }

    // records the kind of every field, using dotted paths for nested objects
    private static void scanTree(String parent, Map<String, Property> map, Map<String, String> mapKind)  {
        for (Entry<String, Property> entry : map.entrySet()) {
            String field = entry.getKey();
            // Top-level fields keep their own name, while nested ones get the parent path and a
            // dot, so parent "gps" and field "location" give "gps.location".
            String id = StringUtils.isEmpty(parent) ? field : parent + "." + field;
            Property property = entry.getValue();
            String kind = property._kind().jsonValue();

            // Object fields are recorded too, before their children are visited.
            mapKind.put(id, kind);

            if ( Kind.Object == property._kind()) {
                // Recurses only into Object kinds; other kinds are recorded but not descended
                // into.
                Map<String, Property> obj = map.get(field).object().properties();
                scanTree(id, obj, mapKind);
            }
        }
    }

    private static ComparableVersion getEsVersion(Map<String, JsonData> meta) {
        String elasticVerStr = ElasticHelper.extractVersion(meta);
        if (StringUtils.isEmpty(elasticVerStr)) {
            return UNKNOWN;
        } else if ("unspecified".equals(elasticVerStr)) {
            return UNSPECIFIED;
        } else {
            // Keeps the text up to the last dot, so a stored "2024.3.1" becomes 2024.3 and is
            // compared against the step targets by major and minor only.
            String majorMinorStr = elasticVerStr.substring(0, elasticVerStr.lastIndexOf('.'));
            LOGGER.info("Elastic mapping version: " + majorMinorStr);
            return new ComparableVersion(majorMinorStr);
        }
    }

    // get the meta within a template or within the index mapping
    // if not found, return null
    private static Map<String, JsonData> getMeta(Tenant tenant) {
        // check if this is Release 2024.4 template
        try {
            // The template is tried first, and if it is found, its mapping meta is returned
            // without looking at the index.
            IndexTemplateSummary templateSummary = getTemplateSummary(tenant);
            TypeMapping mappings = templateSummary.mappings();
            LOGGER.info("mappings: " + mappings);
            return mappings.meta();
        } catch (IOException | HSException e) {
            // A missing template or a read error only logs a warning and falls through to the
            // index check.
            LOGGER.warn("template not found: " + e.getMessage());
        }

        // check if this is Release 2024.3 index
        try {
            String oldIndex = SystemConfigurations.tenant(tenant).getIndex();

            // No index either means nothing exists yet, and null tells create to build everything.
            if (!ElasticHelper.hasIndex(tenant, oldIndex)) {
                return null;
            }

            TypeMapping allMappings = ElasticHelper.getMappings(tenant, oldIndex);
            LOGGER.info("all mappings: " + allMappings);
            return allMappings.meta();
        } catch (IOException | HSException e) {
            // Errors while reading the index are treated like no index at all.
            LOGGER.warn("index not found: " + e.getMessage());
            return null;
        }
    }
}
