// Stand-in for the mod's friends relay (the form posts to /api that RelayClient sends) and for the
// public player-name lookup (GET /users/profiles/minecraft/<name>, read by PlayerSearch), in one
// process. Worked out from those callers; the state is real and kept in memory.
package stub.relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Run as: java stub.relay.RelayServer [--port 8787] [--secret PASSWORD] [--names Alex,Steve]. */
public final class RelayServer {
    /** A caller whose last poll is older than this counts as offline. Clients poll every 6 s. */
    private static final long ONLINE_MS = 20_000;
    /** An invite is handed out on every poll until this old; the client drops ids it has seen. */
    private static final long INVITE_MS = 120_000;
    /** Events kept per room. */
    private static final int MAX_EVENTS = 100;
    private static final String PROFILES = "/users/profiles/minecraft/";

    private static final class Client {
        String name, server;
        long lastPoll;
    }

    private record Invite(String id, String from, String server, long time) {}

    private record Event(long seq, String name, String id, long time) {}

    private static final class Room {
        long seq;
        final ArrayDeque<Event> events = new ArrayDeque<>();
    }

    private final HttpServer http;
    private final String secret;
    /** Lower-cased name -> the name as given at start, for the lookup service. */
    private final Map<String, String> names = new HashMap<>();
    // Keyed by lower-cased player name, or by server address for rooms.
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, List<Invite>> invites = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();

    private RelayServer(int port, String secret, Collection<String> names) throws IOException {
        this.secret = secret == null ? "" : secret;
        for (String n : names) this.names.put(n.toLowerCase(Locale.ROOT), n);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api", ex -> reply(ex, 200, "text/plain; charset=utf-8", api(form(ex))));
        http.createContext(PROFILES, this::profile);
        http.start();
    }

    /** Port 0 picks a free port; port() tells which. */
    public static RelayServer start(int port, String secret, Collection<String> names) throws IOException {
        return new RelayServer(port, secret, names);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized String api(Map<String, String> f) {
        if (!secret.isEmpty() && !secret.equals(f.getOrDefault("secret", ""))) return "error|wrong password";
        String me = f.getOrDefault("name", "").trim();
        if (me.isEmpty()) return "error|missing name";
        String key = me.toLowerCase(Locale.ROOT);
        String server = f.getOrDefault("server", "");
        long now = System.currentTimeMillis();
        StringBuilder out = new StringBuilder("ok\n");
        switch (f.getOrDefault("op", "")) {
            case "poll" -> {
                Client c = clients.computeIfAbsent(key, k -> new Client());
                c.name = me;
                c.server = server;
                c.lastPoll = now;
                for (String friend : list(f.get("friends"))) {
                    Client o = online(friend, now);
                    if (o != null) out.append("online|").append(o.name).append('|').append(o.server).append('\n');
                }
                List<Invite> mine = invites.get(key);
                if (mine != null) {
                    mine.removeIf(i -> now - i.time() > INVITE_MS);
                    for (Invite i : mine)
                        out.append("invite|").append(i.id()).append('|').append(i.from()).append('|').append(i.server()).append('\n');
                }
            }
            case "invite" -> {
                String to = f.getOrDefault("to", "").trim();
                if (to.isEmpty()) return "error|missing to";
                // A random id, so ids stay fresh across relay restarts while clients remember old ones.
                invites.computeIfAbsent(to.toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                        .add(new Invite(UUID.randomUUID().toString(), me, server, now));
            }
            case "who" -> {
                for (String n : list(f.get("names"))) {
                    Client o = online(n, now);
                    if (o != null) out.append("mod|").append(o.name).append('\n');
                }
            }
            case "emote" -> {
                String id = f.getOrDefault("id", "");
                if (id.isEmpty()) return "error|missing id";
                Room r = rooms.computeIfAbsent(server, k -> new Room());
                r.events.addLast(new Event(++r.seq, me, id, now));
                if (r.events.size() > MAX_EVENTS) r.events.removeFirst();
            }
            case "events" -> {
                long since;
                try {
                    since = Long.parseLong(f.getOrDefault("since", "-1"));
                } catch (NumberFormatException e) {
                    return "error|bad since";
                }
                Room r = rooms.get(server);
                out.append("seq|").append(r == null ? 0 : r.seq).append('\n');
                if (r != null)
                    for (Event e : since < 0 ? current(r) : r.events)
                        if (e.seq() > since)
                            out.append("emote|").append(e.seq()).append('|').append(e.name()).append('|')
                                    .append(e.id()).append('|').append(now - e.time()).append('\n');
            }
            case "bye" -> clients.remove(key);
            default -> {
                return "error|unknown op";
            }
        }
        return out.toString();
    }

    /** The player if they polled lately and have not said bye, else null. */
    private Client online(String name, long now) {
        Client c = clients.get(name.toLowerCase(Locale.ROOT));
        return c != null && now - c.lastPoll <= ONLINE_MS ? c : null;
    }

    /**
     * What a fresh poller (since = -1) gets: each sender's newest event, unless it is a stop. The
     * client keeps one emote per player and skips stale non-looping ones by age, so this restores
     * what is playing now without replaying the room's history.
     */
    private static Collection<Event> current(Room r) {
        Map<String, Event> last = new LinkedHashMap<>();
        for (Event e : r.events) {
            String k = e.name().toLowerCase(Locale.ROOT);
            // Removing first keeps the map in sequence order of each sender's newest event.
            last.remove(k);
            last.put(k, e);
        }
        last.values().removeIf(e -> e.id().equals("stop"));
        return last.values();
    }

    private void profile(HttpExchange ex) throws IOException {
        String asked = ex.getRequestURI().getPath().substring(PROFILES.length());
        String name = names.get(asked.toLowerCase(Locale.ROOT));
        if (name == null) {
            reply(ex, 404, null, "");
            return;
        }
        // A stable id per name, in the service's 32-hex form.
        String id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        reply(ex, 200, "application/json", "{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}");
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        // -1 tells the server there is no body.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /** A comma list, trimmed, empty entries dropped. */
    private static List<String> list(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) for (String p : s.split(",")) if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    public static void main(String[] args) throws IOException {
        int port = 8787;
        String secret = "";
        List<String> names = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--secret" -> secret = args[i + 1];
                case "--names" -> names = list(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        RelayServer relay = start(port, secret, names);
        System.out.println("relay listening on http://127.0.0.1:" + relay.port());
    }
}
