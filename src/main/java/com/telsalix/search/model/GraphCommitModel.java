/*
 * Copies one ICommit's commit and tree values, action key, author and committer names, emails and
 * dates, and description into an indexable record. The id is the model type name joined to the
 * commit value, so each commit maps to exactly one document.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.graph.ICommit;
import com.telsalix.search.configuration.Tenant;

import java.util.Date;

public class GraphCommitModel extends ElasticModel implements IDataModel {


    private String commit;

    private String tree;

    private String action;

    private String author;

    private String authorEmail;

    private Date date;

    private String committer;

    private String committerEmail;

    private Date committerDate;

    private String description;

    private String depotFile;

    public GraphCommitModel(Tenant tenant, ICommit commit) throws P4JavaException {
        super(tenant, ModelType.GRAPH_COMMIT);
        this.commit = commit.getCommit();
        this.tree = commit.getTree();
        // getKey is called on the action directly, so the commit must carry an action.
        this.action = commit.getAction().getKey();
        this.author = commit.getAuthor();
        this.authorEmail = commit.getAuthorEmail();
        this.date = commit.getDate();
        this.committer = commit.getCommitter();
        this.committerEmail = commit.getCommitterEmail();
        this.committerDate = commit.getCommitterDate();
        this.description = commit.getDescription();
        // Always empty for commits, unlike ChangeModel, where it holds a path limit.
        this.depotFile = "";

    }

    @Override
    public String getId() {
        return getType() + "-" + this.commit;
    }

}
