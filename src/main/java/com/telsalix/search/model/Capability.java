/*
 * Pairs a file extension with its MIME type, optionally with render and texture flags taken from a
 * vector model. docBasic and docFull format it as a pipe-delimited table row.
 */
package com.telsalix.search.model;

import com.telsalix.search.preview.vector.VectorModel;
import com.telsalix.search.types.Mime;

import java.util.Objects;

public class Capability extends DefaultModel implements Comparable<Capability> {

    private final String extension;
    private final Mime mime;
    private final boolean render;
    private final boolean texture;

    public Capability(String extension, Mime mime){
        this.extension = extension;
        this.mime = mime;
        this.render = false;
        this.texture = false;
    }

    /**
     * The flags come from the vector model. The two-argument constructor sets both flags to false.
     */
    public Capability(String extension, Mime mime, VectorModel model){
        this.extension = extension;
        this.mime = mime;
        this.render = model.isRenderCapable();
        this.texture = model.isTextureCapable();
    }

    public String getExtension() {
        return extension;
    }

    public Mime getMime() {
        return mime;
    }

    public String docBasic() {
        return "|"+extension+"|"+mime+"|";
    }

    /**
     * Adds the render and texture booleans as extra cells, ending for example in "|true|false|".
     */
    public String docFull() {
        return "|"+extension+"|"+mime+"|"+render+"|"+texture+"|";
    }

    /**
     * Ordering compares only the extension, ignoring case, while equals compares the extension
     * with case and also the MIME type. So "PNG" and "png" sort as equal but are not equal.
     */
    @Override
    public int compareTo(Capability c) {
        return extension.compareToIgnoreCase(c.getExtension());
    }

    @Override
    public boolean equals(Object obj){
        if(obj instanceof Capability c) {
            return extension.equals(c.getExtension()) && mime.equals(c.getMime());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(extension, mime);
    }
}
