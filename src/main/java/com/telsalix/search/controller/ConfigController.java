/*
 * Exposes HTTP handlers that read and change the search service's settings: the merged
 * tenant-plus-service key map, single tenant or service properties, the log4j2 XML file, and a
 * per-tenant reload. routes() mounts every handler under api/{ver}/config, guarding most with
 * Role.ADMIN_PLUS() and the service/{property} pair with Role.X_AUTH. Each handler reads its input
 * from the Javalin Context, hands storage to SystemConfigurations (the request's tenant, or the
 * single service object) and answers through ReturnModel.ok. Saving the log configuration writes
 * the file first, then restarts log4j2 from that file and reloads LogTail, so the order of those
 * steps matters.
 */
package com.telsalix.search.controller;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsalix.search.LogTail;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.DefaultIndex;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.SearchConfigModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.post;
import static io.javalin.apibuilder.ApiBuilder.put;

/**
 * This class defines the configuration controller for P4 Search.
 * <br/><br/>
 * This controller handles managing the service and tenant configuration
 * and log4j2.xml
 */
public class ConfigController {
   private static final Logger LOGGER = LoggerFactory.getLogger(ConfigController.class);

   /**
    * Registers the configuration controller routes.
    */
   @OpenApi(
           summary = "Get the service configuration parameters and their current values",
           description = "Gets the service configuration parameters and their current values." +
                   "<br/>Supports X-Auth-Token authentication and bearer token authentication (admin or greater).",
           operationId = "configuration",
           path = "/config",
           security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
           versions = {"v1.2", "v1.3", "v1.4"},
           methods = HttpMethod.GET,
           tags = {"Config"},
           responses = {@OpenApiResponse(status = "200",
                   content = {@OpenApiContent(from = ReturnModel.class)},
                   description = "Get the current values of the service configuration parameters. For example: <br/>" +
                           "<pre>{<br/>" +
                           "  \"status\": {<br/>" +
                           "    \"code\": 200,<br/>" +
                           "    \"message\": \"OK\"<br/>" +
                           "  },<br/>" +
                           "  \"data\": [<br/>" +
                           "    {<br/>" +
                           "      \"com.telsalix.p4search.service.host\": \"0.0.0.0\",<br/>" +
                           "      \"com.telsalix.p4search.core.p4trust\": \"\",<br/>" +
                           "      \"com.telsalix.p4search.index.restricted\": \"true\",<br/>" +
                           "      \"com.telsalix.p4search.tika.maxfilesize\": \"10485760\",<br/>" +
                           "      \"com.telsalix.p4search.core.service.p4user\": \"p4search\",<br/>" +
                           "      \"com.telsalix.p4search.elastic.tracktotalhits\": \"10000\",<br/>" +
                           "      \"com.telsalix.p4search.service.version\": \"2021.3.2187544\",<br/>" +
                           "      \"com.telsalix.p4search.index.threads\": \"8\",<br/>" +
                           "      \"com.telsalix.p4search.service.keypass\": \"\",<br/>" +
                           "      \"com.telsalix.p4search.service.keystore\": \"\",<br/>" +
                           "      \"com.telsalix.p4search.index.bulksize\": \"10000\",<br/>" +
                           "      \"com.telsalix.p4search.core.allowed\": \"\", <br/>" +
                           "      \"com.telsalix.p4search.index.name\": \"perforce1\",<br/>" +
                           "      \"com.telsalix.p4search.core.service.p4ticket\": \"<P4_TICKET>\",<br/>" +
                           "      \"com.telsalix.p4search.elastic.hosts\": \"http://localhost:9200\",<br/>" +
                           "      \"com.telsalix.p4search.service.port\": \"1601\",<br/>" +
                           "      \"com.telsalix.p4search.elastic.filter\": \"true\",<br/>" +
                           "      \"com.telsalix.p4search.elastic.user\": \"\",<br/>" +
                           "      \"com.telsalix.p4search.elastic.pass\": \"\",<br/>" +
                           "      \"com.telsalix.p4search.service.protocol\": \"http\",<br/>" +
                           "      \"com.telsalix.p4search.core.p4port\": \"localhost:1666\"<br/>" +
                           "    }<br/>" +
                           "  [<br/>" +
                            "} </pre>")})
   public static void routes() {
      LOGGER.info("Loading ConfigController.");
      // Nested path() calls build relative routes, so the handlers resolve to api/{ver}/config,
      // api/{ver}/config/log, api/{ver}/config/property/{property},
      // api/{ver}/config/service/{property} and api/{ver}/config/reload.
      path("api/{ver}/config", () -> {
         get(ConfigController::getConfig, Role.ADMIN_PLUS());
         post(ConfigController::postConfig, Role.ADMIN_PLUS());
         path("log", () -> {
            get(ConfigController::getLogConfig, Role.ADMIN_PLUS());
            post(ConfigController::postLogConfig, Role.ADMIN_PLUS());
         });
         path("property/{property}", () -> {
            get(ConfigController::getTenantProperty, Role.ADMIN_PLUS());
            put(ConfigController::putTenantProperty, Role.ADMIN_PLUS());
         });
         // These two service-level handlers are registered with Role.X_AUTH rather than
         // Role.ADMIN_PLUS(), so they are guarded by a different role set from the tenant property
         // routes above.
         path("service/{property}", () -> {
            get(ConfigController::getServiceProperty, Role.X_AUTH);
            put(ConfigController::putServiceProperty, Role.X_AUTH);
         });
         path("reload", () -> {
            get(ConfigController::reload, Role.ADMIN_PLUS());
         });
      });
   }

