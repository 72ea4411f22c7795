/*
 * Vector model that keeps DefaultVectorModel's texture lists and child lookup but reports it can
 * neither render nor use textures.
 */
package com.telsalix.search.preview.vector;

public class BasicModel
    extends DefaultVectorModel
    implements VectorModel {

    @Override
    public boolean isRenderCapable() {
        return false;
    }

    @Override
    public boolean isTextureCapable() {
        return false;
    }

}
