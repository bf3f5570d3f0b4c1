package kafka.tier.tools;

import java.io.IOException;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.common.utils.Utils;

/**
 * Helpers shared by the tier tools.
 */
public final class TierToolsUtils {
    /**
     * The REST port a broker serves on when its config names none (see kafka.server.BrokerMain).
     */
    public static final int DEFAULT_REST_SERVER_PORT_OVERRIDE = 8090;
    public static final String REST_SERVER_PORT_OVERRIDE_DOC =
        "The port of the REST server on every broker; the tool sends its requests to each broker's host on this port.";

    private TierToolsUtils() {
    }

    /**
     * An AdminClient on the given bootstrap servers, with the properties of the admin config file when one is given.
     */
    public static AdminClient getAdminClient(String adminConfigPath, String bootstrapServers) throws IOException {
        Properties props = adminConfigPath == null ? new Properties() : Utils.loadProps(adminConfigPath);
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        return AdminClient.create(props);
    }
}
