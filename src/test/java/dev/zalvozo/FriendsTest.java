/*
 * Tests the relay client against an in-process relay on a free port, and against a bare HTTP
 * server whose status and body the test sets before each request. It also tests the friends poll
 * with its status text and invite queue, and the join fallback. The relay is shared by the whole
 * class. Static settings in ClickerStore, FriendsState, the config and ChatTools are reset before
 * and after every test so no test sees another's state.
 */
package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.relay.RelayServer;

/** The relay client against the relay and a broken server, the friends poll and invites, joining. */
class FriendsTest {
    /**
     * Started once for the class in startRelay and stopped in stopRelay, so clients in different
     * tests meet the same relay.
     */
    private static RelayServer relay;
    private static String url;

    @BeforeAll
    static void startRelay() throws IOException {
        // Port 0 lets the system pick a free port. "pw" is the password every client here must
        // send.
        relay = RelayServer.start(0, "pw", List.of());
        // The address has no scheme; relayAnswers uses it with and without a trailing slash, and
        // both must reach the relay.
        url = "127.0.0.1:" + relay.port();
    }

    @AfterAll
    static void stopRelay() {
        relay.stop();
    }

    /**
     * Runs both before and after each test, so a failing test still leaves clean statics behind.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        // A chained assignment: all three settings become the empty string.
        ClickerStore.relayUrl = ClickerStore.relaySecret = ClickerStore.myName = "";
        ClickerStore.friends.clear();
        FriendsState.invites.clear();
        // Called after the settings are emptied so FriendsState works from them; pollOnce then
        // reports "Relay not set".
        FriendsState.settingsChanged();
        // Put back because pollOnceStatusesAndInvitesOnce switches ping alerts off.
        ZalvoZoClient.CONFIG.pingAlerts = true;
        ChatTools.bannerTitle = "";
    }

    @Test
    void relayAnswers() throws Exception {
        RelayClient alex = new RelayClient(url + "/", "Alex", "pw"), steve = new RelayClient(url, "Steve", "pw");
        // Alex announces the server he is on; Steve's poll below finds him by that.
        alex.poll(List.of(), "play.example.net");
        // Names are matched without case: "ALEX" finds Alex, keyed as "alex". "Nobody" never
        // polled, so it is left out.
        RelayClient.Poll poll = steve.poll(List.of("ALEX", "Nobody"), "");
        assertEquals(Map.of("alex", "play.example.net"), poll.online);
        assertTrue(poll.invites.isEmpty());

        // The invite is held by the relay and handed out on Steve's next poll.
        assertTrue(alex.invite("steve", "play.example.net"));
        RelayClient.Invite invite = steve.poll(List.of(), "").invites.get(0);
        assertEquals(List.of("Alex", "play.example.net"), List.of(invite.from, invite.server));
        assertEquals(Set.of("alex"), steve.who(List.of("Alex", "Nobody")));

        // Emotes are per room; the first one gets sequence 1.
        alex.emote("wave", "room");
        // From -1, every event in the room comes back. From 1, only later ones do, so the list at
        // the end is empty.
        RelayClient.Events events = steve.events(-1, "room");
        assertEquals(1, events.seq);
        RelayClient.Ev ev = events.list.get(0);
        assertEquals(List.of(1L, "Alex", "wave"), List.of(ev.seq, ev.name, ev.id));
        assertTrue(ev.ageMs >= 0 && ev.ageMs < 10_000);
        assertTrue(steve.events(1, "room").list.isEmpty());

        // One client has the wrong password and one has a blank relay address; both calls must
        // fail with the messages checked below.
        RelayClient wrong = new RelayClient(url, "Steve", "nope"), none = new RelayClient("  ", "Steve", "");
        assertEquals("wrong password", assertThrows(IOException.class, () -> wrong.poll(List.of(), "")).getMessage());
        assertEquals("no relay set", assertThrows(IOException.class, () -> none.who(List.of())).getMessage());
    }

    @Test
    void badAnswersBecomeErrorsAndBadLinesAreSkipped() throws Exception {
        // Slot 0 holds the status code and slot 1 the body; the handler reads them at request
        // time, so the loop can change the answer between calls.
        Object[] answer = new Object[2];
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api", ex -> {
            byte[] body = ((String) answer[1]).getBytes();
            // A length of -1 tells HttpServer that no body follows, which gives the empty-answer
            // case.
            ex.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            RelayClient c = new RelayClient("http://127.0.0.1:" + http.getAddress().getPort(), "Steve", "");
            // Each row is status, body and expected message. A 500 fails even with an "ok" body.
            // An empty 200 gives "empty answer". A first line other than "ok" becomes the message
            // itself.
            String[][] failures = {{"500", "ok\n", "HTTP 500"}, {"200", "", "empty answer"}, {"200", "busy|later\n", "busy|later"}};
            for (String[] f : failures) {
                answer[0] = Integer.valueOf(f[0]);
                answer[1] = f[1];
                assertEquals(f[2], assertThrows(IOException.class, () -> c.who(List.of())).getMessage());
            }
            answer[0] = 200;
            // Of the malformed lines, only "online|Bob|" (Bob with an empty server) and the last
            // emote are kept. The bare "online", the short invite, "seq|x" and the emote with
            // sequence "zz" are skipped.
            answer[1] = "ok\nonline|Bob|\nonline\ninvite|7|Bob\nseq|x\nemote|zz|Bob|wave|1\nemote|4|Bob|wave|20\n";
            // A null server is accepted for the announce.
            RelayClient.Poll poll = c.poll(List.of("Bob"), null);
            assertEquals(List.of(Map.of("bob", ""), List.of()), List.of(poll.online, poll.invites));
            RelayClient.Events events = c.events(0, "room");
            // No valid seq line was read, so seq stays -1 even though the kept emote carries
            // sequence 4; its age is 20.
            assertEquals(List.of(-1L, 20L), List.of(events.seq, events.list.get(0).ageMs));
            assertEquals(1, events.list.size());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void pollOnceStatusesAndInvitesOnce() throws Exception {
        // A stale entry shows that a poll with no relay set empties the online map.
        FriendsState.online = Map.of("alex", "old");
        FriendsState.pollOnce();
        assertEquals("Relay not set", FriendsState.status);
        assertEquals(Map.of(), FriendsState.online);

        // Even with ping alerts off, the invite still sets the banner title, as checked below.
        ZalvoZoClient.CONFIG.pingAlerts = false;
        new RelayClient(url, "Alex", "pw").poll(List.of(), "play.example.net");
        // Alex announces himself and invites Stevie before Stevie's client first polls.
        new RelayClient(url, "Alex", "pw").invite("Stevie", "play.example.net");
        ClickerStore.relayUrl = url;
        ClickerStore.myName = "Stevie";
        ClickerStore.relaySecret = "nope";
        ClickerStore.friends.add("Alex");
        // The new settings take effect only after this call; the same holds at 126.
        FriendsState.settingsChanged();
        FriendsState.pollOnce();
        assertEquals("Relay error: wrong password", FriendsState.status);

        ClickerStore.relaySecret = "pw";
        FriendsState.settingsChanged();
        FriendsState.pollOnce();
        assertEquals("Connected", FriendsState.status);
        assertEquals(Map.of("alex", "play.example.net"), FriendsState.online);
        assertEquals("Alex invited you", ChatTools.bannerTitle);
        // The relay hands the invite out on every poll, even after the list is cleared: it is queued once.
        FriendsState.invites.clear();
        // The relay hands out the same invite again, and it is not added a second time.
        FriendsState.pollOnce();
        assertTrue(FriendsState.invites.isEmpty());

        // A random id cannot clash with the relay's invite; the two receives below share one id,
        // so only one invite is kept.
        String id = UUID.randomUUID().toString();
        FriendsState.receive(new RelayClient.Invite(id, "Bob", "other.example.net"));
        FriendsState.receive(new RelayClient.Invite(id, "Bob", "other.example.net"));
        assertEquals(1, FriendsState.invites.size());
    }

    @Test
    void joinFallsBackToCopyingTheAddress() {
        // A null or blank address is reported as missing. A padded real address falls back to the
        // copy message when the first argument is null.
        assertEquals("That friend has no server address", JoinHelper.join(null, null));
        assertEquals("That friend has no server address", JoinHelper.join(null, "  "));
        assertEquals("Address copied. Paste it in Multiplayer > Direct Connection", JoinHelper.join(null, " play.example.net "));
    }
}
