// Stand-in starter: runs the sharing service's and the screen server's stand-ins on this machine and reads the operator's commands.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stubs {
    /** The stand-ins' folder, found from the working directory (the project's). */
    static final File HOME = new File("stubs");

    /** An HTTPS server on localhost with the self-signed certificate of stubs/localhost.p12. */
    static HttpsServer https(int port) throws Exception {
        char[] password = "monitor".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(HOME, "localhost.p12"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        WatchService watch = new WatchService(8443, new File("target/watch"), 12);
        ScreenServer screens = new ScreenServer(8444, new File("target/screens"));
        System.out.println("Commands: code | list | data DEVICE {json} | refresh DEVICE | publish FILE REVISION | quit");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Without a console (end of input) the stand-ins keep serving until the process is stopped.
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "code": watch.newCode(); break;
                    case "list": watch.list(); break;
                    case "data": watch.setData(words[1], words[2]); break;
                    case "refresh": watch.askPicture(words[1]); break;
                    case "publish": screens.publish(new File(words[1]), Integer.parseInt(words[2])); break;
                    case "quit": watch.stop(); screens.stop(); return;
                    case "": break;
                    default: System.out.println("Unknown command: " + words[0]);
                }
            } catch (Exception error) {
                System.out.println("Cannot do that: " + error);
            }
        }
    }
}
