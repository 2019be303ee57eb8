/*
 * Tests the settings menu, HUD, chat, book and interface-scale jobs by running the game with the
 * mod in its own process in a fresh temporary folder. Each test drives it through Game, with stdin
 * lines for world events and real key and mouse input. It then checks output lines, drawn frames,
 * saved files and restarts. Two helpers read the menu: settings parses the "Name: value" buttons
 * of the open tab, and everyTab walks every tab group and can click each setting once.
 */
package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2, 3, 4, 5, 6, 7, 8 and 9: the settings menu, the HUD, chat, books and the interface scales. */
class MenuJobsTest {
    /** The tab groups, in the order the arrow shows them. */
    private static final String[][] TABS = {{"HUD", "Chat", "Interface", "Clicker"},
            {"Optimizer", "Info HUD", "Emotes", "Replay"}, {"Keybinds", "Credits"}};

    /**
     * A new folder for each test, so each game starts from default settings unless the test writes
     * a config or options file.
     */
    @TempDir
    Path dir;

    /** Every button "Name: value" except key captures, by name. */
    private static Map<String, String> settings(Game game) {
        // Keyed by the text before ": "; buttons without that and the Keybind capture buttons are
        // left out.
        Map<String, String> out = new LinkedHashMap<>();
        for (String label : game.buttons()) {
            int colon = label.indexOf(": ");
            if (colon > 0 && !label.startsWith("Keybind")) out.put(label.substring(0, colon), label);
        }
        return out;
    }

    /**
     * Visits the tabs in TABS order. With flip set, it clicks every setting once and asserts that
     * its label changed, skipping Keybinds. It returns each tab's labels after the clicks.
     */
    private static Map<String, Map<String, String>> everyTab(Game game, boolean flip) {
        Map<String, Map<String, String>> tabs = new LinkedHashMap<>();
        for (String[] group : TABS) {
            for (String tab : group) {
                game.click(tab);
                if (flip && !tab.equals("Keybinds")) {
                    Set<String> done = new HashSet<>();
                    // The menu is read again on every pass because a click renames the button;
                    // names already clicked are kept in done.
                    for (String name; (name = settings(game).keySet().stream().filter(n -> !done.contains(n)).findFirst().orElse(null)) != null; ) {
                        String before = settings(game).get(name);
                        game.click(before);
                        assertNotEquals(before, settings(game).get(name), "clicking did not change " + before);
                        done.add(name);
                    }
                }
                tabs.put(tab, settings(game));
            }
            // After each group, ">" moves the arrow on to the next group; all three groups give
            // the ten tabs.
            game.click(">");
        }
        return tabs;
    }

    @Test
    void settingsMenuOpensTogglesEveryTabAndKeepsItsValues() throws Exception {
        Map<String, Map<String, String>> before;
        try (Game game = Game.start(dir, "Steve")) {
            // Shift_R opens the menu straight away. The two Escapes below close it and then open
            // the pause menu, which has an entry to reach it again.
            game.key("Shift_R");
            game.await("^screen FPS Plus");
            game.key("Escape");
            game.key("Escape");
            game.await("^screen Game Menu");
            game.click("FPS Plus");
            game.await("^screen FPS Plus");
            before = everyTab(game, true);
            // 4 + 4 + 2 tabs.
            assertEquals(10, before.size());
            game.click("Save & Close");
            // After the flip, the saved file holds the HUD switched off.
            assertTrue(Files.readString(dir.resolve("run/config/zalvozo.properties")).contains("hud=false"));
        }
        try (Game game = Game.start(dir, "Steve")) {
            game.key("Shift_R");
            // Only read this time, so the values must be those saved by the first start.
            Map<String, Map<String, String>> after = everyTab(game, false);
            // The optimizer itself is not kept: it is switched off and undone at the next start.
            before.get("Optimizer").remove("Performance optimizer");
            after.get("Optimizer").remove("Performance optimizer");
            assertEquals(before, after);
        }
    }

    @Test
    void mainHudShowsFpsPingHealthArmourScaledAndTheHitMark() throws Exception {
        // Scale 1.5 and a position as fractions of the window; the existing comment at 523 traces
        // the resulting coordinates.
        Game.config(dir, "scale=1.5\nx=0.1\ny=0.2\n");
        try (Game game = Game.start(dir, "Steve")) {
            // x = 0.1 * 854 = 85 is drawn at (int) (85 / 1.5) * 1.5 = 84; y = 0.2 * 480 = 96.
            game.see("^text \"\\d+ FPS\" 84 96 x1.5$");
            game.see("^text \"Ping: 0 ms\" 84 \\d+ x1.5$");
            game.see("^text \"❤ 20.0/20.0\"");
            game.see("^text \"⛨ 0\"");
            game.send("mob 1 64 2");
            game.send("aim mob1");
            // The hit mark is drawn at the window centre while a mob near the player is aimed at.
            game.see("^text \"×\" 432 235$");
            game.send("mob 9 64 9");
            game.send("aim mob2");
            // Waits until the aim at the far mob has taken effect, so the look below sees the new
            // target.
            game.await("^aim mob2");
            assertFalse(game.look().contains("text \"×\" 432 235"), "a mob out of reach is marked");
        }
    }

