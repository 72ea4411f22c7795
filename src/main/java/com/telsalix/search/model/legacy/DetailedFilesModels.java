/*
 * Turns one search hit into a scored file entry. It parses the hit source with Gson into an
 * AssetModel and keeps that model's user and file fields.
 */
package com.telsalix.search.model.legacy;

import co.elastic.clients.elasticsearch.core.search.Hit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsalix.search.model.AssetModel;

public class DetailedFilesModels {
    private FilesModel filesModel;
    private Double score;
    private String modifiedByUser;

    public DetailedFilesModels() {
    }

    public DetailedFilesModels(Hit hit) {
        score = hit.score();
        // A NaN score is stored as 0, so the value stays a plain number.
        score = score.isNaN() ? 0 : score;
        String source = hit.source().toString();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        AssetModel assetModel = gson.fromJson(source, AssetModel.class);
        this.modifiedByUser = assetModel.getUser();
        this.filesModel = new FilesModel(assetModel);
    }

}
