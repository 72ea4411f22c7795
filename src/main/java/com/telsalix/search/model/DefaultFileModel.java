/*
 * Base for models tied to one revision of one depot file, storing depot path, file name, revision,
 * action and a head flag. Three constructors build the id as "<type>-<depotFile>#<rev>". The
 * id-based constructor works the other way and parses type, depot path and revision out of an
 * existing id. The head flag is false until setHead is called.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.perforce.connection.P4JavaHelper;

public abstract class DefaultFileModel extends ElasticModel implements IDataModel {
    private String id;
    private String depotFile;
    private String fileName;
    private int rev;

    private String action;
    private boolean head;

    /**
     * Holds the same action as the action string; transient keeps it out of Java's default
     * serialization.
     */
    private transient FileAction _actionType;

    public DefaultFileModel(Tenant tenant, ModelType type) {
        super(tenant, type);
    }

    public DefaultFileModel(Tenant tenant, IExtendedFileSpec file, ModelType type) throws HSIndexException {
        super(tenant, type);
        this.depotFile = file.getDepotPathString();
        this.fileName = P4JavaHelper.parseFileName(depotFile);
        // A negative end revision means the spec named none, so the head revision is used instead.
        this.rev = (file.getEndRevision() < 0) ? file.getHeadRev() : file.getEndRevision();
        this._actionType = (file.getAction() == null) ? file.getHeadAction() : file.getAction(); // Where
        // from cat there is no action.
        this.action = _actionType.toString();
        this.id = getId(rev);
    }

    public DefaultFileModel(Tenant tenant, IFileSpec file, ModelType type) throws HSIndexException {
        super(tenant, type);
        this.depotFile = file.getDepotPathString();
        this.fileName = P4JavaHelper.parseFileName(depotFile);
        this.rev = file.getEndRevision();
        this._actionType = file.getAction();
        // This constructor has no head-action fallback, so action stays null when the spec has
        // none.
        this.action = (_actionType == null) ? null : _actionType.toString();
        this.id = getId(rev);
    }

    /**
     * Action and its enum stay null with this constructor.
     */
    public DefaultFileModel(Tenant tenant, String depotFile, int rev, ModelType type) throws HSIndexException {
        super(tenant, type);
        this.depotFile = depotFile;
        this.fileName = P4JavaHelper.parseFileName(depotFile);
        this.rev = rev;
        this.id = getId(rev);
    }

    /**
     * Action stays null here, because an id carries only type, depot path and revision.
     */
    public DefaultFileModel(Tenant tenant, String id) throws HSIndexException {
        super(tenant, ModelType.parseFromId(id));
        this.id = id;
        this.depotFile = P4JavaHelper.parseDepotFileFromId(id);
        this.fileName = P4JavaHelper.parseFileName(depotFile);
        this.rev = P4JavaHelper.parseRevFromId(id);
    }

    @Override
    public String getId() {
        return id;
    }

    public String getId(int r) {
        // For example, depot path "//depot/a.txt" and r = 3 give "<type>-//depot/a.txt#3".
        return getType() + "-" + this.depotFile + "#" + r;
    }

    public String getDepotFile() {
        return depotFile;
    }

    public int getRev() {
        return rev;
    }

    public String getFileName() {
        return fileName;
    }

    public String getAction() {
        return action;
    }

    public FileAction _getActionType() {
        return _actionType;
    }

    public boolean isHead() {
        return head;
    }

    public void setHead(boolean head) {
        this.head = head;
    }
}
