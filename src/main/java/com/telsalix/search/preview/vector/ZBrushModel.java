/*
 * Marker type; VectorPreview queues these models for export instead of rendering them.
 */
package com.telsalix.search.preview.vector;

public interface ZBrushModel extends VectorModel
{
}
