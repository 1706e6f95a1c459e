// Stand-in for the app's update server, which can't be had here: a small HTTPS server on the
// JDK's own HttpsServer that serves the files of one folder (update.json, the APK), port 443.
// The names it answers for are pointed at loopback by the hosts file beside it
// (-Djdk.net.hosts.file), and its certificate (keystore.p12) is trusted through truststore.p12.
// Start it from the project's root (port 443 needs root):
//   java stubs/update-server/UpdateServer.java FOLDER [ADDRESS ...]   (default 127.0.0.1 127.0.0.2)
package updateserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private static final Path KEYSTORE = Path.of("stubs/update-server/keystore.p12");
    private static final char[] PASSWORD = "changeit".toCharArray();

    private UpdateServer() {}

    /** Serves the files under {@code folder} at https://ADDRESS/; a missing file answers 404. */
    public static HttpsServer start(Path folder, String address) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);

        Path root = folder.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java stubs/update-server/UpdateServer.java FOLDER [ADDRESS ...]");
            System.exit(2);
        }
        String[] addresses = args.length > 1
            ? java.util.Arrays.copyOfRange(args, 1, args.length)
            : new String[] {"127.0.0.1", "127.0.0.2"};
        for (String address : addresses) {
            start(Path.of(args[0]), address);
            System.out.println("serving " + args[0] + " at https://" + address + "/");
        }
    }
}
