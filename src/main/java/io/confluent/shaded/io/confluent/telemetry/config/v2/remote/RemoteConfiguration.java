package io.confluent.shaded.io.confluent.telemetry.config.v2.remote;

import java.util.Map;

/**
 * The remote configuration of schema version v2: the settings, name to value, given for it.
 */
public class RemoteConfiguration {

  private static final String SCHEMA_VERSION = "v2";

  private final Map<String, Object> settings;

  public RemoteConfiguration(Map<String, Object> settings) {
    this.settings = settings;
  }

  public static String getSchemaVersion() {
    return SCHEMA_VERSION;
  }

  public Map<String, Object> getSettings() {
    return settings;
  }
}
