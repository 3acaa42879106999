/*
 * Drives a KubernetesConfigMapRemoteConfigurationSource against a local HTTPS MockWebServer whose
 * certificate chains to a CA in the written ca.crt bundle. Each test queues responses in the exact
 * order its requests will arrive, because the server hands them out in order whatever the path. A
 * test then either calls requestConfig directly or starts polling and waits on the queue that the
 * callback fills. The token file is rewritten before every test, so token changes show up in the
 * Authorization header.
 */
package io.confluent.shaded.io.confluent.telemetry.config.remote.polling.kubernetes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.shaded.io.confluent.telemetry.config.v2.remote.RemoteConfiguration;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Writes the pod's token and ca.crt under /var/run/secrets, so it runs as root.
 */
class KubernetesConfigMapRemoteConfigurationSourceTest {

  /**
   * The source takes its bearer token from this file, and ca.crt beside it holds the trust bundle.
   */
  private static final Path TOKEN =
      Paths.get("/var/run/secrets/kubernetes.io/serviceaccount/token");
  private static final HeldCertificate OTHER_CA = certificateAuthority("other");
  private static final HeldCertificate CLUSTER_CA = certificateAuthority("cluster");
  /**
   * Holds a v1 and a v2 entry, and only the v2 map, V2_SETTINGS, is ever expected back.
   */
  private static final String CONFIGS =
      "v1: {metrics.include: old}\nv2: {metrics.include: \"kafka.*\"}";
  private static final Map<String, Object> V2_SETTINGS = Map.of("metrics.include", "kafka.*");

  private MockWebServer server;
  /**
   * Filled on the poller thread through the callback, and the timed blocking poll lets a test fail
   * instead of hang when nothing arrives.
   */
  private final BlockingQueue<RemoteConfiguration> received = new LinkedBlockingQueue<>();
  private KubernetesConfigMapRemoteConfigurationSource source;

  /**
   * Every test's server is signed by the second certificate of this bundle, so each one fails
   * unless the whole bundle is trusted.
   */
  @BeforeAll
  static void writeCaBundle() throws Exception {
    Files.createDirectories(TOKEN.getParent());
    Files.writeString(TOKEN.resolveSibling("ca.crt"),
        OTHER_CA.certificatePem() + CLUSTER_CA.certificatePem());
  }

  @BeforeEach
  void setUp() throws Exception {
    // Reset before each test because rereadsTheTokenAfter401 overwrites it with token-2.
    Files.writeString(TOKEN, "token-1");
    // A leaf certificate signed by CLUSTER_CA, the bundle's second entry, and its localhost name
    // must match the host in the server's URLs.
    HeldCertificate certificate = new HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost").signedBy(CLUSTER_CA).build();
    server = new MockWebServer();
    server.useHttps(new HandshakeCertificates.Builder()
        .heldCertificate(certificate, CLUSTER_CA.certificate()).build().sslSocketFactory());
    server.start();
  }

  @AfterEach
  void close() {
    // Null when a test fails before building a source, or never builds one, as
    // defaultEndpointWithoutServiceHost does.
    if (source != null) {
      source.close();
    }
    server.close();
  }

  /**
   * Each poll gets 404 from /cluster, then moves on to /default. The second poll returns
   * resourceVersion 1 again and must not be delivered, so the next item received is the jvm.*
   * settings of version 2.
   */
  @Test
  void deliversEachNewConfigMapVersionToTheCallback() throws Exception {
    source = source("/cluster", "/default");
    enqueue(404, "");
    enqueue(200, configMap("1", CONFIGS));
    enqueue(404, "");
    enqueue(200, configMap("1", CONFIGS));
    enqueue(404, "");
    enqueue(200, configMap("2", "v2: {metrics.include: \"jvm.*\"}"));
    source.start();

    assertEquals(V2_SETTINGS, received.poll(5, TimeUnit.SECONDS).getSettings());
    assertEquals(Map.of("metrics.include", "jvm.*"),
        received.poll(5, TimeUnit.SECONDS).getSettings());
  }

