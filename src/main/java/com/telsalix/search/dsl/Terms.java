/*
 * Maps each DSL term name to the query builder that handles it, and turns a parsed term into a new
 * builder bound to its grammar context. A caller first resolves the name with parse, then calls
 * getBuilder with that term's TermsContext. Two pairs of names share a builder type: depotPath and
 * depotFile, and revision and rev.
 */
package com.telsalix.search.dsl;

import com.telsalix.search.dsl.builder.ChangeQueryBuilder;
import com.telsalix.search.dsl.builder.ContentQueryBuilder;
import com.telsalix.search.dsl.builder.DateQueryBuilder;
import com.telsalix.search.dsl.builder.DepotPathQueryBuilder;
import com.telsalix.search.dsl.builder.DescriptionQueryBuilder;
import com.telsalix.search.dsl.builder.DetectedQueryBuilder;
import com.telsalix.search.dsl.builder.DimensionQueryBuilder;
import com.telsalix.search.dsl.builder.ExtQueryBuilder;
import com.telsalix.search.dsl.builder.FileNameQueryBuilder;
import com.telsalix.search.dsl.builder.ModelQueryBuilder;
import com.telsalix.search.dsl.builder.RevisionQueryBuilder;
import com.telsalix.search.dsl.builder.SceneQueryBuilder;
import com.telsalix.search.dsl.builder.SizeQueryBuilder;
import com.telsalix.search.dsl.builder.TagQueryBuilder;
import com.telsalix.search.dsl.builder.TextQueryBuilder;
import com.telsalix.search.dsl.builder.UserQueryBuilder;
import com.telsalix.search.exception.HSRequestException;

import java.util.function.Supplier;

public enum Terms {
    TEXT("text",TextQueryBuilder::new),
    MODEL("model",ModelQueryBuilder::new),
    DETECTED("detected",DetectedQueryBuilder::new),
    TAG("tag",TagQueryBuilder::new),
    EXT("ext",ExtQueryBuilder::new),
    DESCRIPTION("description",DescriptionQueryBuilder::new),
    DEPOT_PATH("depotPath",DepotPathQueryBuilder::new),
    DEPOT_FILE("depotFile",DepotPathQueryBuilder::new),
    FILE_NAME("fileName",FileNameQueryBuilder::new),
    DATE("date",DateQueryBuilder::new),
    SIZE("size",SizeQueryBuilder::new),
    USER("user",UserQueryBuilder::new),
    REVISION("revision",RevisionQueryBuilder::new),
    REV("rev",RevisionQueryBuilder::new),
    CHANGE("change",ChangeQueryBuilder::new),
    CONTENT("content", ContentQueryBuilder::new),
    DIMENSION("dimension", DimensionQueryBuilder::new),
    SCENE("scene", SceneQueryBuilder::new);


    private String id;
    /**
     * This constructor reference runs once per getBuilder call, and a ::new reference yields a new
     * instance each time.
     */
    private Supplier<TermQuery> termQuery;

    Terms(String id, Supplier<TermQuery> termQuery) {
        this.id = id;
        this.termQuery = termQuery;
    }

    public String getId() {
        return id;
    }

    public TermQuery getBuilder(QueryParser.TermsContext terms)
    {
        // a new builder per term: the constants are shared by all requests
        TermQuery termQuery = this.termQuery.get();
        // Each builder carries the context it was made for, so the enum constant itself stores
        // nothing from a call.
        termQuery.setTermsContext(terms);

        return termQuery;
    }

    /**
     * The id match is a linear scan that ignores case, so "DEPOTPATH" and "depotPath" both give
     * DEPOT_PATH. A null or unlisted term matches nothing and ends in an HSRequestException that
     * names it.
     */
    public static Terms parse(String term) throws HSRequestException {
        for (Terms t : values())
            if(t.id.equalsIgnoreCase(term))
                return t;
        throw new HSRequestException("Unknown DSL term: "+term);
    }

}
