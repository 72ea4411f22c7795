/*
 * Keeps one pair of Elasticsearch clients per tenant in a static map, builds it on first use and
 * rebuilds it once the REST client's failure listener has flagged it as failed. Construction reads
 * the hosts from the service config and the credentials from the tenant config. It builds an SSL
 * context and then pings the cluster. A failed ping closes the new client and throws. The static
 * accessors all go through getInstance, so any of them may trigger a rebuild. The remaining
 * methods read plugins, version and cluster health through these clients.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.CertManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import kong.unirest.JsonNode;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticRestClient {

  private final static Logger LOGGER = LoggerFactory.getLogger(ElasticRestClient.class);
  /**
   * Keyed by Tenant, so lookups depend on Tenant's equals and hashCode; the concurrent map allows
   * reads alongside the synchronized writers.
   */
  private static final Map<Tenant, ElasticRestClient> instances = new ConcurrentHashMap<>();
  private final Tenant tenant;
  /**
   * Written from the REST client's failure-listener callback and read in getInstance, hence
   * volatile; nothing resets it, so a flagged instance is only ever replaced, never reused.
   */
  private volatile boolean failed = false;

  private final RestClient lowLevelClient;
  private final ElasticsearchClient esClient;

  public static synchronized ElasticRestClient getInstance(final Tenant tenant)
      throws HSException {
    ElasticRestClient instance = instances.get(tenant);
    // A missing or failed entry is rebuilt through refresh and then re-read from the map; if the
    // rebuild throws, the exception reaches the caller and the old entry stays in place for the
    // next attempt.
    if (instance == null || instance.failed) {
      refresh(tenant);
      instance = instances.get(tenant);
    }
    return instance;
  }

  public static synchronized void refresh(final Tenant tenant)
      throws HSException {
    // The new client is fully built and pinged before put runs, so a constructor failure leaves
    // the map unchanged; the old client is closed only after the swap, and callers still holding
    // its RestClient will find it closed.
    final ElasticRestClient old = instances.put(tenant, new ElasticRestClient(tenant));
    if (old != null) {
      old.close();
    }
  }

  /**
   * Builds the tenant's Elastic REST clients and verifies the connection with a ping.
   */
  private ElasticRestClient(final Tenant tenant)
      throws HSException {
    this.tenant = tenant;

    LOGGER.info("Creating connection to Elastic.");
    final List<HttpHost> hosts = getHosts();

    final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    final String esUser = SystemConfigurations.tenant(tenant).getElasticSearchUser();
    final String esPass = SystemConfigurations.tenant(tenant).getElasticSearchPass();

    // Credentials are registered only when both user and password are non-empty; otherwise the
    // provider stays empty and requests carry no basic auth.
    if (!StringUtils.isEmpty(esUser) && !StringUtils.isEmpty(esPass)) {
      final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(esUser, esPass);
      credentialsProvider.setCredentials(AuthScope.ANY, credentials);
    }

    final var builder = RestClient.builder(hosts.toArray(new HttpHost[0]));
    try {
      final SSLContext sslContext = getSSLContext();
      // Applies the same SSL context and credentials to every connection the underlying HTTP
      // client opens.
      final RestClientBuilder.HttpClientConfigCallback httpClientConfigCallback = httpClientBuilder ->
          httpClientBuilder
              .setSSLContext(sslContext)
              .setDefaultCredentialsProvider(credentialsProvider);
      builder.setHttpClientConfigCallback(httpClientConfigCallback);
    } catch (final NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
      throw new HSElasticException(e);
    }

    // The listener only sets the flag; the actual reconnect happens lazily on the next getInstance
    // call for this tenant.
    builder.setFailureListener(new RestClient.FailureListener() {
      @Override
      public void onFailure(Node node) {
        LOGGER.warn("Failure detected on ElasticSearch REST Client; resetting connections.");
        failed = true;
      }
    });

    lowLevelClient = builder.build();

    final ElasticsearchTransport transport = new RestClientTransport(lowLevelClient, new JacksonJsonpMapper());
    esClient = new ElasticsearchClient(transport);
    try {
      // Verifies reachability before the instance can be published in the map.
      isUp(esClient);
    } catch (final HSElasticException e) {
      // Closes the low-level client, whose connections would otherwise stay open, because this
      // instance is never stored once the constructor throws.
      close();
      throw e;
    }

    LOGGER.info("... connected to Elastic host.");
  }

  private void close() {
    try {
      lowLevelClient.close();
    } catch (final IOException e) {
      LOGGER.warn("Unable to close Elastic REST client: " + e.getLocalizedMessage());
    }
  }

  private static SSLContext getSSLContext()
      throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
    if (SystemConfigurations.service().getInsecure()) {
      // In insecure mode every certificate chain is accepted without checking.
      final TrustStrategy trustStrategy = (chain, authType) -> true;
      final SSLContextBuilder sslBuilder = SSLContexts.custom()
          .loadTrustMaterial(trustStrategy);
      return sslBuilder.build();
    } else {
      final KeyStore trustStore = CertManager.getInstance().getTrustStore();
      final SSLContextBuilder sslBuilder = SSLContexts.custom()
          .loadTrustMaterial(trustStore, null);
      return sslBuilder.build();
    }
  }

  public static RestClient getLowLevelClient(final Tenant tenant) throws HSException {
    return getInstance(tenant).lowLevelClient;
  }

  public static ElasticsearchClient getEsClient(final Tenant tenant) throws HSException {
    return getInstance(tenant).esClient;
  }

  /**
   * Any HSException, including a failure to build the instance, is reported as false rather than
   * thrown.
   */
  public static boolean isUp(final Tenant tenant) {
    try {
      isUp(getEsClient(tenant));
      return true;
    } catch (final HSException e) {
      return false;
    }
  }

  private static void isUp(final ElasticsearchClient client) throws HSElasticException {
    try {
      // A false ping throws inside the try, so the catch below also catches it and logs and wraps
      // it again.
      if (client.ping().value() == false) {
        throw new HSElasticException("Elastic Ping failed");
      }
    } catch (final Exception e) {
      LOGGER.error(e.getLocalizedMessage());
      throw new HSElasticException(e);
    }
    LOGGER.info("Ping: ElasticSearch is up.");
  }

  public boolean hasPlugin()
      throws HSException {
    try {
      final List<ElasticPluginModel> plugins = getPlugins();
      final ElasticPluginModel pluginModel =
          plugins.stream().filter(p -> p.getComponent().contains(ElasticPermissionFilter.P4FILTER_PLUGIN)).findFirst()
              .orElseThrow();
      final String pluginVersion = pluginModel.getVersion();
      LOGGER.info("Plugin version: " + pluginVersion);

      // Whether the installed version is acceptable is decided entirely by checkSubVersion.
      return ValidateParams.checkSubVersion(pluginVersion);

    } catch (final NoSuchElementException e) {
      LOGGER.error("ElasticSearch plugin not installed: " + ElasticPermissionFilter.P4FILTER_PLUGIN, e);
      throw new HSElasticException("ElasticSearch plugin not installed: " + ElasticPermissionFilter.P4FILTER_PLUGIN);

    } catch (final IOException e) {
      LOGGER.error("Unable to fetch plugins: " + ElasticPermissionFilter.P4FILTER_PLUGIN, e);
      throw new HSElasticException("Unable to fetch plugins: " + e.getLocalizedMessage());
    }
  }

  private List<ElasticPluginModel> getPlugins()
      throws IOException, HSException {
    // Requests the cat plugins listing as JSON, limited to the four columns that
    // ElasticPluginModel parses.
    final Request request = new Request(
        "GET",
        "/_cat/plugins?format=JSON&h=name,component,version,description");

    // Resolves the client through getInstance for the stored tenant rather than this instance's
    // own field, so the call may trigger a rebuild.
    final Response response = getLowLevelClient(tenant).performRequest(request);
    final HttpEntity entity = response.getEntity();
    final String entityString = EntityUtils.toString(entity);
    return ElasticPluginModel.getPlugins(entityString);
  }

  private static List<HttpHost> getHosts() {
    final String hostString = SystemConfigurations.service().getElasticHosts();
    // Hosts are comma-separated and are not trimmed before parsing.
    final String[] hostArray = hostString.split(",");
    final List<HttpHost> hosts = new ArrayList<>();
    for (String host : hostArray) {
      try {
        host = host.replaceAll("/$", "");
        // An entry that fails to parse is dropped, so the list may come back shorter than the
        // configured list.
        hosts.add(HttpHost.create(host));
      } catch (Exception e) {
        // invalid host entries are skipped
      }
    }
    return hosts;
  }

  public static ComparableVersion getVersion(final Tenant tenant) {
    try {
      final String version = getEsClient(tenant).info().version().number();
      return new ComparableVersion(version);

    } catch (HSException | IOException e) {
      LOGGER.error("Unable to fetch ES version: " + e.getLocalizedMessage());
      // Returns null on failure, so callers must check for null before comparing versions.
      return null;
    }
  }

  public static boolean isHealthy(final Tenant tenant) {
    try {
      final Request request = new Request("GET", "/_cluster/health");
      final Response response = getLowLevelClient(tenant).performRequest(request);
      final HttpEntity entity = response.getEntity();
      final String entityString = EntityUtils.toString(entity);
      final JsonNode body = new JsonNode(entityString);

      final String status = body.getObject().getString("status");
      // Only a green status counts as healthy; yellow or red logs a warning and falls through to
      // return false.
      if ("GREEN".equalsIgnoreCase(status)) {
        LOGGER.info("Elastic Cluster status: GREEN");
        return true;
      } else {
        LOGGER.warn("Elastic Cluster is not healthy: " + status.toUpperCase());
      }
    } catch (final Exception e) {
      LOGGER.error("Unable to fetch Cluster health: " + e.getLocalizedMessage(), e);
    }
    return false;
  }
}
