package dev.zalvozo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

// Shared, network-facing slice of the zalvozo relay. The relay reports which
// friends are online and which run the zalvozo mod, and carries server
// invites. This class owns the one poll loop that gets all of that, so every
// screen reads the same data instead of each polling separately.
//
// Everything here is best-effort and off the main thread: a broken or missing
// relay must never stall the client, and the poll loop simply idles while no
// relay is configured.
public final class FriendsState {
    /**
     * Idle gap between rounds. pollNow cuts it short.
     */
    private static final long POLL_MS = 6000L;

    // Friend -> the server the relay reports for them, refreshed on every poll.
    public static volatile Map<String, String> online = Collections.emptyMap();

    // Snapshot: which of the asked-about accounts run the zalvozo mod.
    public static volatile Set<String> modUsers = Collections.emptySet();

    // Invites received and not yet cleared.
    public static final CopyOnWriteArrayList<RelayClient.Invite> invites = new CopyOnWriteArrayList<>();

    // "Connected" or the reason we can't reach the relay.
    public static volatile String status = "Relay not set";

    // The server this client is on, refreshed on a slow beat and sent with each
    // poll. Empty when there is no player.
    public static volatile String currentServer = "";

    /**
     * Every invite id ever queued. Clearing the invites list does not clear this, so a repeat of a
     * cleared invite stays out.
     */
    private static final Set<String> seenInvites = new HashSet<>();
    private static final Object LOCK = new Object();
    private static Thread thread;
    /**
     * Read and cleared only under LOCK, so a wake request made while a round is running is not
     * lost. The loop then skips its wait.
     */
    private static volatile boolean wake;
    /**
     * Built lazily from the current settings. Null means the next use builds a fresh one.
     */
    private static volatile RelayClient client;
    private static long lastServerCheck;

    private FriendsState() {
    }

    // Name used for all relay identity. Settings wins; then the signed-in session.
    public static String myName() {
        // The result can be null. relayReady and the poll treat that as not ready.
        String saved = ClickerStore.myName;
        if (saved != null && !saved.isEmpty()) return saved;
        return ChatTools.playerName();
    }

    public static boolean relayReady() {
        return !ClickerStore.relayUrl.isEmpty() && myName() != null;
    }

    // Starts the one shared poll thread. Idempotent, and also registers a
    // shutdown hook that says goodbye to the relay on quit.
    public static synchronized void start() {
        if (thread != null) return;
        thread = new Thread(FriendsState::loop, "zalvozo-friends");
        thread.setDaemon(true);
        thread.start();
        // The hook only says goodbye if a client had been built by quit time.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            RelayClient c = client;
            if (c != null) c.bye();
        }, "zalvozo-friends-bye"));
    }

    // Call after the relay settings change: drop the cached client so the next
    // poll rebuilds against the current values, and poll now.
    public static void settingsChanged() {
        // Clearing is enough, since pollOnce and client() both rebuild when the field is null.
        client = null;
        pollNow();
    }

    // Wake the loop for an immediate round.
    public static void pollNow() {
        synchronized (LOCK) {
            wake = true;
            LOCK.notifyAll();
        }
    }

    // Called every client tick. Records the current server, throttled to once
    // every two seconds.
    public static void tick(net.minecraft.class_310 mc) {
        long now = System.currentTimeMillis();
        // At most one address lookup per 2000 ms. Between checks currentServer keeps its last
        // value.
        if (now - lastServerCheck < 2000L) return;
        lastServerCheck = now;
        currentServer = mc.field_1724 == null ? "" : ServerPlayers.currentAddress(mc);
    }

    private static void loop() {
        while (true) {
            try {
                pollOnce();
            } catch (Throwable ignored) {
                // keep going: a broken poll must not kill the loop
            }
            // A pollNow that lands during pollOnce leaves wake true, so the next round starts at
            // once. A timed or spurious wake just polls.
            synchronized (LOCK) {
                if (!wake) {
                    try {
                        LOCK.wait(POLL_MS);
                    } catch (InterruptedException e) {
                        // Interrupting the thread is the only way out of the loop.
                        return;
                    }
                }
                wake = false;
            }
        }
    }

    static void pollOnce() {
        String me = myName();
        // The URL is checked before the name, so an unset relay wins and also clears the online
        // map. A missing name keeps the last map.
        if (ClickerStore.relayUrl.isEmpty()) {
            status = "Relay not set";
            online = Collections.emptyMap();
            return;
        }
        if (me == null) {
            status = "Your name is unknown: set it in Settings";
            return;
        }
        RelayClient c = client;
        if (c == null) {
            // Uses the name known at this moment. A later name change needs settingsChanged to
            // take effect.
            c = new RelayClient(ClickerStore.relayUrl, me, ClickerStore.relaySecret);
            client = c;
        }
        try {
            RelayClient.Poll result = c.poll(ClickerStore.friends, currentServer);
            online = result.online;
            status = "Connected";
            // Invites are handled only after a successful poll. receive drops ids it has seen
            // before.
            for (RelayClient.Invite invite : result.invites) receive(invite);
        } catch (Exception e) {
            // On failure online keeps the last good map. The status carries at most 40 characters
            // of the message, or "unreachable" when there is none.
            String msg = e.getMessage() == null ? "unreachable" : e.getMessage();
            status = "Relay error: " + (msg.length() > 40 ? msg.substring(0, 40) : msg);
        }
    }

    // Dedupe by id (so an invite never repeats), queue it, and raise the
    // on-screen banner and the ping sound once.
    static void receive(RelayClient.Invite invite) {
        synchronized (seenInvites) {
            // add returns false for a known id, so a duplicate stops here before queueing or
            // banner.
            if (!seenInvites.add(invite.id)) return;
        }
        invites.add(invite);
        ChatTools.bannerTitle = invite.from + " invited you";
        ChatTools.bannerBody = "Pause menu > Friends > Invites";
        ChatTools.bannerUntil = System.currentTimeMillis() + 6000L;
        if (ZalvoZoClient.CONFIG.pingAlerts) PingSound.play();
    }

    // Asks the relay which of the given names run the mod. Best-effort and
    // empty on any failure.
    public static void refreshModUsers(java.util.Collection<String> names) {
        RelayClient c = client;
        // Reads the field rather than client(), so this never builds a client. Until a poll has
        // built one, or with no names, the result is empty without a request.
        if (c == null || names.isEmpty()) {
            modUsers = Collections.emptySet();
            return;
        }
        try {
            modUsers = c.who(names);
        } catch (Exception e) {
            modUsers = Collections.emptySet();
        }
    }

    // The shared client for one-off relay calls. Null when the relay isn't
    // configured.
    public static RelayClient client() {
        String me = myName();
        // Same readiness checks as pollOnce. It shares the cached instance, so settingsChanged
        // resets this too.
        if (ClickerStore.relayUrl.isEmpty() || me == null) return null;
        RelayClient c = client;
        if (c == null) {
            c = new RelayClient(ClickerStore.relayUrl, me, ClickerStore.relaySecret);
            client = c;
        }
        return c;
    }
}
