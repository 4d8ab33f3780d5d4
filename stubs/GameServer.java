// Stand-in for the game's hero server, which can't be had: it keeps heroes in memory while it runs
// and answers GameMidlet.uploadGame and downloadGame. Not the real server.
// Start: java stubs/GameServer.java PORT; the emulator's JVM reaches it through
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, whatever host the game's URL names.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GameServer {

    // a hero as uploaded: its fields in the order downloadGame reads them back
    static class Hero {
        byte[] password;
        byte[] head; // name, template, flags, energy and score, each with its length byte
        final byte[][] pairs = {{0}, {0}, {0}}; // index/value pairs of state[4], each with its length
        byte[] items = {0}; // item ids of state[5], with their count
    }

    static final Map<String, Hero> heroes = new HashMap<>();

    static byte[] field(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedByte()];
        in.readFully(b);
        return b;
    }

    // a field as read: its length byte, then its bytes
    static byte[] counted(DataInputStream in, int length) throws IOException {
        byte[] b = new byte[length + 1];
        b[0] = (byte) length;
        in.readFully(b, 1, length);
        return b;
    }

    static synchronized byte[] answer(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        int command = in.readUnsignedByte();
        String user = Arrays.toString(field(in));
        Hero hero = heroes.get(user);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (command == 0 || command == 1) {
            byte[] password = field(in);
            in.skipBytes(3); // 02 04 01
            if (hero != null && !Arrays.equals(hero.password, password)) {
                out.write(2);
            } else if (command == 0) {
                hero = new Hero();
                hero.password = password;
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                for (int i = 0; i < 5; i++) {
                    head.write(counted(in, in.readUnsignedByte()));
                }
                hero.head = head.toByteArray();
                heroes.put(user, hero);
                out.write(0);
            } else if (hero == null) {
                out.write(1);
            } else {
                out.write(0);
                out.write(hero.head);
                for (byte[] p : hero.pairs) {
                    out.write(p);
                }
                out.write(hero.items);
            }
        } else if (hero == null) {
            out.write(1);
        } else if (command >= 4 && command <= 6) {
            hero.pairs[command - 4] = counted(in, in.readUnsignedByte());
            out.write(0);
        } else if (command == 7) {
            hero.items = counted(in, in.readUnsignedByte());
            out.write(0);
        } else {
            throw new IOException("unknown command " + command);
        }
        return out.toByteArray();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body;
        int code = 200;
        try {
            String hex = query.substring(query.indexOf("x=") + 2);
            byte[] request = new byte[hex.length() / 2];
            for (int i = 0; i < request.length; i++) {
                request[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            body = answer(request);
        } catch (Exception ex) {
            code = 400;
            body = String.valueOf(ex).getBytes();
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        System.out.println("GameServer stand-in on 127.0.0.1:" + args[0]);
    }
}
