package io.confluent.shaded.io.confluent.telemetry.config.remote.polling;

import io.confluent.shaded.io.confluent.telemetry.config.v2.remote.RemoteConfiguration;

import java.io.Closeable;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls {@link #requestConfig()} on one daemon thread, at once and then every refresh interval,
 * and hands each configuration it returns to the callback.
 */
public abstract class PollingRemoteConfigurationSource implements Closeable {

  private static final Logger log = LoggerFactory.getLogger(PollingRemoteConfigurationSource.class);

  private final Duration refreshInterval;
  private final Consumer<RemoteConfiguration> callback;
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
      runnable -> {
        Thread thread = new Thread(runnable, "remote-configuration-poller");
        thread.setDaemon(true);
        return thread;
      });

  protected PollingRemoteConfigurationSource(
      Duration refreshInterval,
      Consumer<RemoteConfiguration> callback
  ) {
    this.refreshInterval = refreshInterval;
    this.callback = callback;
  }

  protected abstract Optional<RemoteConfiguration> requestConfig();

  public void start() {
    executor.scheduleWithFixedDelay(this::poll, 0, refreshInterval.toMillis(),
        TimeUnit.MILLISECONDS);
  }

  private void poll() {
    // A poll that throws must not end the schedule, so every exception is logged here.
    try {
      requestConfig().ifPresent(callback);
    } catch (Exception e) {
      log.error("Error polling for remote configuration", e);
    }
  }

  @Override
  public void close() {
    executor.shutdownNow();
  }
}
