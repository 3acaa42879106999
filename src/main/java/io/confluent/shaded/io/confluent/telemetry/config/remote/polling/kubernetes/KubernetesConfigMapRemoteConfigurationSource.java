/*
 * Polls the Kubernetes API server for a ConfigMap that holds remote telemetry configuration. It
 * authenticates with the service account token and trusts only the CA certificates in the mounted
 * service account directory. The endpoint list is fixed at construction: an optional ConfigMap
 * named after the physical cluster id comes first, then the configured default ConfigMap. Each
 * poll of requestConfig walks that list in order and stops at the first 200 response. The
 * response's resourceVersion is remembered, so an unchanged ConfigMap yields no new configuration.
 */
package io.confluent.shaded.io.confluent.telemetry.config.remote.polling.kubernetes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import io.confluent.shaded.io.confluent.telemetry.config.remote.polling.PollingRemoteConfigurationSource;
import io.confluent.shaded.io.confluent.telemetry.config.v2.remote.RemoteConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubernetesConfigMapRemoteConfigurationSource extends PollingRemoteConfigurationSource {

  private static final Logger log = LoggerFactory.getLogger(
      KubernetesConfigMapRemoteConfigurationSource.class);
  private static final String KUBERNETES_SERVICE_HOST_ENV_VAR = "KUBERNETES_SERVICE_HOST";
  private static final String KUBERNETES_SERVICE_PORT_ENV_VAR = "KUBERNETES_SERVICE_PORT";
  private static final String SERVICE_ACCOUNT_TOKEN_PATH =
      "/var/run/secrets/kubernetes.io/serviceaccount/token";
  private static final String CERTIFICATE_AUTHORITY =
      "/var/run/secrets/kubernetes.io/serviceaccount/ca.crt";
  private static final String REPORTER_VERSION = RemoteConfiguration.getSchemaVersion();
  /**
   * Unknown JSON fields are ignored, but missing or null creator properties make readValue throw
   * JsonProcessingException, which requestConfig treats like any other IOException.
   */
  private final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES, true)
      .configure(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES, true);

  /**
   * Holds the resourceVersion of the last ConfigMap whose YAML parsed. It stays null until the
   * first success.
   */
  private String latestResourceVersion;
  /**
   * Ordered by priority; requestConfig tries them front to back.
   */
  private final List<URL> endpoints;
  private final SSLSocketFactory sslSocketFactory;
  /**
   * Not final because a 401 response re-reads it from the token file.
   */
  private String serviceAccountToken;

  public KubernetesConfigMapRemoteConfigurationSource(
      KubernetesConfigMapRemoteConfigurationConfig config,
      Optional<String> physicalClusterId,
      Consumer<RemoteConfiguration> callback
  ) throws CertificateException, NoSuchAlgorithmException,
      KeyStoreException, IOException, KeyManagementException {
    super(config.getRefreshInterval(), callback);
    List<URL> endpoints = new ArrayList<>();
    // The cluster-specific ConfigMap is added first so it wins over the default. For example, id
    // "abc" makes .../configmaps/abc get queried before the default name.
    if (physicalClusterId.isPresent()) {
      endpoints.add(new URL(parseEndpointFromEnv(config, physicalClusterId.get())));
    }
    endpoints.add(new URL(parseDefaultEndpointFromEnv(config)));
    this.endpoints = endpoints;
    this.sslSocketFactory = buildSSLSocketFactory();
    // Reading the token here means construction throws IOException if the token file is absent.
    this.serviceAccountToken = getKubeServiceAccountToken();
  }

  /**
   * Takes endpoints directly and skips the environment-based URL building; the CA and token files
   * are still read.
   */
  @VisibleForTesting
  KubernetesConfigMapRemoteConfigurationSource(
      KubernetesConfigMapRemoteConfigurationConfig config,
      List<URL> endpoints,
      Consumer<RemoteConfiguration> callback
  ) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException,
      CertificateException {
    super(config.getRefreshInterval(), callback);
    this.endpoints = endpoints;
    this.sslSocketFactory = buildSSLSocketFactory();
    this.serviceAccountToken = getKubeServiceAccountToken();
  }


  @VisibleForTesting
  static SSLSocketFactory buildSSLSocketFactory() throws CertificateException, IOException,
      KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
    // Get the Kubernetes CA certificate
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    // Loading with nulls creates an empty keystore, which must be initialized before
    // setCertificateEntry is allowed.
    keyStore.load(null, null);
    try (InputStream caInput = new BufferedInputStream(
        Files.newInputStream(Paths.get(CERTIFICATE_AUTHORITY)))) {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      int certificateNumber = 0;
      // ca.crt may be a bundle. Each generateCertificate call consumes one certificate, so a
      // bundle of two is stored as aliases ca0 and ca1.
      while (caInput.available() > 0) {
        keyStore.setCertificateEntry("ca" + certificateNumber, cf.generateCertificate(caInput));
        certificateNumber++;
      }
    }

    // Create a TrustManagerFactory using the Kubernetes CA certificate
    TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(keyStore);

    // Create an SSLContext using the TrustManagerFactory
    SSLContext context = SSLContext.getInstance("TLS");
    // Null key managers mean no client certificate is presented; server trust comes only from the
    // CA keystore.
    context.init(null, tmf.getTrustManagers(), null);
    return context.getSocketFactory();
  }

  @Override
  protected Optional<RemoteConfiguration> requestConfig() {

    // A 200 response returns immediately, even when validation yields empty, for example for an
    // unchanged version. In that case later endpoints, such as the default ConfigMap, are not
    // queried.
    for (URL endpoint : this.endpoints) {
      try {
        final HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Authorization", "Bearer " + serviceAccountToken);
        ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        final int responseCode = connection.getResponseCode();
        switch (responseCode) {
          case HttpURLConnection.HTTP_OK:
            try (InputStream is = connection.getInputStream()) {
              final V1ConfigMap configMap = mapper.readValue(is, V1ConfigMap.class);
              return validateConfigResponse(configMap);
            }
          // A missing ConfigMap at this endpoint falls through to the next endpoint.
          case HttpURLConnection.HTTP_NOT_FOUND:
            break;
          case HttpURLConnection.HTTP_UNAUTHORIZED:
            // Ends this poll without trying the remaining endpoints. The freshly read token is
            // used on the next poll.
            this.serviceAccountToken = getKubeServiceAccountToken();
            log.warn("Auth denied for ConfigMap. Refreshing service account token.");
            return Optional.empty();
          default:
            // The error stream can be null, so an empty stream is substituted and the body is
            // logged as empty.
            try (InputStream is = Objects.requireNonNullElse(connection.getErrorStream(),
                InputStream.nullInputStream())) {
              log.error("Error querying for ConfigMap. Status code: {} with body: {}",
                  responseCode,
                  new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)).lines()
                      .collect(Collectors.joining("\n")));
            }
        }
        // Not found or error response: try the next endpoint
      } catch (IOException e) {
        // Reached by connection failures and also by JSON mapping failures on a 200 body, since
        // JsonProcessingException is an IOException. Either way, the next endpoint is tried.
        log.error("Error configuring connection to Kube API Server: " + e);
      }
    }
    return Optional.empty();
  }

  private Optional<RemoteConfiguration> validateConfigResponse(V1ConfigMap configMap) {
    // Skips maps with no resourceVersion or with the one last parsed. For example, if the last
    // version was "123", a response with "123" returns empty and one with "124" is parsed.
    if (configMap.getMetadata().getResourceVersion() == null
        || (this.latestResourceVersion != null && Objects.equals(
        configMap.getMetadata().getResourceVersion(), this.latestResourceVersion))) {
      return Optional.empty();
    }
    try {
      // The YAML lives under the "configs" data key, and data must be present or requireNonNull
      // throws. The compatible config for REPORTER_VERSION may be empty, yet the version is still
      // recorded below, so that map is not re-parsed.
      Optional<RemoteConfiguration> config = ConfigSet.parseConfigYaml(
          Objects.requireNonNull(configMap.getData()).get("configs")
      ).getCompatibleConfigVersion(REPORTER_VERSION);
      // If we set before we parse, then we may never parse the configmap at all
      this.latestResourceVersion = configMap.getMetadata().getResourceVersion();
      log.info("Propagating configmap: " + configMap.getMetadata().getName());
      return config;
    } catch (JsonProcessingException e) {
      // latestResourceVersion is left unchanged, so the same ConfigMap version is parsed again on
      // the next poll.
      log.error("Can't parse configmap yaml", e);
      return Optional.empty();
    }
  }

  // Builds the API server URL of the named configmap in the configured namespace
  public static String parseEndpointFromEnv(
      KubernetesConfigMapRemoteConfigurationConfig config,
      String configMapName
  ) {
    String path = "/api/v1/namespaces/" + config.getNamespace() + "/configmaps/" +
        configMapName;
    String kubeServiceHost = System.getenv(KUBERNETES_SERVICE_HOST_ENV_VAR);
    if (Objects.isNull(kubeServiceHost)) {
      // Try connecting to default kube api server endpoint via https://kubernetes.default.svc
      return "https://kubernetes.default.svc" + path;
    }
    String kubeServicePort = System.getenv(KUBERNETES_SERVICE_PORT_ENV_VAR);
    return "https://" + kubeServiceHost + ":" + kubeServicePort + path;
  }

  public static String parseDefaultEndpointFromEnv(
      KubernetesConfigMapRemoteConfigurationConfig config
  ) {
    // Uses the configured default ConfigMap name in place of a physical cluster id.
    return parseEndpointFromEnv(config, config.getConfigMapNameConfig());
  }

  @VisibleForTesting
  static String getKubeServiceAccountToken() throws IOException {
    // The whole file, decoded with the platform default charset, becomes the bearer token
    // verbatim.
    return new String(Files.readAllBytes(Paths.get(SERVICE_ACCOUNT_TOKEN_PATH)));
  }

  @VisibleForTesting
  void setLatestResourceVersion(String resourceVersion) {
    // Presets the last seen version so that tests can drive the unchanged-version path.
    this.latestResourceVersion = resourceVersion;
  }
}
