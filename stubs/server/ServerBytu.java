// Stand-in for the apartment's server, which can't be had here: residents log in, and each
// resident's apartment keeps its devices (FCM token to name) in memory.
// Run: java stubs/server/ServerBytu.java [port] email:heslo ...
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class ServerBytu {
    private record Odpoved(int kod, String telo) {}

    private final Map<String, String> hesla = new HashMap<>();
    private final Map<String, String> relacie = new HashMap<>();
    private final Map<String, Map<String, String>> byty = new HashMap<>();
    private final HttpServer server;

    public ServerBytu(int port, String... rezidenti) throws IOException {
        for (String r : rezidenti) {
            String[] emailHeslo = r.split(":", 2);
            hesla.put(emailHeslo[0], emailHeslo[1]);
            byty.put(emailHeslo[0], new TreeMap<>());
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/prihlasenie", v -> odpovedz(v, prihlas(formular(v))));
        server.createContext("/zariadenie", v -> odpovedz(v, zariadenie(formular(v), true)));
        server.createContext("/odhlasenie", v -> odpovedz(v, zariadenie(formular(v), false)));
        server.start();
    }

    public void zastav() {
        server.stop(0);
    }

    /** The devices of this resident's apartment, token to name. */
    public synchronized Map<String, String> zariadenia(String email) {
        return new TreeMap<>(byty.get(email));
    }

    private synchronized Odpoved prihlas(Map<String, String> f) {
        String email = f.get("email");
        if (!hesla.containsKey(email) || !hesla.get(email).equals(f.get("heslo"))) {
            return new Odpoved(401, "Nesprávny e-mail alebo heslo");
        }
        String kluc = UUID.randomUUID().toString();
        relacie.put(kluc, email);
        return new Odpoved(200, kluc);
    }

    private synchronized Odpoved zariadenie(Map<String, String> f, boolean pridaj) {
        String email = relacie.get(f.get("kluc"));
        String token = f.get("token");
        if (email == null || token == null) {
            return new Odpoved(401, "Neznámy kľúč");
        }
        Map<String, String> zoznam = byty.get(email);
        if (pridaj) {
            zoznam.put(token, f.getOrDefault("nazov", ""));
        } else {
            zoznam.remove(token);
            relacie.remove(f.get("kluc"));
        }
        System.out.println("Byt " + email + ": " + zoznam);
        return new Odpoved(200, "OK");
    }

    private static Map<String, String> formular(HttpExchange v) throws IOException {
        Map<String, String> polia = new HashMap<>();
        for (String pole : new String(v.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pole.split("=", 2);
            if (kv.length == 2) {
                polia.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return polia;
    }

    private static void odpovedz(HttpExchange v, Odpoved odpoved) throws IOException {
        byte[] telo = odpoved.telo().getBytes(StandardCharsets.UTF_8);
        v.sendResponseHeaders(odpoved.kod(), telo.length);
        try (OutputStream out = v.getResponseBody()) {
            out.write(telo);
        }
    }

    public static void main(String[] args) throws IOException {
        boolean sPortom = args.length > 0 && args[0].matches("\\d+");
        int port = sPortom ? Integer.parseInt(args[0]) : 8080;
        new ServerBytu(port, Arrays.copyOfRange(args, sPortom ? 1 : 0, args.length));
        System.out.println("Server bytu na http://localhost:" + port + "/");
    }
}
