/*
 * ZBrushModel that claims render support without textures; VectorPreview always queues it.
 */
package com.telsalix.search.preview.vector;

public class ZprModel extends DefaultVectorModel implements ZBrushModel
{
    @Override
    public boolean isRenderCapable()
    {
        return true;
    }

    @Override
    public boolean isTextureCapable()
    {
        return false;
    }
}