    @Test
    void healthLabelsShowAboveNearbyPlayersOnly() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            // Alex is 3 blocks away and Bob 40; only Alex gets a label, about 2.15 above his feet.
            game.send("player Alex 3 64 0.5");
            game.send("player Bob 40 64 0.5");
            game.see("^world-text \"❤ 20/20\" 3\\.\\d+ 66\\.15 0\\.50$");
            assertEquals(1, game.look().stream().filter(l -> l.startsWith("world-text")).count());
        }
    }

    @Test
    void chatSwitchHidesChatAndGameMessagesButNotOverlays() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            game.send("chat Alex hello");
            game.await("^chat shown: <Alex> hello");
            game.key("Shift_R");
            game.click("Chat");
            // Clicking turns chat visibility off. Player chat and game messages are then hidden,
            // while overlay messages still show.
            game.click("Chat visible: ON");
            game.click("Save & Close");
            game.send("chat Alex hello again");
            game.await("^chat hidden: <Alex> hello again");
            game.send("game Server restarts soon");
            game.await("^game hidden: Server restarts soon");
            game.send("overlay Now playing");
            game.await("^overlay shown: Now playing");
        }
    }

    @Test
    void namePingsRaiseTheBannerPerKindButNeverForOwnMessagesOrJoins() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            // The player's own message naming himself and his own join message raise no banner.
            game.send("chat Steve hi Steve");
            game.send("join Steve");
            game.await("^game shown: Steve joined the game");
            assertFalse(game.look().stream().anyMatch(l -> l.contains("You were pinged")));
            game.key("Shift_R");
            game.click("Chat");
            // Player mentions are switched off here, so Alex's mention stays quiet while the death
            // message still pings.
            game.click("Players: ON");
            game.click("Save & Close");
            game.send("chat Alex hey Steve");
            game.await("^chat shown");
            assertFalse(game.look().stream().anyMatch(l -> l.contains("You were pinged")));
            game.send("death Steve");
            game.see("^text \"! You were pinged\"");
            game.see("^text \"Steve died\"");
            // Within the 1.5 s cooldown a second mention does not replace the banner.
            game.send("game Welcome back Steve");
            game.await("^game shown");
            game.see("^text \"Steve died\"");
            // Longer than the 1.5 s cooldown, so the next mention replaces the banner.
            Game.pause(1600);
            game.send("game Steve won the round");
            game.see("^text \"Steve won the round\"");
        }
    }

    @Test
    void chatScaleMultipliesTheUsersOwnValueAboveOneAndKeepsItsBase() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            game.key("Shift_R");
            game.click("Chat");
            // Two clicks step the scale from 1.0x to 1.5x; the game option becomes the base 1.0
            // times 1.5.
            game.click("Chat scale: 1.0x");
            game.click("Chat scale: 1.25x");
            // A tick applies it before the menu saves, as it does at a player's pace.
            Game.pause(200);
            game.click("Save & Close");
            game.send("options");
            game.await("^option options.chat.scale 1.5$");
        }
        try (Game game = Game.start(dir, "Steve")) {
            // Had the base been lost, 1.5 would be taken as the user's own value: 2.25.
            Game.pause(500);
            game.send("options");
            game.await("^option options.chat.scale 1.5$");
        }
        // The player's own 0.5 in options.txt is the new base, on its start and on the start after,
        // where a stale saved pair would take 0.75 for the player's own value: 1.125.
        Files.writeString(dir.resolve("run/options.txt"), "options.chat.scale:0.5\n");
        // Two starts, because the second one is where a stale saved pair would show up.
        for (int start = 0; start < 2; start++) {
            try (Game game = Game.start(dir, "Steve")) {
                Game.pause(500);
                game.send("options");
                game.await("^option options.chat.scale 0.75$");
            }
        }
    }

    @Test
    void bookPickerInsertsCodesAndFormatsAnEmptyPage() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            // Opening a book shows the colour and format picker; choosing Red puts §c on the page
            // before the typed text.
            game.send("book");
            game.await("^screen Edit Book .*\"> Plain\".*Strikethrough\"");
            game.click("Red");
            game.await("^book page \"§c\"$");
            game.type("hi");
            game.await("^book page \"§chi\"$");
            game.key("Escape");
            // A new empty page starts with the colour picked last. After Aqua is chosen in the
            // Chat tab, it starts with §b.
            game.send("book");
            game.await("^book page \"§c\"$");
            game.key("Escape");
            game.key("Shift_R");
            game.click("Chat");
            game.click("Aqua");
            game.click("Save & Close");
            game.send("book");
            game.await("^book page \"§b\"$");
        }
    }

    @Test
    void hotbarAndHeldItemScalesApplyAndSurviveARestart() throws Exception {
        List<String> scaled = new ArrayList<>();
        try (Game game = Game.start(dir, "Steve")) {
            // Unscaled: (854 − 179) / 2 = 337.5, drawn at 337, and 479 − 20 = 459.
            assertEquals("hotbar 337 459 179 20", game.see("^hotbar "));
            game.see("^held-item .* scale 1.00$");
            game.key("Shift_R");
            game.click("Interface");
            // Two clicks step the hotbar scale from 1.0x to 1.5x; four clicks on the held item
            // scale bring it to 2.0x.
            game.click("Hotbar scale: 1.0x");
            game.click("Hotbar scale: 1.25x");
            for (int i = 0; i < 4; i++) game.click("Held item scale");
            assertEquals("Held item scale: 2.0x", game.button("Held item"));
            game.click("Save & Close");
            // 1.5 times as large about the bottom centre (426.5, 479).
            scaled.add(game.see("^hotbar 292 449 269 30$"));
            scaled.add(game.see("^held-item .* scale 2.00$"));
        }
        // The same lines after a restart show that both scales were saved.
        try (Game game = Game.start(dir, "Steve")) {
            assertEquals(scaled.get(0), game.see("^hotbar "));
            assertEquals(scaled.get(1), game.see("^held-item "));
        }
    }
}
