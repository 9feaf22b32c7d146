/*
 * Supplies the HTML for the monitor screen: a verified cached copy, the embedded asset as a
 * fallback, or a newer revision downloaded from the origin named in ota-origin.txt. local() must
 * run before check() because it loads the origin and the RSA public key that check() uses. Every
 * cached or downloaded screen passes verified(): a metadata JSON object with revision, sha256 and
 * a signature over both, followed by a SHA-256 match on the body. save() writes the header and
 * body atomically, so the next local() call can verify them again.
 */
package app.vellevo.monitortest;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ScreenStore {
    /**
     * header is the metadata JSON the screen was verified with, or null for the embedded copy.
     */
    static final class Screen {
        final int revision;
        final String header;
        final byte[] html;

        Screen(int revision, String header, byte[] html) {
            this.revision = revision;
            this.header = header;
            this.html = html;
        }
    }

    /**
     * Size caps of 3 MiB for a screen body and 4 KiB for metadata or the key; read() aborts past
     * them.
     */
    private static final int MAX_SCREEN = 3 * 1024 * 1024;
    private static final int MAX_META = 4 * 1024;
    private final AssetManager assets;
    /**
     * Cache layout: the header as a writeUTF string, then the raw HTML up to end of file.
     */
    private final AtomicFile saved;
    private String origin;
    private PublicKey publicKey;

    ScreenStore(Context context) {
        assets = context.getAssets();
        saved = new AtomicFile(new File(context.getFilesDir(), "last-screen"));
    }

    Screen local() throws Exception {
        origin = new String(read(assets.open("ota-origin.txt"), 256), StandardCharsets.UTF_8)
                .trim();
        publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(read(assets.open("screen-key.der"), MAX_META)));
        try (DataInputStream input = new DataInputStream(saved.openRead())) {
            // current is 0, so any revision of 2 or more is accepted; the rest of the stream is
            // the HTML body.
            return verified(input.readUTF(), 0, input);
        } catch (FileNotFoundException missing) {
            // With no cache, the embedded copy is used at revision 1, and any verified remote
            // revision (at least 2) supersedes it.
            return new Screen(1, null, read(assets.open("embedded.html"), MAX_SCREEN));
        } catch (Exception invalid) {
            Log.w("MonitorOTA", "Cannot verify cached screen", invalid);
            return new Screen(1, null, read(assets.open("embedded.html"), MAX_SCREEN));
        }
    }

    /**
     * Returns null when the latest revision equals current and throws when it is older or fails
     * verification.
     */
    Screen check(int current) throws Exception {
        String header = new String(get("latest.json", MAX_META), StandardCharsets.UTF_8);
        return verified(header, current, null);
    }

    private Screen verified(String header, int current, InputStream cached) throws Exception {
        JSONObject meta = new JSONObject(header);
        int revision = meta.getInt("revision");
        String shasum = meta.getString("sha256");
        // Rejects revisions below 2 or older than current, and any hash that is not 64 lowercase
        // hex digits.
        if (revision < 2 || revision < current || !shasum.matches("[0-9a-f]{64}"))
            throw new GeneralSecurityException("Unexpected screen revision or hash");
        // The signature covers the revision together with the content hash.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(("vellevo-monitor-web-v1\n" + revision + "\n" + shasum)
                .getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.decode(meta.getString("signature"), Base64.DEFAULT)))
            throw new GeneralSecurityException("Invalid screen signature");
        // The signature is checked before this early return, so null means the metadata verified
        // and the revision is unchanged.
        if (revision == current) return null;
        // Downloaded bodies are named by their hash, as "screen-" plus 64 hex digits plus ".bin".
        byte[] html = cached != null ? read(cached, MAX_SCREEN) : get("screen-" + shasum + ".bin", MAX_SCREEN);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(html);
        StringBuilder actual = new StringBuilder();
        for (byte value : digest)
            actual.append(Integer.toHexString(0x100 | (value & 0xff)).substring(1));
        if (!shasum.equals(actual.toString()))
            throw new GeneralSecurityException("Incomplete screen");
        return new Screen(revision, header, html);
    }

    void save(Screen screen) throws IOException {
        // finishWrite replaces the file only after a complete write; failWrite discards partial
        // output and keeps the previous cache.
        FileOutputStream stream = saved.startWrite();
        try {
            DataOutputStream output = new DataOutputStream(stream);
            output.writeUTF(screen.header);
            output.write(screen.html);
            output.flush();
            saved.finishWrite(stream);
        } catch (IOException error) {
            saved.failWrite(stream);
            throw error;
        }
    }

    private byte[] get(String file, int limit) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(origin + file).openConnection();
        // Redirects are not followed, so any reply other than 200, including 3xx, fails.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                throw new IOException("Screen unavailable");
            return read(connection.getInputStream(), limit);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = source.read(buffer)) != -1) {
                // Checked before each write, so the result never exceeds limit; a body even one
                // byte over fails.
                if (output.size() + count > limit) throw new IOException("Screen too large");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
}
