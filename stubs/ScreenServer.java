// Stand-in for the screen server: serves published, signed screens from a folder at https://localhost:8444/.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

public final class ScreenServer {
    private final HttpsServer server;
    private final File folder;

    /** Serves the files of folder that the app asks for: latest.json and screen-SHA256.bin. */
    public ScreenServer(int port, File folder) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        server = Stubs.https(port);
        server.createContext("/", this::handle);
        System.out.println("Screen server stand-in at https://localhost:" + port + "/");
    }

    public void stop() { server.stop(0); }

    /** Publishes html as revision (2 or more), signed with the private half of assets/screen-key.der. */
    public void publish(File html, int revision) throws Exception {
        if (revision < 2) throw new IllegalArgumentException("Revision 1 is the embedded screen");
        byte[] body = Files.readAllBytes(html.toPath());
        StringBuilder sha256 = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(body)) sha256.append(String.format("%02x", value));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(new File(Stubs.HOME, "screen-key.pk8").toPath()))));
        signer.update(("vellevo-monitor-web-v1\n" + revision + "\n" + sha256).getBytes(StandardCharsets.UTF_8));
        String latest = new JSONObject().put("revision", revision).put("sha256", sha256.toString())
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
        // The body goes first, so latest.json never names a file that is not there yet.
        write("screen-" + sha256 + ".bin", body);
        write("latest.json", latest.getBytes(StandardCharsets.UTF_8));
        System.out.println("Published " + html + " as revision " + revision + ", sha256 " + sha256);
    }

    private void write(String name, byte[] content) throws IOException {
        File part = new File(folder, name + ".part");
        Files.write(part.toPath(), content);
        Files.move(part.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        boolean served = "GET".equals(exchange.getRequestMethod())
                && name.matches("latest\\.json|screen-[0-9a-f]{64}\\.bin") && file.isFile();
        byte[] out = served ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(served ? 200 : 404, served ? out.length : -1);
        try (OutputStream body = exchange.getResponseBody()) { body.write(out); }
        System.out.println("screen " + name + " " + (served ? 200 : 404));
    }
}
