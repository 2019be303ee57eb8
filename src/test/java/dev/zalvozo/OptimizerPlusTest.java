/*
 * Tests OptimizerPlus on the shared test client: the targets it lowers options to in modes 0 and
 * 1, and that it never raises a value. It also checks that turning it off restores only the
 * options the user left alone, that recovery after a restart restores saved values once and only
 * with the optimizer off, and how cycling the mode behaves. Before and after each test, the
 * options are set to USER, the optimizer flag, mode and saved entries are cleared and
 * OptimizerPlus is reset. The game folder is pointed at a temporary one and set back afterwards.
 */
package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_315.Clouds;
import net.minecraft.class_315.Graphics;
import net.minecraft.class_315.Particles;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The optimizer (F8): what it lowers, what it gives back, and the recovery after a crash. */
class OptimizerPlusTest {
    /** The user's own values, in the order of the optimizer's list. */
    private static final Object[] USER = {12, 12, Particles.ALL, Clouds.FANCY, Graphics.FANCY, 1.0, 2, true, true};
    /**
     * Matches USER and every expect call by index, each name prefixed with "options.".
     */
    private static final String[] KEYS = {"renderDistance", "simulationDistance", "particles", "renderClouds",
            "graphics", "entityDistanceScaling", "biomeBlendRadius", "entityShadows", "ao"};

    @TempDir
    Path dir;
    /**
     * The game folder in use before the test; gameDir returns it, and tearDown sets it back.
     */
    private Path was;
    private class_310 client;

    @BeforeEach
    void setUp() {
        was = TestClient.gameDir(dir);
        client = TestClient.get();
        clean();
    }

    private static void clean() {
        set(USER);
        ZalvoZoClient.CONFIG.optimizer = false;
        ClickerStore.optMode = 0;
        ClickerStore.optSaved = "";
        OptimizerPlus.resetForTests();
    }

    @AfterEach
    void tearDown() {
        clean();
        TestClient.gameDir(was);
    }

    private static void set(Object... values) {
        // values[i] goes to the option for KEYS[i], so nine values are needed.
        for (int i = 0; i < KEYS.length; i++) TestClient.option("options." + KEYS[i]).method_41748(values[i]);
    }

    private static void expect(Object... values) {
        // Compares maps keyed by option name, so a failure shows which options differ.
        Map<String, Object> want = new LinkedHashMap<>(), got = new LinkedHashMap<>();
        for (int i = 0; i < KEYS.length; i++) {
            want.put(KEYS[i], values[i]);
            got.put(KEYS[i], TestClient.option("options." + KEYS[i]).method_41753());
        }
        assertEquals(want, got);
    }

    @Test
    void balancedAndAggressiveTargets() {
        // Mode 0 is the default, as reset in clean.
        OptimizerPlus.set(client, true);
        assertTrue(ZalvoZoClient.CONFIG.optimizer);
        // Graphics is at the goal already, biome blend under it, ao untouched in Balanced.
        expect(8, 6, Particles.DECREASED, Clouds.FAST, Graphics.FANCY, 0.75, 2, false, true);
        // Six options moved: render and simulation distance, particles, clouds, entity distance
        // scaling and entity shadows.
        assertEquals(6, OptimizerPlus.tuned);
        // A saved entry holds the option key, the user's value 12 and the lowered value 8.
        assertTrue(ClickerStore.optSaved.contains("options.renderDistance|i12|i8"), ClickerStore.optSaved);

        OptimizerPlus.set(client, false);
        // Mode 1 is applied on the next switch-on and lowers graphics, biome blend and ao as well.
        ClickerStore.optMode = 1;
        OptimizerPlus.set(client, true);
        expect(6, 5, Particles.MINIMAL, Clouds.OFF, Graphics.FAST, 0.5, 1, false, false);
    }

    @Test
    void neverRaisesAValueInEitherEnumOrder() {
        set(4, 5, Particles.MINIMAL, Clouds.OFF, Graphics.FAST, 0.5, 0, false, false);
        OptimizerPlus.set(client, true);
        expect(4, 5, Particles.MINIMAL, Clouds.OFF, Graphics.FAST, 0.5, 0, false, false);
        assertEquals("", ClickerStore.optSaved);
    }

    @Test
    void restoreGivesBackOnlyWhatTheUserDidNotChange() {
        OptimizerPlus.set(client, true);
        // The user changes render distance while the optimizer is on. Switching off keeps that 10
        // and restores the rest.
        TestClient.option("options.renderDistance").method_41748(10);
        OptimizerPlus.set(client, false);
        expect(10, 12, Particles.ALL, Clouds.FANCY, Graphics.FANCY, 1.0, 2, true, true);
        assertEquals("", ClickerStore.optSaved);
        assertFalse(ZalvoZoClient.CONFIG.optimizer);
    }

    @Test
    void recoverAtTheNextStartRestoresOnceAndOnlyWithTheOptimizerOff() {
        OptimizerPlus.set(client, true);
        // Forgets the in-memory state while the options stay lowered; with the flag still on,
        // recover leaves them as they are.
        OptimizerPlus.resetForTests();
        OptimizerPlus.recover(client);
        assertEquals(8, TestClient.option("options.renderDistance").method_41753(), "in use while on");

        // The next start: the flag is not saved, the entries are.
        ZalvoZoClient.CONFIG.optimizer = false;
        ClickerStore.optSaved = "";
        // Reads the saved entries back from the store, as a new start would.
        ClickerStore.load();
        OptimizerPlus.resetForTests();
        OptimizerPlus.recover(client);
        expect(USER);
        assertEquals("", ClickerStore.optSaved);

        OptimizerPlus.set(client, true);
        ZalvoZoClient.CONFIG.optimizer = false;
        // After a real switch-on and the flag cleared, recover does nothing more, because it
        // already ran once since the last reset.
        OptimizerPlus.recover(client);
        assertEquals(8, TestClient.option("options.renderDistance").method_41753(), "recover ran twice");
    }

    @Test
    void cycleModeWhileOnReappliesFromTheUserValues() {
        OptimizerPlus.set(client, true);
        // While on, the mode steps from 0 to 1 and is applied again from the user's values, not
        // from the lowered ones.
        OptimizerPlus.cycleMode(client);
        assertEquals(1, ClickerStore.optMode);
        assertTrue(ZalvoZoClient.CONFIG.optimizer);
        expect(6, 5, Particles.MINIMAL, Clouds.OFF, Graphics.FAST, 0.5, 1, false, false);
        OptimizerPlus.set(client, false);
        expect(USER);

        // While off, cycling only steps the mode back to 0; the options and the flag stay as they
        // are.
        OptimizerPlus.cycleMode(client);
        assertEquals(0, ClickerStore.optMode);
        assertFalse(ZalvoZoClient.CONFIG.optimizer);
        expect(USER);
    }
}
