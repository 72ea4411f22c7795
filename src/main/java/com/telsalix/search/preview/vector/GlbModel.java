/*
 * Declares render support but no texture support, and adds no parsing beyond the inherited
 * initialisation.
 */
package com.telsalix.search.preview.vector;

public class GlbModel extends DefaultVectorModel implements VectorModel {

    @Override
    public boolean isRenderCapable() {
        return true;
    }

    @Override
    public boolean isTextureCapable() {
        return false;
    }
}
