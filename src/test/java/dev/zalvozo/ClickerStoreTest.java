/*
 * Drives ClickerStore.load and save through a real zalvozo.properties file under a temporary game
 * directory. The tests check range clamping, fallback on unreadable values, friend list filtering
 * and a full round trip. The store's fields are static and shared, so each test first saves the
 * live settings aside and reloads them afterwards.
 */
package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings file: what load() accepts, clamps and drops, and what save() brings back. */
class ClickerStoreTest {
    @TempDir
    Path dir;
    private Path was;

    /**
     * Order matters here: gameDir must point at the "before" folder while save runs, and only
     * after that at the test folder.
     */
    @BeforeEach
    void snapshot() {
        // The settings as they were, saved aside and read back afterwards.
        was = TestClient.gameDir(dir.resolve("before"));
        ClickerStore.save();
        TestClient.gameDir(dir);
    }

    @AfterEach
    void restore() {
        // Loading has to happen while gameDir still points at "before"; the original directory is
        // set back last.
        TestClient.gameDir(dir.resolve("before"));
        ClickerStore.load();
        TestClient.gameDir(was);
    }

    private void load(String properties) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/zalvozo.properties"), properties);
        ClickerStore.load();
    }

    @Test
    void loadClampsEveryNumberIntoItsRange() throws Exception {
        // Each value lies outside its range and lands on the nearest bound. For example, delay 3
        // rises to 10, chat scale 0.1 rises to 0.5, key 5000 drops to 1016 and menu key -7 rises
        // to -1.
        load("autoclicker.delayMs=3\nscale=9\nchatScale=0.1\nx=-1\ny=2\nbookFormatIndex=99\nscrollUpAction=-5\n"
                + "autoclicker.key=5000\nmenuKey=-7\nautoclicker.side=4\nreplay.quality=7\nopt.mode=3\ninfo.pos=-2\n");
        ZalvoZoConfig c = ZalvoZoClient.CONFIG;
        assertEquals(List.of(10, 3f, 0.5f, 0f, 1f, 9, 0, 1016, -1, 1, 2, 1, 0),
                List.of(ClickerStore.delayMs, c.scale, c.chatScale, c.x, c.y, c.bookFormatIndex, c.scrollUpAction,
                        ClickerStore.key, ClickerStore.menuKey, ClickerStore.side, ClickerStore.replayQuality,
                        ClickerStore.optMode, ClickerStore.infoPos));
        load("autoclicker.delayMs=99999\n");
        assertEquals(ClickerStore.MAX_DELAY_MS, ClickerStore.delayMs);
    }

    @Test
    void garbageAndNaNKeepTheValueInUse() throws Exception {
        ClickerStore.delayMs = 250;
        ClickerStore.emoteKey = 70;
        ZalvoZoClient.CONFIG.scale = 1.25f;
        ZalvoZoClient.CONFIG.x = 0.3f;
        // Unparsable numbers and NaN leave each field as it was, but both chat pair values load as
        // NaN. List.equals uses Double.equals, for which NaN equals NaN, so the check holds.
        load("autoclicker.delayMs=fast\nemote.key=\nscale=NaN\nx=left\nchat.base=Infinity\nchat.applied=NaN\n");
        assertEquals(List.of(250, 70, 1.25f, 0.3f, Double.NaN, Double.NaN), List.of(ClickerStore.delayMs,
                ClickerStore.emoteKey, ZalvoZoClient.CONFIG.scale, ZalvoZoClient.CONFIG.x, ClickerStore.chatBase, ClickerStore.chatApplied));
    }

    @Test
    void friendsDropInvalidNamesAndDuplicatesIgnoringCase() throws Exception {
        // Names are trimmed and checked against the rule of 3 to 16 letters, digits or _. A later
        // name equal to an earlier one, ignoring case, is dropped and the first spelling is kept,
        // so "ALEX" and "BOB" go.
        load("friends=Alex, bob ,ALEX,bad name,way_too_long_name_1,,Bob_2,BOB,x-y\n");
        assertEquals(List.of("Alex", "bob", "Bob_2"), ClickerStore.friends);
    }

    @Test
    void saveThenLoadGivesTheSameSettings() {
        ClickerStore.delayMs = 420;
        ClickerStore.chatBase = 0.8;
        ClickerStore.optSaved = "options.renderDistance|i12|i8";
        ClickerStore.friends.clear();
        ClickerStore.friends.addAll(List.of("Alex", "Bob"));
        ZalvoZoClient.CONFIG.hotbarScale = 1.5f;
        ZalvoZoClient.CONFIG.armor = false;
        ClickerStore.save();

        ClickerStore.delayMs = 100;
        ClickerStore.chatBase = Double.NaN;
        ClickerStore.optSaved = "";
        ClickerStore.friends.clear();
        ZalvoZoClient.CONFIG.hotbarScale = 1f;
        ZalvoZoClient.CONFIG.armor = true;
        ClickerStore.load();
        assertEquals(420, ClickerStore.delayMs);
        assertEquals(0.8, ClickerStore.chatBase);
        assertEquals("options.renderDistance|i12|i8", ClickerStore.optSaved);
        assertEquals(List.of("Alex", "Bob"), ClickerStore.friends);
        assertEquals(1.5f, ZalvoZoClient.CONFIG.hotbarScale);
        assertFalse(ZalvoZoClient.CONFIG.armor);
    }
}