   /**
    * Gets P4 Search service configuration data.
    *
    * @param ctx context
    * @throws HSException general exception
    * @throws IOException IO exception
    */
   public static void getConfig(Context ctx) throws HSException, IOException {
      Locale locale = ValidateParams.locale(ctx);
      // The tenant map is copied into a new HashMap so the putAll below does not change the
      // tenant's own map. Service keys are added second, so when both define a key the service
      // value wins; for example, tenant {index.name=a} and service {index.name=b} give
      // index.name=b.
      Map<String, String> keys = new HashMap<>(SystemConfigurations.tenant(ctx).getConfig());
      keys.putAll(SystemConfigurations.service().getConfig());
      SearchConfigModel model = new SearchConfigModel(keys, locale);
      ReturnModel.ok(model, ctx);
   }

   /**
    * Updates configuration data.
    *
    * @param ctx context
    * @throws HSException general exception
    * @throws IOException IO exception
    */
   public static void postConfig(Context ctx) throws HSException, IOException {
      // get results from body
      String bodyStr = ctx.body();

      // parse body string into a map object
      JsonElement jElem = JsonParser.parseString(bodyStr);
      // getAsJsonObject throws if the body is a JSON array or a primitive, so the body must be a
      // single JSON object.
      JsonObject jObj = jElem.getAsJsonObject();
      // Each value is flattened with getAsString, so {"a":10} is stored as "10". A nested object
      // value makes Gson throw, and the request fails before any key is saved.
      Map<String, String> map = jObj.entrySet().stream().collect(HashMap::new,
              (m, e) -> m.put(e.getKey(), e.getValue().getAsString()), HashMap::putAll);

      // write the keys to config
      SystemConfigurations.tenant(ctx).savePerforceKeys(map);

      ReturnModel.ok(ctx);
   }

   /**
    * Gets the log4j2 configuration.
    *
    * @param ctx context
    * @throws IOException IO exception
    */
   public static void getLogConfig(Context ctx) throws IOException {
      // The path comes from the service configuration and not from the tenant, so every tenant
      // reads and writes the same log4j2 file.
      File destFile = new File(SystemConfigurations.service().getLog4j2Config());
      // A missing file is reported as an IOException, after logging it, instead of returning an
      // empty result.
      if (!destFile.exists()) {
         String msg = "Error: log4j2.xml not found!";
         LOGGER.error(msg);
         throw new IOException(msg);
      }

      String cfg = FileUtils.readFileToString(destFile, StandardCharsets.UTF_8);
      ReturnModel.ok(cfg, ctx);
   }

