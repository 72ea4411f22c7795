/*
 * Contract for vector preview models: init prepares a model from an index connection, the file
 * spec, the temporary folder and the copied input file, and the model reports whether it supports
 * textures.
 */
package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.preview.PreviewModel;

import java.io.File;
import java.io.IOException;

public interface VectorModel extends PreviewModel
{
    void init(CloseableConnection p4, IFileSpec base, File tmpdir, File file) throws IOException, HSModelException;

    boolean isTextureCapable();
}
