/*
 * Reports the install state of one server extension, found by matching names from the server's
 * extension list. The entry starts as a WARNING saying the extension is not installed. The first
 * matching extension decides between SUCCESS, a WARNING for an out-of-date patch, or FAIL for an
 * out-of-date version. A RequestException becomes a WARNING for code 7116 and FAIL otherwise, and
 * any other P4JavaException is FAIL.
 */
package com.telsalix.search.configuration;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.search.model.ExtensionModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import java.util.List;

public class ExtensionStatus extends ServiceStatus {

    public ExtensionStatus(CloseableConnection p4, String name, String title, String extension) {
        super(name, title);
        this.status = STATUS.WARNING;
        this.description = "Extension not installed.";
        try {
            List<ExtensionModel> extensions = P4JavaHelper.getExtensions(p4);
            for (ExtensionModel ext : extensions) {
                // This is a substring test, so the first listed extension whose name contains the
                // given text decides the result and ends the loop.
                if (ext.getExtension().contains(extension)) {
                    if (ext.isOutOfDate()) {
                        // When checkSubVersion accepts the version, the gap is reported as
                        // patch-level and only warns; otherwise the entry is FAIL.
                        if (ValidateParams.checkSubVersion(ext.getVersion())) {
                            this.status = STATUS.WARNING;
                            this.description = "Patch out-of-date: " + ext.getExtension() + ":" + ext.getVersion();
                            return;
                        }
                        this.status = STATUS.FAIL;
                        this.description = "Version out-of-date: " + ext.getExtension() + ":" + ext.getVersion();
                        return;
                    }
                    this.status = STATUS.SUCCESS;
                    this.description = "Installed: " + ext.getExtension() + ":" + ext.getVersion();
                    return;
                }
            }
        } catch (RequestException e) {
            if (e.getUniqueCode() == 7116) {
                this.status = STATUS.WARNING;
            } else {
                this.status = STATUS.FAIL;
            }
            this.description = e.getLocalizedMessage();
        } catch (P4JavaException e) {
            this.status = STATUS.FAIL;
            this.description = e.getLocalizedMessage();
        }
    }
}
