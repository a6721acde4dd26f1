package standins;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Starts both stand-ins, for the message service and for the key distribution service, on the
 * ports, API keys and trust store that a configuration names (config_files/default.config unless
 * another is given). They keep running until the process is stopped.
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "config_files/default.config")) {
            config.load(in);
        }
        MessageServiceStandIn messages = new MessageServiceStandIn(Integer.parseInt(config.getProperty("backend_port")),
                Map.of(config.getProperty("public_api_key"), config.getProperty("private_api_key")));
        KeyDistributionStandIn keys = new KeyDistributionStandIn(URI.create(config.getProperty("public_key_lookup_url")).getPort(),
                config.getProperty("trust_store"), config.getProperty("trust_store_password"),
                Set.of(config.getProperty("key_dist_credentials")));
        System.out.println("Message service stand-in on port " + messages.getPort()
                + ", key distribution stand-in on port " + keys.getPort() + ".");
    }
}
