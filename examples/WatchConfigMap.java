// Does a caller's part: watches a ConfigMap and prints the settings of each new configuration.
// Arguments: NAMESPACE CONFIGMAP [PHYSICAL_CLUSTER_ID]; it stops when standard input ends.
import io.confluent.shaded.io.confluent.telemetry.config.remote.polling.kubernetes.KubernetesConfigMapRemoteConfigurationConfig;
import io.confluent.shaded.io.confluent.telemetry.config.remote.polling.kubernetes.KubernetesConfigMapRemoteConfigurationSource;
import java.time.Duration;
import java.util.Optional;

public class WatchConfigMap {

  public static void main(String[] args) throws Exception {
    try (KubernetesConfigMapRemoteConfigurationSource source =
        new KubernetesConfigMapRemoteConfigurationSource(
            new KubernetesConfigMapRemoteConfigurationConfig(args[0], args[1],
                Duration.ofSeconds(3)),
            Optional.ofNullable(args.length > 2 ? args[2] : null),
            config -> System.out.println(config.getSettings()))) {
      source.start();
      System.in.readAllBytes();
    }
  }
}
