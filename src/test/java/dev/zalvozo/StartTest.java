/*
 * Checks in a JVM where the agent has already booted Mixin and added the mods' configs. It first
 * loads each targeted game class, so the mixins and both bytecode hooks are applied. It then
 * starts a game over a temporary folder whose settings turn armor off, and walks the screens by
 * key and clicks.
 */
package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.MixinAgent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.zalvozo.mixin.ScreenAccessor;

/** The loader applies the mod's mixins and starts both entry points, which read the settings file. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void everyMixinAppliesWithoutATransformError() throws Exception {
        // Loading each class runs it through the agent's transformer, which records any failure in
        // MixinAgent.ERRORS and lets the class load unchanged, so only the empty-list check below
        // catches a broken mixin.
        for (String target : new String[]{"class_437", "class_572", "class_310", "class_4493", "class_1041", "class_312", "class_329", "class_759"}) {
            Class.forName("net.minecraft." + target);
        }
        assertEquals(java.util.List.of(), MixinAgent.ERRORS);
        assertTrue(ScreenAccessor.class.isAssignableFrom(net.minecraft.class_437.class));
        assertTrue(EmoteTransform.hooked(), EmoteTransform.report);
        assertTrue(ReplayTransform.hooked(), ReplayTransform.report);
    }

    @Test
    void startRunsBothEntryPointsAndReadsTheSettings() throws Exception {
        Game.config(dir, "armor=false\n");
        try (Game game = Game.start(dir, "Steve")) {
            game.await("entry point dev.zalvozo.ZalvoZoClient");
            game.await("entry point dev.zalvozo.ClickerClient");
            game.see("Ping: 0 ms");
            assertFalse(game.look().stream().anyMatch(l -> l.contains("⛨")), "armor=false was not read");
            game.key("Shift_R");
            game.click(">");
            game.click("Emotes");
            // The text is matched as a regular expression, hence the escaped parentheses around
            // the call count.
            game.see("Hooked \\(\\d+ calls\\)");
            game.click("Replay");
            game.see("Capturing 854x480");
            assertFalse(game.said("transform failed|Mixin apply .* failed"));
        }
    }
}
