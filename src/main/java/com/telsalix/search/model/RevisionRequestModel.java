/*
 * Holds a depot file, a revision and a force flag for one revision request.
 */
package com.telsalix.search.model;

public class RevisionRequestModel extends DefaultModel {
    private String depotFile;
    private int rev;
    private boolean force;

    public String getDepotFile() {
        return depotFile;
    }

    public int getRev() {
        return rev;
    }

    /**
     * Example: file a.png with rev 3 gives a.png#3.
     */
    public String getId() {
        return depotFile + "#" + rev;
    }

    public boolean isForce() {
        return force;
    }
}
