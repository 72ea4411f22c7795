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

public enum Terms {
    TEXT("text",new TextQueryBuilder()),
    MODEL("model",new ModelQueryBuilder()),
    DETECTED("detected",new DetectedQueryBuilder()),
    TAG("tag",new TagQueryBuilder()),
    EXT("ext",new ExtQueryBuilder()),
    DESCRIPTION("description",new DescriptionQueryBuilder()),
    DEPOT_PATH("depotPath",new DepotPathQueryBuilder()),
    DEPOT_FILE("depotFile",new DepotPathQueryBuilder()),
    FILE_NAME("fileName",new FileNameQueryBuilder()),
    DATE("date",new DateQueryBuilder()),
    SIZE("size",new SizeQueryBuilder()),
    USER("user",new UserQueryBuilder()),
    REVISION("revision",new RevisionQueryBuilder()),
    REV("rev",new RevisionQueryBuilder()),
    CHANGE("change",new ChangeQueryBuilder()),
    CONTENT("content", new ContentQueryBuilder()),
    DIMENSION("dimension", new DimensionQueryBuilder()),
    SCENE("scene", new SceneQueryBuilder());


    private String id;
    private TermQuery termQuery;

    Terms(String id, TermQuery termQuery) {
        this.id = id;
        this.termQuery = termQuery;
    }

    public String getId() {
        return id;
    }

    public TermQuery getBuilder(QueryParser.TermsContext terms)
    {
        termQuery.setTermsContext(terms);

        return termQuery;
    }

    public static Terms parse(String term) throws HSRequestException {
        for (Terms t : values())
            if(t.id.equalsIgnoreCase(term))
                return t;
        throw new HSRequestException("Unknown DSL term: "+term);
    }

}
