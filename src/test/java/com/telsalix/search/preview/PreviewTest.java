/*
 * Writes a small Perforce server folder holding one change with an OBJ model, its material and a
 * texture, and points the configuration at it once. It then checks three things: how the preview
 * models resolve textures through a connection, how FBX and glTF models load from locally built
 * files with no connection at all, and that a failed HEIC preview leaves no temporary copy behind.
 * The static temporary folder serves both as the server root and as the work area for each test.
 * setUp must run before the OBJ test, because that test opens a connection through the tenant
 * configuration.
 */
package com.telsalix.search.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.preview.image.HeicPreview;
import com.telsalix.search.preview.vector.FbxModel;
import com.telsalix.search.preview.vector.GltfModel;
import com.telsalix.search.preview.vector.ObjModel;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Preview models and helpers over files written here and a small Perforce data folder. */
class PreviewTest {

    @TempDir
    static Path dir;
    private static final Tenant TENANT = new Tenant("preview");

    /**
     * Returns the written path, so callers such as the glTF case can pass it straight on.
     */
    private static Path write(String name, String text) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    @BeforeAll
    static void setUp() throws Exception {
        write("data/server.properties", "serverVersion=20241\nclientApiLevel=96\n");
        write("data/users.txt", "admin\ta@x\tAdmin\tpw\n");
        write("data/protect.txt", "super user admin * //...\n");
        write("data/tickets.txt", "admin\tT-ADMIN\n");
        // Adds three files in one change. The texture is typed binary and sits in a tex subfolder
        // next to the model.
        write("data/changes/1/change.txt", "User:\tadmin\nClient:\tws\nDate:\t2024/05/01 10:00:00\nDescription:\n\tmodel\n"
                + "Files:\n\t//depot/m/box.obj\tadd\ttext\n\t//depot/m/box.mtl\tadd\ttext\n\t//depot/m/tex/wood.png\tadd\tbinary\n");
        write("data/changes/1/files/depot/m/box.obj", "mtllib box.mtl\nv 0 0 0\n");
        // The texture path uses a backslash. The OBJ test expects it to resolve to
        // //depot/m/tex/wood.png, relative to the material's folder.
        write("data/changes/1/files/depot/m/box.mtl", "newmtl wood\nmap_Kd tex\\wood.png\n");
        // The contents are not a real image. Only the texture's depot path is checked.
        write("data/changes/1/files/depot/m/tex/wood.png", "png");
        write("cfg/service.properties", "");
        write("cfg/t.config.properties", "com.telsalix.p4search.service.tenant-id=preview\n"
                + "com.telsalix.p4search.core.p4port=rsh:p4d -r " + dir.resolve("data") + " -i\n"
                + "com.telsalix.p4search.core.service.p4user=admin\n"
                + "com.telsalix.p4search.core.service.p4ticket=T-ADMIN\n");
        // The property is set before _reset is called, so that configuration read later comes from
        // this cfg folder.
        System.setProperty("com.telsalix.search.config", dir.resolve("cfg/service.properties").toString());
        SystemConfigurations._reset();
    }

    @Test
    void objMaterialFindsTextureInBackslashSubfolder() throws Exception {
        // This is the same file that was submitted as revision 1, read directly from the server
        // folder.
        File obj = dir.resolve("data/changes/1/files/depot/m/box.obj").toFile();
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection(TENANT)) {
            IFileSpec base = p4.getDepotFiles(FileSpecBuilder.makeFileSpecList("//depot/m/box.obj#1"), null).get(0);
            ObjModel model = new ObjModel();
            // The connection and base spec let the model look up the material and texture beside
            // box.obj in the depot. A separate "obj" folder serves as the work area.
            model.init(p4, base, Files.createDirectories(dir.resolve("obj")).toFile(), obj);
            // If the check fails, the base textures are printed to show what the material actually
            // referenced.
            assertTrue(model.getTextures().stream().anyMatch(t -> "//depot/m/tex/wood.png".equals(t.getDepotPathString())),
                    String.valueOf(model.getBaseTextures()));
        }
    }

    @Test
    void vectorModelsLoadWithoutOptionalParts() throws Exception {
        // Builds a minimal binary FBX. After the 21-byte header string come two bytes (0x1A) and
        // version 7400, so the node record starts at byte 27.
        ByteBuffer bb = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("Kaydara FBX Binary  \0".getBytes(StandardCharsets.US_ASCII)).putShort((short) 0x1A).putInt(7400);
        // The end offset is 27 + 20 = 47. That is 13 header bytes plus the 7 bytes of "Objects",
        // so the Objects node has no properties and no children.
        bb.putInt(bb.position() + 20).putInt(0).putInt(0).put((byte) 7).put("Objects".getBytes(StandardCharsets.US_ASCII));
        // 13 zero bytes form the null record that ends the top-level node list, bringing the file
        // to 60 bytes.
        bb.put(new byte[13]);
        Path fbx = Files.write(dir.resolve("empty.fbx"), Arrays.copyOf(bb.array(), bb.position()));
        FbxModel model = new FbxModel();
        // The connection and spec are null, so loading has to work from the local file alone.
        model.init(null, null, dir.toFile(), fbx.toFile());
        assertEquals(7400, model.getVersion());
        assertTrue(model.getTextures().isEmpty());
        // The image is referenced through a bufferView and has no uri, so it is embedded and
        // produces no base texture.
        Path gltf = write("embedded.gltf", "{\"images\":[{\"bufferView\":0,\"mimeType\":\"image/png\"}]}");
        GltfModel embedded = new GltfModel();
        embedded.init(null, null, dir.toFile(), gltf.toFile());
        assertTrue(embedded.getBaseTextures().isEmpty());
    }

    @Test
    void heicWithoutImageToolLeavesNoTempCopy() throws Exception {
        Path tmp = Files.createDirectories(dir.resolve("heic")).resolve("p4s.tmp");
        Files.writeString(tmp, "heic");
        // The test's premise is that no image tool is available, so constructing the preview is
        // expected to throw.
        assertThrows(Exception.class, () -> new HeicPreview(TENANT, tmp.toFile(), new FileSpec("//depot/a.heic#1"), null));
        try (var files = Files.list(tmp.getParent())) {
            // A copy whose name starts with tmpP4S- would mean the failed preview left its
            // temporary file behind in the folder.
            assertFalse(files.anyMatch(f -> f.getFileName().toString().startsWith("tmpP4S-")));
        }
    }
}
