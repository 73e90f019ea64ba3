/*
 * Runs stubs/ScoreServer.java as a child java process on a free local port before a test class,
 * and destroys it after. before() finds a port by binding port 0 and closing the socket, then
 * blocks until the server's first output line says it is listening. pgServer gives the property
 * line the tests pass to start, and register posts an op 2 request straight to the server.
 */
package z.veldator.lils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.rules.ExternalResource;

// The stand-in scores server of stubs/, started on a free port of this machine for a test class.
public class ScoreServerRule extends ExternalResource {
    public int port;
    private Process process;

    protected void before() throws Throwable {
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        process = new ProcessBuilder("java", "stubs/ScoreServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Errors are merged into this stream, so a failed start shows its message in the exception
        // below.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) {
            throw new IllegalStateException("the scores server did not start: " + line);
        }
    }

    protected void after() {
        process.destroy();
    }

    public String pgServer() {
        return "pg_server: 127.0.0.1:" + port;
    }

    // Registers a nickname for another player, as the game would from that player's phone.
    public int register(String zedId, String nickname) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(2);
        body.write(Mid.encodeString(zedId));
        body.write(nickname.getBytes("UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/pg/miv3").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        OutputStream out = c.getOutputStream();
        out.write(body.toByteArray());
        out.close();
        InputStream in = c.getInputStream();
        // The reply's first byte is the status, such as 0 for registered or 3 for taken.
        int status = in.read();
        in.close();
        return status;
    }
}
