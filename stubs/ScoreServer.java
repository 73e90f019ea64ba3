// A stand-in for the game's online scores server (the real one cannot be had), to try the
// game's High scores on this machine. Start it with a desktop JDK 17:
//     java stubs/ScoreServer.java <port>
// and give the game's .jad `pg_server: 127.0.0.1:<port>`. It binds 127.0.0.1, answers
// POST /pg/miv3 (what z.veldator.lils.NetConnection sends) and keeps players and scores in
// memory only: a restart forgets them.
//
// Request body: byte op, prefixed zedId (who is asking), then by op:
//   3 check: nothing
//   2 register: the nickname's bytes (the rest of the body)
//   0 scores: byte action (1 ranking, 3 latest scores), usage stats (long + 3 ints, not kept),
//     byte 5, prefixed app name, prefixed version, int score, byte ending (-1: none reached)
// A prefixed string is one length byte, then that many UTF-8 bytes.
// Reply body: byte status, then by status:
//   0 ok. op 3: nothing (no nickname yet). op 2: nothing (nickname registered, or the zedId's
//     own nickname sent again).
//     op 0: byte n, then when n > 0: int ownRank (0 when the player is not in the table) and
//     n x (int rank, prefixed nickname, 3 bytes country code = the zedId's first three
//     characters, long score): the top rows, then the player's own row when it is below them.
//   1 op 0 from a zedId with no nickname
//   2 nickname refused: 3 to 14 letters or digits are allowed
//   3 nickname taken, then a prefixed free suggestion (the name with digits)
//   4 the zedId already has a nickname (op 3, or op 2 with another name), then the prefixed nickname
//   5 the marker byte is not 5, the app name is empty or the version is not major.minor[.micro]
//   6 malformed request, then a byte code: 1 unknown op, 2 no zedId, 3 body cut short,
//     4 unknown action
// Tables, one pair per app name: action 1 with a score > 0 keeps the player's best score
// (table 1, Ranking) and the player's latest score (table 3); both list one row per player,
// highest score first, ties in the order the scores came.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    static final int TOP_ROWS = 5;

    static final class Score {
        long value;
        long order;
    }

    // zedId -> nickname
    static final Map<String, String> players = new HashMap<>();
    // action + " " + app name -> (zedId -> score)
    static final Map<String, Map<String, Score>> tables = new HashMap<>();
    static long scoreCount = 0;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // No executor: every exchange runs on the server's one thread, so the maps need no locks.
        server.createContext("/pg/miv3", ScoreServer::handle);
        server.start();
        System.out.println("ScoreServer listening on http://127.0.0.1:" + port + "/pg/miv3");
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] reply = answer(exchange.getRequestBody().readAllBytes());
        exchange.getRequestBody().close();
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        if (reply.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(reply);
            os.close();
        }
        exchange.close();
    }

    static byte[] answer(byte[] request) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        try {
            int op = in.readByte();
            String zedId = readPrefixed(in);
            if (zedId.isEmpty()) {
                error(out, 2);
            } else if (op == 3) {
                check(out, zedId);
            } else if (op == 2) {
                register(out, zedId, new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            } else if (op == 0) {
                scores(out, zedId, in);
            } else {
                error(out, 1);
            }
        } catch (EOFException e) {
            baos.reset();
            error(out, 3);
        }
        return baos.toByteArray();
    }

    static void error(DataOutputStream out, int code) throws IOException {
        out.writeByte(6);
        out.writeByte(code);
    }

    static void check(DataOutputStream out, String zedId) throws IOException {
        String nickname = players.get(zedId);
        if (nickname == null) {
            out.writeByte(0);
        } else {
            out.writeByte(4);
            writePrefixed(out, nickname);
        }
    }

    static void register(DataOutputStream out, String zedId, String wanted) throws IOException {
        String nickname = players.get(zedId);
        if (wanted.toUpperCase().equals(nickname)) {
            // The game sends the nickname once more after a registration made from a 2 or 3 answer
            out.writeByte(0);
        } else if (nickname != null) {
            out.writeByte(4);
            writePrefixed(out, nickname);
        } else if (!wanted.matches("[A-Za-z0-9]{3,14}")) {
            out.writeByte(2);
        } else if (players.containsValue(wanted.toUpperCase())) {
            out.writeByte(3);
            writePrefixed(out, suggest(wanted.toUpperCase()));
        } else {
            players.put(zedId, wanted.toUpperCase());
            out.writeByte(0);
        }
    }

    // The name with the smallest number after it that no one has, cut to fit 14 characters.
    static String suggest(String name) {
        for (int n = 1; ; n++) {
            String digits = String.valueOf(n);
            String candidate = name.substring(0, Math.min(name.length(), 14 - digits.length())) + digits;
            if (!players.containsValue(candidate)) {
                return candidate;
            }
        }
    }

    static void scores(DataOutputStream out, String zedId, DataInputStream in) throws IOException {
        int action = in.readByte();
        in.readFully(new byte[20]);
        if (in.readByte() != 5) {
            out.writeByte(5);
            return;
        }
        String app = readPrefixed(in);
        String version = readPrefixed(in);
        int score = in.readInt();
        in.readByte();
        if (action != 1 && action != 3) {
            error(out, 4);
            return;
        }
        if (app.isEmpty() || !version.matches("[0-9]+\\.[0-9]+(\\.[0-9]+)?")) {
            out.writeByte(5);
            return;
        }
        if (!players.containsKey(zedId)) {
            out.writeByte(1);
            return;
        }
        if (action == 1 && score > 0) {
            Score best = tables.computeIfAbsent("1 " + app, k -> new HashMap<>()).computeIfAbsent(zedId, k -> new Score());
            if (score > best.value) {
                best.value = score;
                best.order = ++scoreCount;
            }
            Score latest = tables.computeIfAbsent("3 " + app, k -> new HashMap<>()).computeIfAbsent(zedId, k -> new Score());
            if (score != latest.value) {
                latest.value = score;
                latest.order = ++scoreCount;
            }
        }
        List<Map.Entry<String, Score>> rows = new ArrayList<>(tables.getOrDefault(action + " " + app, new HashMap<>()).entrySet());
        rows.sort((a, b) -> a.getValue().value != b.getValue().value
                ? Long.compare(b.getValue().value, a.getValue().value)
                : Long.compare(a.getValue().order, b.getValue().order));
        int ownRank = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getKey().equals(zedId)) {
                ownRank = i + 1;
            }
        }
        int shown = Math.min(rows.size(), TOP_ROWS);
        out.writeByte(0);
        out.writeByte(ownRank > shown ? shown + 1 : shown);
        if (shown == 0) {
            return;
        }
        out.writeInt(ownRank);
        for (int i = 0; i < shown; i++) {
            writeRow(out, i + 1, rows.get(i));
        }
        if (ownRank > shown) {
            writeRow(out, ownRank, rows.get(ownRank - 1));
        }
    }

    static void writeRow(DataOutputStream out, int rank, Map.Entry<String, Score> row) throws IOException {
        out.writeInt(rank);
        writePrefixed(out, players.get(row.getKey()));
        out.write((row.getKey() + "   ").substring(0, 3).getBytes(StandardCharsets.ISO_8859_1));
        out.writeLong(row.getValue().value);
    }

    static String readPrefixed(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void writePrefixed(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeByte(bytes.length);
        out.write(bytes);
    }
}
