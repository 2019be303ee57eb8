package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.relay.RelayServer;

/** Jobs 16 and 23 to 27: two players on one relay, with the name lookup on this machine. */
class FriendsJobsTest {
    @TempDir
    Path dir;
    private RelayServer relay;
    private String url;

    @BeforeEach
    void startRelay() throws Exception {
        relay = RelayServer.start(0, "pw", List.of("Alex", "Steve"));
        url = "127.0.0.1:" + relay.port();
    }

    @AfterEach
    void stopRelay() {
        relay.stop();
    }

    /** A player whose settings name the relay, and maybe friends. */
    private Game player(String name, String friends) throws Exception {
        Path home = dir.resolve(name);
        Game.config(home, "relay.url=" + url + "\nrelay.secret=pw\nfriends=" + friends + "\n");
        return Game.start(home, name, "-Dzalvozo.profileApi=http://" + url);
    }

    private static void openFriends(Game game, String section) {
        game.key("Escape");
        game.click("Friends");
        game.click(section);
    }

    /** Clicks the section again until its list shows the pattern: the relay is polled every 6 s. */
    private static void awaitRow(Game game, String section, String regex) {
        // Up to 60 tries, 500 ms apart, give the list about 30 s to show the row. The failure
        // message lists what the screen held at the end.
        for (int i = 0; i < 60; i++) {
            game.click(section);
            if (game.look().stream().anyMatch(l -> l.matches(regex))) return;
            Game.pause(500);
        }
        throw new AssertionError("no " + regex + " in " + section + ": " + game.look());
    }

    @Test
    void settingsAreTypedPastedAndTheRelayStatusShowsItsAnswer() throws Exception {
        try (Game steve = Game.start(dir, "Steve")) {
            // The relay address goes onto the X clipboard through xclip, so the ctrl+v below
            // pastes it into the URL field.
            Process clip = new ProcessBuilder("xclip", "-selection", "clipboard").start();
            try (OutputStream in = clip.getOutputStream()) {
                in.write(url.getBytes(StandardCharsets.UTF_8));
            }
            openFriends(steve, "Settings");
            steve.see("^text \"Relay: Relay not set\"");
            steve.click("Relay URL: not set");
            steve.type("oops");
            // Four backspaces remove the typed "oops" before the paste.
            clear(steve, 4);
            steve.key("ctrl+v");
            steve.click("Relay password: none");
            steve.type("pw");
            steve.see("^text \"Relay URL: " + url.replace(".", "\\.") + " ?\"");
            steve.key("Escape");
            // The Settings section is opened again so it shows the relay status for the new
            // values.
            steve.click("Friends");
            steve.click("Settings");
            steve.see("^text \"Relay: Connected\"");
            steve.click("Relay password");
            // Typing x into the password field makes the password wrong, and the status then
            // reports that.
            steve.type("x");
            steve.key("Escape");
            steve.click("Friends");
            steve.click("Settings");
            steve.see("^text \"Relay: Relay error: wrong password\"");
        }
    }

    @Test
    void friendsListShowsOnlineStateAndServerJoinsInvitesAndRemoves() throws Exception {
        try (Game steve = player("Steve", "Alex")) {
            openFriends(steve, "Friends");
            // Alex is listed from the settings file before his game has started.
            steve.see("^text \"● Alex\"");
            try (Game alex = player("Alex", "")) {
                alex.send("connect play.test:25565");
                // The server row appears only after a poll of the relay, hence awaitRow.
                awaitRow(steve, "Friends", "text \"play.test:25565\" \\d+ 68");
                steve.click("Join");
                steve.await("^connected play.test:25565$");
                openFriends(steve, "Friends");
                steve.click("Invite");
                steve.see("^text \"Invite sent to Alex\"");
            }
            // Clicking X after Alex's game has closed removes him. The list empties, and the saved
            // file then holds an empty friends entry.
            steve.click("X");
            steve.see("^text \"No friends yet\"");
            assertTrue(Files.readString(dir.resolve("Steve/run/config/zalvozo.properties")).contains("friends=\n"));
        }
    }