  @Test
  void rereadsTheTokenAfter401() throws Exception {
    source = source("/default");
    // Written after the source is built, yet the first request still carries token-1, so the token
    // is held from earlier and read again only after the 401.
    Files.writeString(TOKEN, "token-2");
    enqueue(401, "");
    enqueue(200, configMap("1", CONFIGS));

    // The 401 yields no configuration, and the next call succeeds with the reread token.
    assertEquals(Optional.empty(), source.requestConfig());
    assertEquals(V2_SETTINGS, source.requestConfig().get().getSettings());
    assertEquals("Bearer token-1", server.takeRequest().getHeaders().get("Authorization"));
    assertEquals("Bearer token-2", server.takeRequest().getHeaders().get("Authorization"));
  }

  @Test
  void errorResponsesAndBadConfigsPropagateNothing() throws Exception {
    source = source("/cluster", "/default");
    // A 500 and a body without the data creator property each move on to the next endpoint.
    enqueue(500, "boom");
    enqueue(200, "{\"metadata\": {\"resourceVersion\": \"1\"}}");
    assertEquals(Optional.empty(), source.requestConfig());
    // Two requests show that the failure on /cluster moved on to /default instead of stopping.
    assertEquals(2, server.getRequestCount());

    enqueue(404, "");
    enqueue(200, configMap("1", "v2: {unclosed"));
    assertEquals(Optional.empty(), source.requestConfig());
    // The version whose YAML failed to parse is parsed again, after a 500 without a body.
    enqueue(500, "");
    enqueue(200, configMap("1", CONFIGS));
    assertEquals(V2_SETTINGS, source.requestConfig().get().getSettings());

    enqueue(404, "");
    // Version 2 has only a v1 entry, so no compatible configuration is delivered.
    enqueue(200, configMap("2", "v1: {metrics.include: old}"));
    assertEquals(Optional.empty(), source.requestConfig());
  }

  @Test
  void configMapWithoutConfigsDoesNotStopPolling() throws Exception {
    source = source("/default");
    // A ConfigMap at resourceVersion 1 without a configs key. Version 1 is still delivered from
    // the next poll, so it is not treated as already seen.
    enqueue(200, new ObjectMapper().writeValueAsString(
        Map.of("metadata", Map.of("resourceVersion", "1"), "data", Map.of())));
    enqueue(200, configMap("1", CONFIGS));
    source.start();

    assertEquals(V2_SETTINGS, received.poll(5, TimeUnit.SECONDS).getSettings());
  }

  @Test
  void defaultEndpointWithoutServiceHost() {
    // Skipped inside a cluster, since the expected URL holds only without that variable.
    assumeTrue(System.getenv("KUBERNETES_SERVICE_HOST") == null);
    assertEquals("https://kubernetes.default.svc/api/v1/namespaces/NS/configmaps/NAME",
        KubernetesConfigMapRemoteConfigurationSource.parseDefaultEndpointFromEnv(
            new KubernetesConfigMapRemoteConfigurationConfig("NS", "NAME", Duration.ZERO)));
  }

  /**
   * Endpoints are tried in the order given, and the 50 ms interval keeps the polling tests fast.
   */
  private KubernetesConfigMapRemoteConfigurationSource source(String... paths) throws Exception {
    List<URL> endpoints = new ArrayList<>();
    for (String path : paths) {
      endpoints.add(server.url(path).url());
    }
    return new KubernetesConfigMapRemoteConfigurationSource(
        new KubernetesConfigMapRemoteConfigurationConfig("ns", "default", Duration.ofMillis(50)),
        endpoints, received::add);
  }

  private void enqueue(int code, String body) {
    server.enqueue(new MockResponse.Builder().code(code).body(body).build());
  }

  /**
   * Builds the ConfigMap JSON the API server returns, with the YAML under the data key configs.
   */
  private static String configMap(String resourceVersion, String configs) throws Exception {
    return new ObjectMapper().writeValueAsString(Map.of(
        "metadata", Map.of("name", "default", "resourceVersion", resourceVersion),
        "data", Map.of("configs", configs)));
  }

  /**
   * A CA allowed no intermediate CAs below it, so it signs only leaf certificates.
   */
  private static HeldCertificate certificateAuthority(String name) {
    return new HeldCertificate.Builder().commonName(name).certificateAuthority(0).build();
  }
}
