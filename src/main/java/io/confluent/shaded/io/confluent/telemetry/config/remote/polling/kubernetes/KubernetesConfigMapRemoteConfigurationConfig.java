/*
 * Holds the namespace, ConfigMap name and refresh interval that locate and pace ConfigMap polling,
 * stored as given and never checked.
 */
package io.confluent.shaded.io.confluent.telemetry.config.remote.polling.kubernetes;

import java.time.Duration;

public class KubernetesConfigMapRemoteConfigurationConfig {

  private final String namespace;
  private final String configMapName;
  private final Duration refreshInterval;

  public KubernetesConfigMapRemoteConfigurationConfig(
      String namespace,
      String configMapName,
      Duration refreshInterval
  ) {
    this.namespace = namespace;
    this.configMapName = configMapName;
    this.refreshInterval = refreshInterval;
  }

  public String getNamespace() {
    return namespace;
  }

  /**
   * Returns the ConfigMap name itself, despite the getter's name.
   */
  public String getConfigMapNameConfig() {
    return configMapName;
  }

  public Duration getRefreshInterval() {
    return refreshInterval;
  }
}
