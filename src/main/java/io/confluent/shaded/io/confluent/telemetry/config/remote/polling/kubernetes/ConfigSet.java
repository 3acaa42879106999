/*
 * Parses the YAML held in a ConfigMap, which maps version keys such as v1 or v2 to maps of
 * settings. It then hands out the settings for one version, wrapped as a RemoteConfiguration. An
 * instance exists only through parseConfigYaml and is only read afterwards.
 */
package io.confluent.shaded.io.confluent.telemetry.config.remote.polling.kubernetes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import io.confluent.shaded.io.confluent.telemetry.config.v2.remote.RemoteConfiguration;

import java.util.Map;
import java.util.Optional;

/**
 * The remote configurations of a ConfigMap, one per schema version, as its YAML maps them.
 */
public class ConfigSet {

  private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

  private final Map<String, Map<String, Object>> configsByVersion;

  private ConfigSet(Map<String, Map<String, Object>> configsByVersion) {
    this.configsByVersion = configsByVersion;
  }

  /**
   * Throws JsonProcessingException when the YAML does not parse or is not a two-level map, such as
   * an unclosed flow mapping.
   */
  public static ConfigSet parseConfigYaml(String yaml) throws JsonProcessingException {
    return new ConfigSet(
        YAML_MAPPER.readValue(yaml, new TypeReference<Map<String, Map<String, Object>>>() {}));
  }

  /**
   * A missing key gives empty: for "v1: {metrics.include: old}" alone, asking for v2 gives empty,
   * while v1 gives metrics.include to old.
   */
  public Optional<RemoteConfiguration> getCompatibleConfigVersion(String version) {
    return Optional.ofNullable(configsByVersion.get(version)).map(RemoteConfiguration::new);
  }
}
