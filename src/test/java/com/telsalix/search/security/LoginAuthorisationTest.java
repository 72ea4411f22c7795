/*
 * Starts a Javalin server on a free local port with the project's response filters, exception
 * handlers and login routes. It adds two probe routes that echo the role Authorisation derives and
 * the locale parsed from the request. The server sits on a Perforce server folder with three
 * users, whose protection levels are super, admin and write. Each test sends real HTTP requests
 * and checks the results: login tokens, Basic credentials, the service token, locale parsing and
 * refresh-token rotation. The app is shared across tests, started once before them and stopped
 * once after them.
 */
package com.telsalix.search.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsalix.search.JavalinFilters;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.controller.LoginController;
import com.telsalix.search.model.ValidateParams;

import io.javalin.Javalin;
import io.javalin.apibuilder.ApiBuilder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Login through LoginController against the Perforce stand-in, and the roles Authorisation derives. */
class LoginAuthorisationTest {

    @TempDir
    static Path dir;
    /**
     * A single server for the whole class, started in start() and stopped in stop().
     */
    private static Javalin app;
    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // The changes folder is created empty, so this server has users and protections but no
        // submitted changes.
        Files.createDirectories(dir.resolve("data/changes"));
        Files.createDirectories(dir.resolve("cfg"));
        Files.writeString(dir.resolve("data/users.txt"), "bruno\tb@x\tB\tpw-b\ncarol\tc@x\tC\tpw-c\nalice\ta@x\tA\tpw-a\n");
        // One line per user gives the roles the tests expect: alice USER, carol ADMIN and bruno
        // SUPER.
        Files.writeString(dir.resolve("data/protect.txt"), "write user alice * //depot/...\n"
                + "admin user carol * //depot/...\nsuper user bruno * //...\n");
        // Only bruno has a ticket. It serves as the service login and as the password in the Basic
        // header test.
        Files.writeString(dir.resolve("data/tickets.txt"), "bruno\tT-BRUNO\n");
        String p = "com.telsalix.p4search.";
        // "tok" is the service token that the X-Auth-Token header must match to get the X_AUTH
        // role.
        Files.writeString(dir.resolve("cfg/service.properties"), p + "service.token=tok\n"
                + p + "service.login-rate-limit=0\n" + p + "service.global-rate-limit=0\n");
        Files.writeString(dir.resolve("cfg/default.config.properties"), p + "service.tenant-id=default\n"
                + p + "core.p4port=rsh:p4d -r " + dir.resolve("data") + " -i\n"
                + p + "core.service.p4user=bruno\n" + p + "core.service.p4ticket=T-BRUNO\n");
        System.setProperty("com.telsalix.search.config", dir.resolve("cfg/service.properties").toString());
        SystemConfigurations._reset();
        // The filters and exception handlers are installed before the routes, so the probe routes
        // go through the same response and error handling as the login routes.
        app = Javalin.create(cfg -> {
            JavalinFilters.responses(cfg);
            JavalinFilters.exceptions(cfg);
            cfg.routes.apiBuilder(() -> {
                LoginController.routes();
                ApiBuilder.get("role", ctx -> ctx.result(Authorisation.getUserRole(ctx).name()));
                ApiBuilder.get("locale", ctx -> ctx.result(ValidateParams.locale(ctx).toString()));
            });
        }).start("127.0.0.1", 0);
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + app.port() + path));
    }

    private HttpResponse<String> login(String user, String password) throws Exception {
        // The JSON is built by string concatenation, so it is only valid for inputs without quotes
        // or backslashes, as in every call here.
        String body = "{\"user\":\"" + user + "\",\"passwd\":\"" + password + "\"}";
        return send(request("/api/v1.5/login").POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private String role(String header, String value) throws Exception {
        // Sends one header to the /role probe and returns the role name that the route writes as
        // plain text.
        return send(request("/role").header(header, value)).body();
    }

    @Test
    void loginGivesTokensWithTheRoleFromProtections() throws Exception {
        for (String[] user : new String[][]{{"bruno", "pw-b", "SUPER"}, {"carol", "pw-c", "ADMIN"}, {"alice", "pw-a", "USER"}}) {
            HttpResponse<String> response = login(user[0], user[1]);
            assertEquals(200, response.statusCode());
            // The access token is read from data.accessToken in the login reply.
            String token = new ObjectMapper().readTree(response.body()).path("data").path("accessToken").asText();
            assertEquals(user[2], role("Authorization", "Bearer " + token));
        }
    }

    @Test
    void badPasswordOrTicketIsRefused() throws Exception {
        assertEquals(401, login("alice", "wrong").statusCode());
        // Basic credentials carry a user name and ticket, here bruno's T-BRUNO, which maps to
        // SUPER.
        String basic = "Basic " + Base64.getEncoder().encodeToString("bruno:T-BRUNO".getBytes(StandardCharsets.UTF_8));
        assertEquals("SUPER", role("Authorization", basic));
        String bad = "Basic " + Base64.getEncoder().encodeToString("bruno:forged".getBytes(StandardCharsets.UTF_8));
        // Bad credentials do not stop the request. The probe still answers, reporting the
        // ANONYMOUS role.
        assertEquals("ANONYMOUS", role("Authorization", bad));
        assertEquals("ANONYMOUS", role("Authorization", "Bearer not.a.jwt"));
        assertEquals("X_AUTH", role("X-Auth-Token", "tok"));
    }

    @Test
    void acceptLanguageGivesThePreferredLocale() throws Exception {
        // de-DE has the highest weight (an implied q of 1), and a Locale built from it prints as
        // de_DE.
        assertEquals("de_DE", send(request("/locale").header("Accept-Language", "de-DE,de;q=0.9,en;q=0.8")).body());
    }

    @Test
    void refreshAtOnceRotatesTheTokenAndRefusesTheReplacedOne() throws Exception {
        String old = new ObjectMapper().readTree(login("bruno", "pw-b").body()).path("data").path("refreshToken").asText();
        // The refresh token is sent as a cookie. The builder is kept so that exactly the same
        // request can be sent a second time.
        HttpRequest.Builder refresh = request("/api/v1.5/login/refresh").header("Cookie", "refreshToken=" + old)
                .POST(HttpRequest.BodyPublishers.noBody());
        HttpResponse<String> renewed = send(refresh);
        assertEquals(200, renewed.statusCode(), renewed.body());
        assertNotEquals(old, new ObjectMapper().readTree(renewed.body()).path("data").path("refreshToken").asText());
        // Replaying the old cookie after it has been rotated is refused with 401.
        assertEquals(401, send(refresh).statusCode());
    }
}