    @Test
    void addFindsNamesWithTheServicesSpellingAndOffersAddAnywayWhenItIsDown() throws Exception {
        try (Game steve = player("Steve", "")) {
            openFriends(steve, "Add");
            steve.type("alex");
            steve.key("Return");
            // The lookup returns the service's spelling, so the typed "alex" is offered as "Alex".
            steve.see("^text \"Found: Alex\"");
            steve.click("Add Alex");
            steve.see("^text \"Alex added\"");
            steve.click("Add");
            clear(steve, 4);
            steve.type("Nobody");
            steve.key("Return");
            steve.see("^text \"No player named Nobody\"");
            // A name the service doesn't know gets no Add button.
            assertNull(steve.button("Add Nobody"));
            // With the relay down the lookup fails, and only then is an "Add anyway" button
            // offered.
            relay.stop();
            steve.click("Add");
            clear(steve, 6);
            steve.type("Bob");
            steve.key("Return");
            steve.see("^text \"Lookup failed: ");
            steve.click("Add Bob anyway");
            steve.see("^text \"Bob added\"");
            steve.click("Add");
            clear(steve, 3);
            steve.type("ab");
            steve.key("Return");
            // Two letters break the 3 to 16 rule, and again no Add button appears.
            steve.see("^text \"Names have 3-16 letters, digits or _\"");
            assertNull(steve.button("Add ab"));
            steve.click("Friends");
            steve.see("^text \"● Alex\"");
            steve.see("^text \"● Bob\"");
        }
    }

    @Test
    void serverTabTagsPlayersWhoRunTheModAndAddsThem() throws Exception {
        try (Game alex = player("Alex", ""); Game steve = player("Steve", "")) {
            steve.send("connect play.test:25565");
            steve.send("player Alex 2 64 2");
            openFriends(steve, "Server");
            // The row appears once the relay has been polled, with Alex's name tagged [FPS Plus].
            awaitRow(steve, "Server", "text \"Alex \\[FPS Plus\\]\" \\d+ 68");
            // The row's Add button, right of the name.
            steve.mouse(549, 72, 1);
            // The button's label changes to "friend" once Alex is added.
            steve.see("^text \"friend\"");
            steve.see("^text \"Alex added\"");
        }
    }

    @Test
    void invitesRaiseTheBannerAndCanBeJoinedOrDismissed() throws Exception {
        try (Game steve = player("Steve", ""); Game alex = player("Alex", "Steve")) {
            alex.send("connect play.test:25565");
            openFriends(alex, "Friends");
            alex.click("Invite");
            alex.see("^text \"Invite sent to Steve\"");
            steve.see("^text \"! Alex invited you\"");
            openFriends(steve, "Invites");
            steve.see("^text \"play.test:25565\"");
            steve.click("Join");
            steve.await("^connected play.test:25565$");
            // A second invite is sent so that Dismiss can be tried on a fresh entry.
            alex.click("Invite");
            steve.see("^text \"! Alex invited you\"");
            openFriends(steve, "Invites");
            steve.click("Dismiss");
            steve.see("^text \"No invites right now\"");
        }
    }

    @Test
    void emotesReachPlayersOnTheSameServerUnlessTheyHideThem() throws Exception {
        try (Game steve = player("Steve", ""); Game alex = player("Alex", "")) {
            steve.send("connect play.test:25565");
            alex.send("connect play.test:25565");
            // Alex is told where Steve stands, so the emote can be matched to Steve's model at
            // that spot.
            alex.send("player Steve 0.5 64 0.5");
            Game.pause(2500);
            steve.key("b");
            steve.key("1");
            // On Alex's screen, Steve's model must leave the vanilla arm pose while the emote
            // plays, and return to it after Stop.
            awaitPose(alex, false);
            steve.key("b");
            steve.click("Stop");
            awaitPose(alex, true);
            alex.key("Shift_R");
            alex.click(">");
            alex.click("Emotes");
            alex.click("Show other players' emotes: ON");
            alex.click("Save & Close");
            steve.key("b");
            steve.key("1");
            // With the option off, Steve's model must still be vanilla 2 s after the emote starts.
            Game.pause(2000);
            alex.send("pose Steve");
            assertTrue(alex.await("^pose Steve").contains(PlayJobsTest.VANILLA_ARM));
        }
    }

    private static void clear(Game game, int letters) {
        // One BackSpace per letter; callers pass the length of the text left in the field.
        for (int i = 0; i < letters; i++) game.key("BackSpace");
    }

    private static void awaitPose(Game game, boolean vanilla) {
        // Polls Steve's pose up to 50 times, 200 ms apart (about 10 s), until it matches the
        // wanted state.
        for (int i = 0; i < 50; i++) {
            game.send("pose Steve");
            if (game.await("^pose Steve").contains(PlayJobsTest.VANILLA_ARM) == vanilla) return;
            Game.pause(200);
        }
        assertFalse(true, "Steve's model never became " + (vanilla ? "vanilla" : "posed"));
    }
}
