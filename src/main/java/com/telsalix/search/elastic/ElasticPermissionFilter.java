/*
 * Builds the bool query that runs a user's search under a list of protection entries. filter wraps
 * the caller's raw JSON query. When protection entries were given, it adds a script filter that
 * hands the user's read permissions to a server-side plugin. It then excludes restricted change
 * documents when the tenant is configured to. The protections list is fixed at construction and
 * used by every call, and a null list means no permission filter.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch._types.Script;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch._types.query_dsl.WrapperQuery;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.json.JsonpMapper;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSQueryException;
import com.telsalix.search.model.PermissionModel;
import com.telsalix.search.perforce.connection.MapTableBuilder;

import jakarta.json.spi.JsonProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ElasticPermissionFilter {

    public static String P4FILTER_PLUGIN = "p4search-filter";
    private final List<IProtectionEntry> protects;

    public ElasticPermissionFilter(List<IProtectionEntry> protects) {
        this.protects = protects;
    }

    public List<IProtectionEntry> getProtects() {
        return protects;
    }

    public BoolQuery.Builder filter(Tenant tenant, String jsonQuery)
            throws HSException, HSQueryException {
        BoolQuery.Builder queryBuilder = new BoolQuery.Builder();
        // Wrap the raw json query as a base64 encoded wrapper query.
        String encodedQuery = Base64.getEncoder().encodeToString(jsonQuery.getBytes(StandardCharsets.UTF_8));
        // Base64 in a wrapper query lets the raw JSON pass through untouched, and it becomes the
        // must clause that scores results.
        WrapperQuery wrapperQuery = WrapperQuery.of(w -> w.query(encodedQuery));

        queryBuilder.must(wrapperQuery._toQuery());
        // If protect lines are set, then add permission filter.
        if (protects != null) {
            // If plugin is not present, no query
            if (!ElasticRestClient.getInstance(tenant).hasPlugin()) {
                // Without the plugin no permission filter can run, so the search is refused
                // instead of being run unfiltered.
                throw new HSQueryException("hs.queryException");
            }
            queryBuilder = filterPermissions(tenant, queryBuilder);
        }
        // If restricted security changes are restricted, filter them out.
        if (SystemConfigurations.tenant(tenant).getRestrictedChange()) {
            BoolQuery restrictedChanges = restrictedChanges();
            // As a must_not clause, this drops only documents that are both changes and
            // restricted.
            queryBuilder.mustNot(restrictedChanges._toQuery());
        }
        return queryBuilder;
    }


    public BoolQuery.Builder filterPermissions(Tenant tenant, BoolQuery.Builder queryBuilder)
            throws HSException {
        if (protects == null) {
            // Null protections return the builder unchanged, the same as in filter.
            return queryBuilder;
        }
        Query scriptQuery = permissionFilter(tenant);

        // A filter clause does not score, so permissions narrow the hits without changing their
        // relevance.
        return queryBuilder.filter(scriptQuery);
    }

    /**
     * Builds permission filter according to protection table.
     *
     * @return script query running the permission filter plugin
     */
    private Query permissionFilter(Tenant tenant) throws HSException {

        // The table holds only read permissions, and disambiguate runs on it before the model
        // serialises it.
        MapTable mapTable = MapTableBuilder.buildMapTable(protects, MapTableBuilder.Permission.READ);
        mapTable.disambiguate();
        PermissionModel model = new PermissionModel(mapTable);

        JsonpMapper jsonpMapper = ElasticRestClient.getEsClient(tenant)._jsonpMapper();
        JsonProvider jsonProvider = jsonpMapper.jsonProvider();

        final InputStream input =
                IOUtils.toInputStream(model.toStringList(), StandardCharsets.UTF_8);
        // The model's string output is parsed as JSON with the client's own mapper, so it can be
        // sent as a script parameter.
        JsonData jsonData = JsonData.from(jsonProvider.createParser(input), jsonpMapper);

        // The script names the plugin as its source under the p4 language and passes the
        // permissions as a parameter.
        Script script = Script.of(
                s -> s.source(P4FILTER_PLUGIN)
                        .lang("p4")
                        .params("permissions", jsonData));

        return QueryBuilders.script(q -> q.script(script));
    }

    /**
     * This filtering is used for removal of restricted (protected) security changes from query
     * results.
     *
     * @return BoolQuery
     */
    private BoolQuery restrictedChanges() {

        // Both terms sit in must, so a document matches only if its type is change and restricted
        // is true.
        BoolQuery.Builder subQuery = QueryBuilders.bool()
                .must(QueryBuilders.term(t1 -> t1.field("type").value("change")))
                .must(QueryBuilders.term(t2 -> t2.field("restricted").value("true")));
        return subQuery.build();
    }
}
