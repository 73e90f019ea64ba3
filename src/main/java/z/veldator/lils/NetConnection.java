/*
 * Sends one POST and keeps the reply: the caller writes its body into output, runs the object on a
 * thread, then polls status and reads input. Static fields hold a usage sample apart from any
 * request: setStats records it, storeStats saves it to record "st", prepareStats loads those 20
 * bytes (zeros if there is no record) and writeStats copies them into a request body.
 */
package z.veldator.lils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// One request to the online scores server, run on its own thread.
// Request (POST to Mid.urlMain): byte op, prefixed Mid.zedId, then the bytes the caller wrote to output.
// Reply: byte status, then the rest in input. Any failure leaves status at -1.
public final class NetConnection implements Runnable {
    public ByteArrayOutputStream output;
    public ByteArrayInputStream input;
    public HttpConnection connection;
    public volatile int status = -1;
    private int op;

    // The usage sample being recorded, and the stored one that requests send (long time + 3 ints).
    private static long sampleTime;
    private static int sampleA;
    private static int sampleB;
    private static int sampleC;
    /**
     * Layout of record "st": an 8-byte long, then three 4-byte ints, 20 bytes in all.
     */
    private static final byte[] storedStats = new byte[20];

    public NetConnection(int op, ByteArrayOutputStream body) {
        this.op = op;
        output = body;
    }

    public void run() {
        try {
            byte[] who = Mid.encodeString(Mid.zedId);
            byte[] body = output.toByteArray();
            connection = (HttpConnection) Connector.open(Mid.urlMain, Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // One op byte plus the encoded id plus the body, so a 12-byte id and a 20-byte body
            // give 1 + 12 + 20 = 33.
            connection.setRequestProperty("Content-Length", String.valueOf(1 + who.length + body.length));
            OutputStream os = connection.openOutputStream();
            // Only the low 8 bits of op are sent.
            os.write(op);
            os.write(who);
            os.write(body);
            os.close();
            // Any code but 200 returns with status still -1 and input null.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return;
            }
            InputStream is = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int n;
            while ((n = is.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            is.close();
            byte[] data = reply.toByteArray();
            if (data.length > 0) {
                input = new ByteArrayInputStream(data, 1, data.length - 1);
                // Set after input, and volatile, so a thread that sees a status finds input
                // already in place; an empty reply leaves status at -1.
                status = data[0];
            }
        } catch (Exception e) {
            // status stays -1
        }
    }

    public static final void setStats(long time, int a, int b, int c) {
        sampleTime = time;
        sampleA = a;
        sampleB = b;
        sampleC = c;
    }

    public static final void storeStats() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeLong(sampleTime);
            dos.writeInt(sampleA);
            dos.writeInt(sampleB);
            dos.writeInt(sampleC);
            Mid.saveRecord("st", baos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears only the sample in memory; the stored record changes at the next storeStats.
     */
    public static final void flushStats() {
        setStats(0L, 0, 0, 0);
    }

    /**
     * A record shorter than 20 bytes makes readFully throw EOFException to the caller.
     */
    public static final void prepareStats() throws IOException {
        DataInputStream dis = Mid.openRecord("st");
        if (dis == null) {
            for (int i = 0; i < storedStats.length; i++) {
                storedStats[i] = 0;
            }
        } else {
            dis.readFully(storedStats);
            dis.close();
        }
    }

    /**
     * Sends the copy that prepareStats loaded, not the sample being recorded.
     */
    public static final void writeStats(DataOutputStream dos) throws IOException {
        dos.write(storedStats);
    }
}
