package io.confluent.shaded.io.confluent.telemetry.config.remote.polling.kubernetes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The ConfigMap object that the Kubernetes API server returns.
 */
public class V1ConfigMap {

  private final V1ObjectMeta metadata;
  private final Map<String, String> data;

  @JsonCreator
  public V1ConfigMap(
      @JsonProperty("metadata") V1ObjectMeta metadata,
      @JsonProperty("data") Map<String, String> data
  ) {
    this.metadata = metadata;
    this.data = data;
  }

  public V1ObjectMeta getMetadata() {
    return metadata;
  }

  public Map<String, String> getData() {
    return data;
  }

  /**
   * Not a creator, so that the name and resourceVersion may be absent.
   */
  public static class V1ObjectMeta {

    private String name;
    private String resourceVersion;

    public String getName() {
      return name;
    }

    public String getResourceVersion() {
      return resourceVersion;
    }
  }
}
