package tcmserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.util.Map;

/**
 * Starts the server stand-in once before the tests (and the start command) and points the app at
 * it through BaseConfigration's Java system properties. Named as surefire's listener in pom.xml.
 */
public class ServerListener extends RunListener {
    private static TcmServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (server == null) {
            server = new TcmServer(new File("stubs/server/seed.json"));
            server.start(0);
            for (Map.Entry<String, String> setting : server.appSettings().entrySet()) {
                System.setProperty(setting.getKey(), setting.getValue());
            }
        }
    }

    @Override
    public void testRunFinished(org.junit.runner.Result result) {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
