/*
 * Drives the asset routes over HTTP after change 1 of the sample data is indexed into the index
 * named at, with the mocked tag model and the local render service taken from the tenant
 * configuration. Requests authenticate with Basic user:ticket credentials or with the service
 * token, and send picks the header from the form of the credential. Responses are read as raw
 * bytes, so file and image content can be compared exactly. docs reads the indexed documents
 * straight from the alias-at alias to check what each route wrote.
 */
package com.telsalix.search.controller;

import static com.telsalix.search.TestSupport.K;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import com.telsalix.elastic.standin.ElasticStandIn;
import com.telsalix.search.JavalinFilters;
import com.telsalix.search.TestSupport;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.elastic.IndexHelper;

import co.elastic.clients.elasticsearch.core.search.Hit;

import io.javalin.Javalin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Asset routes (view, update, render/ZBrush workers, obliterate) against the stand-ins and a copy of stubs/p4data. */
class AssetRoutesTest {

    @TempDir
    static Path dir;
    private static HttpServer es;
    private static Javalin app;
    private static final Tenant TENANT = new Tenant("default");
    private static final String LOGO = "//depot/main/art/logo.png";
    /**
     * BRUNO uses the service user and ticket from default.config.properties, and ALICE uses the
     * ticket that TestSupport.config appends to tickets.txt.
     */
    private static final String BRUNO = "Basic " + b64("bruno:TICKET-BRUNO-SAMPLE");
    private static final String ALICE = "Basic " + b64("alice:T-ALICE");
    private final HttpClient client = HttpClient.newHttpClient();

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @BeforeAll
    static void start() throws Exception {
        es = ElasticStandIn.start(0);
        // INDEX_ALL indexes every depot path, and index.name=at gives the alias-at alias that docs
        // searches.
        TestSupport.config(dir, es.getAddress().getPort(), "", TestSupport.INDEX_ALL + K + "index.name=at\n"
                + K + "auto-detect.model=MockedTagsModel\n" + K + "render.service=LocalRenderService\n");
        ElasticRestClient.refresh(TENANT);
        // The index must exist before TestSupport.index(1) writes change 1's documents into it.
        IndexHelper.create(TENANT);
        TestSupport.index(1);
        // Only the five asset controllers are routed, behind the response and exception filters.
        app = Javalin.create(cfg -> {
            JavalinFilters.responses(cfg);
            JavalinFilters.exceptions(cfg);
            cfg.routes.apiBuilder(() -> {
                ViewController.routes();
                UpdateController.routes();
                RenderController.routes();
                ZBrushController.routes();
                ObliterateController.routes();
            });
        }).start("127.0.0.1", 0);
    }

    @AfterAll
    static void stop() {
        app.stop();
        es.stop(0);
    }

