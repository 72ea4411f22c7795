/*
 * Lists the 3D and vector file kinds that are recognised. Each constant pairs a file extension, a
 * parsed MIME type and one preview model instance. Some extensions appear more than once with
 * different MIME types (fbx, stl), so every lookup compares both the extension and the MIME type.
 * getCapabilities turns all constants into a sorted capability list, isVector answers membership
 * through isMatch, and parse resolves a content type to exactly one constant or throws.
 */
package com.telsalix.search.types;

import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.model.Capability;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.preview.vector.BasicModel;
import com.telsalix.search.preview.vector.DaeModel;
import com.telsalix.search.preview.vector.FbxModel;
import com.telsalix.search.preview.vector.GlbModel;
import com.telsalix.search.preview.vector.GltfModel;
import com.telsalix.search.preview.vector.MaxModel;
import com.telsalix.search.preview.vector.ObjModel;
import com.telsalix.search.preview.vector.UsdModel;
import com.telsalix.search.preview.vector.VectorModel;
import com.telsalix.search.preview.vector.X3dModel;
import com.telsalix.search.preview.vector.ZprModel;
import com.telsalix.search.preview.vector.ZtlModel;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum VectorTypes implements EnumTypes {

    _GLTF("gltf", "text/plain", new GltfModel()),
    _GLB("glb", "model/gltf-binary", new GlbModel()),
    _FBX("fbx", "application/octet-stream", new FbxModel()),
    /**
     * Same extension as _FBX, but a text/plain MIME selects the generic BasicModel instead of
     * FbxModel.
     */
    _FBX2("fbx", "text/plain", new BasicModel()),
    _OBJ("obj", "text/plain", new ObjModel()),
    _3DS("3ds", "image/x-3ds", new BasicModel()),
    _DXF("dxf", "image/vnd.dxf", new BasicModel()),
    _STL("stl", "application/vnd.ms-pki.stl", new BasicModel()),
    _STL1("stl", "model/x.stl-binary", new BasicModel()),
    _STP("stp", "text/plain", new BasicModel()),
    _STEP("step", "text/plain", new BasicModel()),
    _IGS("igs", "model/iges", new BasicModel()),
    _IGES("iges", "model/iges", new BasicModel()),
    _USD("usd", "application/octet-stream", new UsdModel()),
    _DAE("dae", "application/xml", new DaeModel()),
    _X3D("x3d", "application/vnd.hzn-3d-crossword", new X3dModel()),
    _MAX("max", "application/x-tika-msoffice", new MaxModel()),
    _ZTL("ztl", "application/octet-stream", new ZtlModel()),
    _ZPR("zpr", "application/octet-stream", new ZprModel());

    /**
     * Built once per constant in the enum initializer, so every caller of getModel shares the same
     * model instance.
     */
    private final VectorModel model;
    private final String ext;
    private final Mime mime;

    VectorTypes(String ext, String mimeStr, VectorModel model) {
        this.ext = ext;
        this.mime = Mime.build(mimeStr);
        this.model = model;
    }

    public VectorModel getModel() {
        return model;
    }

    @Override
    public Category getCategory() {
        return Category.VECTOR;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getExt() {
        return ext;
    }

    @Override
    public Mime getMime() {
        return mime;
    }

    /**
     * sorted() uses Capability's natural ordering, so the list order does not follow the
     * declaration order of the constants.
     */
    public static List<Capability> getCapabilities() {
        return Arrays.stream(VectorTypes.values())
                .map(e -> new Capability(e.ext, e.mime, e.model))
                .sorted()
                .collect(Collectors.toList());
    }

    public static boolean isVector(Mime mime, String ext) {
        for (VectorTypes v : values()) {
            if (v.isMatch(mime, ext)) return true;
        }
        return false;
    }

    /**
     * Compares the extension ignoring case and the MIME type with equals, and returns the first
     * match in declaration order; for example "STL" with model/x.stl-binary skips _STL and yields
     * _STL1, while an unlisted pair throws.
     */
    public static VectorTypes parse(ContentType contentType) throws HSModelException {
        for (VectorTypes v : values()) {
            if (v.ext.equalsIgnoreCase(contentType.getExt()) && v.mime.equals(contentType.getMime())) return v;
        }
        throw new HSModelException("Vector type unknown: " + contentType);
    }
}
