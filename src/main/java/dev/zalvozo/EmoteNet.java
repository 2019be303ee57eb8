package dev.zalvozo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Network half of the emote feature. Other players' emotes arrive by polling the relay's event
 * feed for the current server's room, and our own emotes are sent to the same room, so only
 * players on the same server see each other's emotes.
 */
public final class EmoteNet {

    /**
     * Poll cadence while polls succeed.
     */
    private static final long POLL_MS = 400;
    /** Poll cadence after a failed or skipped poll. */
    private static final long IDLE_MS = 1500;
    /** Outgoing triggers sent strictly in click order, off the calling thread. */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "zalvozo-emote-send");
        t.setDaemon(true);
        return t;
    });

    private static Thread thread;
    /**
     * Last relay sequence seen. -1 asks from the start; it is reset whenever the room changes or
     * polling pauses.
     */
    private static long since = -1;
    private static String roomSeen = "";

    /** Last sharing or polling outcome. */
    public static volatile String status = "Not shared yet";

    private EmoteNet() {}

    public static synchronized void start() {
        // Only one poller per process. synchronized so that two concurrent calls cannot both start
        // a thread.
        if (thread != null) return;
        thread = new Thread(EmoteNet::loop, "zalvozo-emote-poll");
        thread.setDaemon(true);
        thread.start();
    }

    /** Broadcast our own emote to the current server's room, off the render thread. */
    public static void send(String id) {
        if (!ClickerStore.emoteShare) return;
        // Room and client are captured now, so a queued send still goes to the room where the
        // click happened.
        final String room = FriendsState.currentServer;
        final RelayClient c = FriendsState.client();
        if (c == null || room == null || room.isEmpty()) return;
        SENDER.execute(() -> {
            try {
                c.emote(id, room);
                status = "Shared with players on this server";
            } catch (Exception e) {
                status = "Could not share: " + (e.getMessage() == null ? "error" : e.getMessage());
            }
        });
    }

    private static void loop() {
        while (true) {
            // Poll quickly after a successful poll, back off otherwise.
            long sleep = IDLE_MS;
            // Anything a poll throws counts as a failed poll, so the loop never dies; only
            // interruption ends it.
            try { sleep = pollOnce() ? POLL_MS : IDLE_MS; } catch (Throwable ignored) {}
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One poll against the relay. @return whether the poll succeeded (false means a slow
     * re-probe is enough). */
    static boolean pollOnce() {
        String room = FriendsState.currentServer;
        RelayClient c = FriendsState.client();
        if (room == null || c == null || room.isEmpty() || !ClickerStore.emoteShow) {
            since = -1; roomSeen = ""; return false;
        }
        // Switching rooms restarts the cursor so the old room's sequence is never sent to the new
        // one.
        if (!room.equals(roomSeen)) { roomSeen = room; since = -1; }
        try {
            RelayClient.Events r = c.events(since, room);
            // The event age is passed on so playRemote can backdate the start.
            for (RelayClient.Ev e : r.list) EmotePlayer.playRemote(e.name, e.id, e.ageMs);
            // Only advance when the relay reported a sequence number.
            if (r.seq >= 0) since = r.seq;
            return true;
        } catch (Exception e) {
            status = "Relay: " + (e.getMessage() == null ? "error" : e.getMessage());
            return false;
        }
    }

    /** Test support. */
    static void resetForTests() {
        since = -1;
        roomSeen = "";
    }
}