    /**
     * A credential starting with "Basic" goes into Authorization, and any other value is sent as
     * X-Auth-Token. A null body makes a GET, and any other body a POST.
     */
    private HttpResponse<byte[]> send(String path, String auth, String header, String value, HttpRequest.BodyPublisher body)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + app.port() + "/api/v1.4/" + path));
        if (auth != null) {
            request.header(auth.startsWith("Basic") ? "Authorization" : "X-Auth-Token", auth);
        }
        if (header != null) {
            request.header(header, value);
        }
        return client.send((body == null ? request : request.POST(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private HttpResponse<byte[]> get(String path, String auth) throws Exception {
        return send(path, auth, null, null, null);
    }

    private HttpResponse<byte[]> json(String path, String auth, String json) throws Exception {
        return send(path, auth, "Content-Type", "application/json", BodyPublishers.ofString(json));
    }

    /** POSTs a multipart form: the depotFile and rev of the logo, extra fields, and one file part. */
    private HttpResponse<byte[]> upload(String path, String auth, String part, byte[] bytes, String... fields) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // all holds the caller's name/value pairs first, then depotFile and rev of the logo. For
        // example, fields {"format","obj"} give six entries and three form parts. fields must come
        // in pairs, or all[i + 1] runs past the end.
        String[] all = Arrays.copyOf(fields, fields.length + 4);
        System.arraycopy(new String[]{"depotFile", LOGO, "rev", "1"}, 0, all, fields.length, 4);
        for (int i = 0; i < all.length; i += 2) {
            out.writeBytes(("--b\r\nContent-Disposition: form-data; name=\"" + all[i] + "\"\r\n\r\n" + all[i + 1] + "\r\n").getBytes());
        }
        // The file part is named by part and is followed by the closing boundary --b--. The
        // boundary b must match the one in the Content-Type header.
        out.writeBytes(("--b\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"f\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
        out.writeBytes(bytes);
        out.writeBytes("\r\n--b--\r\n".getBytes());
        return send(path, auth, "Content-Type", "multipart/form-data; boundary=b", BodyPublishers.ofByteArray(out.toByteArray()));
    }

    private static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    private static Map<String, ObjectNode> docs() throws Exception {
        // size(100) raises Elasticsearch's default page of 10 hits, so every document of this
        // small index comes back, keyed by document id.
        return ElasticRestClient.getEsClient(TENANT).search(s -> s.index("alias-at").size(100), ObjectNode.class)
                .hits().hits().stream().collect(Collectors.toMap(Hit::id, Hit::source));
    }

    @Test
    void revisionDownloadsWholeAndByRange() throws Exception {
        // The expected bytes are revision 1 of the logo, as copied from the sample data into
        // dir/p4.
        byte[] logo = Files.readAllBytes(dir.resolve("p4/changes/1/files/depot/main/art/logo.png"));
        // The depot path is URL-encoded, so it stays one path segment.
        String path = "view/asset/%2F%2Fdepot%2Fmain%2Fart%2Flogo.png?rev=1";
        assertArrayEquals(logo, get(path, BRUNO).body());
        // The range bytes=8-23 includes both ends, so 16 bytes come back with 206. They match
        // copyOfRange(8, 24), whose end is exclusive.
        HttpResponse<byte[]> part = send(path, BRUNO, "Range", "bytes=8-23", null);
        assertEquals(206, part.statusCode());
        assertEquals("bytes 8-23/" + logo.length, part.headers().firstValue("Content-Range").orElse(""));
        assertArrayEquals(Arrays.copyOfRange(logo, 8, 24), part.body());
        // A range starting at the file length lies past the last byte, so it gets 416.
        assertEquals(416, send(path, BRUNO, "Range", "bytes=" + logo.length + "-", null).statusCode());
    }

    @Test
    void previewUpdateMakesThumbBlurAndTags() throws Exception {
        // A 400x300 image with a filled oval is uploaded as the logo's preview. ALICE is refused
        // with 403 and BRUNO is accepted.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillOval(100, 50, 200, 200);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        assertEquals(403, upload("update/preview", ALICE, "preview", png.toByteArray()).statusCode());
        assertEquals(200, upload("update/preview", BRUNO, "preview", png.toByteArray()).statusCode());

        // The thumbnail of the 400-wide preview must come back 240 wide. %23 encodes the # before
        // the revision.
        HttpResponse<byte[]> thumb = get("view/thumb/%2F%2Fdepot%2Fmain%2Fart%2Flogo.png%231", ALICE);
        assertEquals(240, ImageIO.read(new ByteArrayInputStream(thumb.body())).getWidth());
        HttpResponse<byte[]> preview = get("view/preview?file=" + LOGO + "%231", BRUNO);
        // split drops any parameter such as a charset, leaving just the media type.
        assertEquals("image/jpeg", preview.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        // The asset document must hold the tag foo detected by the mocked model, and a non-empty
        // blur equal to the blur attribute the view route returns.
        ObjectNode asset = docs().get("asset-" + LOGO + "#1");
        assertEquals("foo", asset.path("detected").path(0).path("tag").asText());
        String blur = text(json("view/attribute", BRUNO, "{\"depotFile\":\"" + LOGO + "#1\",\"attribute\":\"blur\"}"));
        assertEquals(asset.path("blur").asText(), blur);
        assertFalse(blur.isEmpty());
    }

    @Test
    void attributesSetAreReadBackAndCleared() throws Exception {
        String read = "{\"depotFile\":\"" + LOGO + "#1\",\"attribute\":\"dam_scene_stats\"}";
        // dam_scene_stats set to "{}" reads back as that text. After it is cleared through
        // clearAttrs, the same read answers 404.
        json("update/attributes", BRUNO, "{\"depotFile\":\"" + LOGO + "\",\"rev\":1,\"attribute\":{\"dam_scene_stats\":\"{}\"}}");
        assertEquals("{}", text(json("view/attribute", BRUNO, read)));
        json("update/attributes", BRUNO, "{\"depotFile\":\"" + LOGO + "\",\"rev\":1,\"clearAttrs\":[\"dam_scene_stats\"]}");
        assertEquals(404, json("view/attribute", BRUNO, read).statusCode());
    }

    @Test
    void zbrushExportIsPolledByTheRenderWorker() throws Exception {
        // Registering without a Version header is refused with 400. The service token
        // authenticates the worker.
        assertEquals(400, get("render/worker/register", "tok").statusCode());
        assertEquals(200, send("render/worker/register", "tok", "Version", "1", null).statusCode());
        byte[] obj = "v 0 0 0\n".getBytes();
        // Uploading an obj export queues one render task whose sourceAttribute is
        // zbrush_obj_export. The next poll finds the render queue empty with 204, and the zbrush
        // queue has nothing either.
        assertEquals(200, upload("update/zbrush-export", BRUNO, "export", obj, "format", "obj").statusCode());
        String task = text(send("render/queue/poll", "tok", "Version", "1", null));
        assertTrue(task.contains("\"sourceAttribute\":\"zbrush_obj_export\""), task);
        assertEquals(204, send("render/queue/poll", "tok", "Version", "1", null).statusCode());
        assertEquals(204, send("zbrush/queue/poll", "tok", "Version", "1", null).statusCode());
        String view = "{\"depotFile\":\"" + LOGO + "#1\",\"sourceAttribute\":\"zbrush_obj_export\"}";
        // The export reads back byte for byte through its source attribute.
        assertArrayEquals(obj, json("view/zbrush-export", BRUNO, view).body());
    }

    @Test
    void obliterateThroughClientViewPurgesDocuments() throws Exception {
        assertTrue(docs().containsKey("asset-//depot/main/docs/readme.txt#1"));
        // The request names the workspace client and its cwd, and the quoted argument is a path
        // relative to that cwd. Afterwards only change-1 and the logo's asset document may remain.
        json("obliterate", "tok", "{\"client\":\"bruno-ws\",\"clientcwd\":\"/tmp/bruno-ws/main\",\"argsQuoted\":\"docs/readme.txt\"}");
        assertEquals(Set.of("change-1", "asset-" + LOGO + "#1"), docs().keySet());
    }
}