   /**
    * Saves the log4j2 configuration.
    *
    * @param ctx context
    * @throws IOException IO exception
    */
   public static void postLogConfig(Context ctx) throws IOException {
      // get results from body
      String bodyStr = ctx.body();

      // parse body string and read the "data" value
      JsonElement jElem = JsonParser.parseString(bodyStr);
      JsonObject jObj = jElem.getAsJsonObject();
      // The body must be a JSON object whose "data" member holds the whole XML as one string. If
      // "data" is absent, get returns null and getAsString throws, so the file is never touched.
      String value = jObj.get("data").getAsString();

      File destFile = new File(SystemConfigurations.service().getLog4j2Config());
      // A failure to make the file writable is only logged. The write below is still attempted,
      // and its own IOException would end the request.
      if (!destFile.setWritable(true)) {
         LOGGER.error("Unable to change the writable permission.");
      }

      LOGGER.info("Saving log4j2.xml: " + destFile.getAbsolutePath());
      // The file is written in full before it is opened again below, because log4j2 is
      // re-initialised from the file on disk and not from the request string.
      FileUtils.writeStringToFile(destFile, value, StandardCharsets.UTF_8);
      // try-with-resources closes the stream once log4j2 has read it, including when parsing the
      // configuration throws.
      try (FileInputStream is = new FileInputStream(destFile)) {
         ConfigurationSource configurationSource = new ConfigurationSource(is);
         // The same ConfigurationSource is passed to initialize and to the XML factory. The
         // current LoggerContext is then started with the parsed configuration, so the running
         // process uses the new settings.
         Configurator.initialize(null, configurationSource);
         ConfigurationFactory factory = XmlConfigurationFactory.getInstance();
         LoggerContext context = (LoggerContext) LogManager.getContext(false);
         Configuration configuration = factory.getConfiguration(context, configurationSource);
         context.start(configuration);
      }
      // Runs only after the new configuration has been started, so LogTail reloads against it.
      LogTail.reload();
      ReturnModel.ok(ctx);
   }

   /**
    * Gets a property value.
    *
    * @param ctx context
    * @throws HSException general exception
    */
   public static void getTenantProperty(Context ctx) throws HSException {
      // Keys that do not start with com.telsalix.p4search fail Javalin's check. get() then throws
      // a validation error, so getProperty is never reached with such a key.
      String property = ctx.pathParamAsClass("property", String.class)
              .check(c -> c.startsWith("com.telsalix.p4search"), "Unknown property key").get();
      String value = SystemConfigurations.tenant(ctx).getProperty(property);
      ReturnModel.ok(value, ctx);
   }

   /**
    * Sets the value for a property.
    *
    * @param ctx context
    * @throws IOException IO exception
    * @throws HSException general exception
    */
   public static void putTenantProperty(Context ctx) throws IOException, HSException {
      // The key comes from ValidateParams.getProperty instead of the inline prefix check used by
      // the GET handler. The raw request body is passed as the new value.
      String property = ValidateParams.getProperty(ctx);
      String body = ctx.body();
      SystemConfigurations.tenant(ctx).setProperty(property, body);
      ReturnModel.ok(ctx);
   }

   /**
    * Gets the value for a property.
    *
    * @param ctx context
    */
   public static void getServiceProperty(Context ctx) throws HSException, IOException {
      // Uses the same prefix check as getTenantProperty, but looks the key up in the service
      // configuration, which does not depend on the request's tenant.
      String property = ctx.pathParamAsClass("property", String.class)
              .check(c -> c.startsWith("com.telsalix.p4search"), "Unknown property key").get();
      String value = SystemConfigurations.service().getProperty(property);
      ReturnModel.ok(value, ctx);
   }

   /**
    * Sets the value for a property.
    *
    * @param ctx context
    * @throws IOException IO exception
    * @throws HSException general exception
    */
   public static void putServiceProperty(Context ctx) throws IOException, HSException {
      String property = ValidateParams.getProperty(ctx);
      String body = ctx.body();
      // The property is set before saveService is called, so the save includes the new value.
      SystemConfigurations.service()._setProperty(property, body);
      SystemConfigurations.service().saveService();
      ReturnModel.ok(ctx);
   }

   /**
    * Reloads the system configuration.
    *
    * @param ctx context
    * @throws IOException IO exception
    * @throws HSException Generic exception
    */
   public static void reload(Context ctx) throws IOException, HSException {
      // The tenant is resolved once and reused for every reload step.
      Tenant tenant = ValidateParams.getTenant(ctx);
      // Empties the map returned by getConfig before loadConfig refills it, so the reload starts
      // from an empty map. loadKeys runs after loadConfig, and DefaultIndex.refresh runs last,
      // after both loads.
      SystemConfigurations.tenant(tenant).getConfig().clear();
      SystemConfigurations.tenant(tenant).loadConfig();
      SystemConfigurations.tenant(tenant).loadKeys();
      DefaultIndex.refresh(tenant);
      ReturnModel.ok(ctx);
   }
}
