/*
 * Drives a live game session, started in a fresh temp folder, through typed commands, key presses
 * and mouse clicks, and checks the TNT fuse labels, the auto clicker, scroll bindings, the
 * performance optimizer, the Info HUD, emote poses, the diagnostics file and the keybind screen.
 * Each test opens a Game in a try block so it is closed at the end, then waits for or looks up
 * output lines by regular expression. Game.config writes settings before a start, and the
 * optimizer test starts twice in the same folder so the second session sees what the first one
 * left behind.
 */
package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10 to 15, 17 and 22: TNT, the auto clicker, scroll clicks, the optimizer, the Info HUD, emotes and keybinds. */
class PlayJobsTest {
    /** The vanilla right arm: pivot -5, 2, 0 and unturned. */
    static final String VANILLA_ARM = "rightArm[-5.0, 2.0, 0.0, 0.0, 0.0, 0.0]";

    /**
     * JUnit makes a new folder for each test, so settings and saved files from one test do not
     * reach the next.
     */
    @TempDir
    Path dir;

    @Test
    void tntShowsItsFuseCountingDownAndIsClearedWhenSwitchedOff() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            // The last number sets the fuse: 80 shows as 4.0s and 200 as 10.0s below, so it counts
            // 20 per shown second.
            game.send("tnt 3 64 3 80");
            // The label's formatting prefix changes as the fuse runs down, at 4, 2 and 1 seconds
            // left.
            game.await("^renamed tnt1 \"§a§l4\\.0s\"$");
            game.await("^renamed tnt1 \"§e§l2\\.0s\"$");
            game.await("^renamed tnt1 \"§c§l1\\.0s\"$");
            game.await("^exploded tnt1$");
            game.send("tnt 3 64 3 200");
            game.await("^renamed tnt2 \"§a§l10\\.0s\"$");
            // Right Shift opens the mod menu, as the keybind test's defaults show.
            game.key("Shift_R");
            game.click("Interface");
            // tnt1 has exploded, so only tnt2 still counts as lit.
            game.see("^text \"TNT timer: working \\(1 lit\\)\"");
            game.click("TNT countdown: ON");
            // Switching the countdown off must strip the name from a TNT that is still burning.
            game.await("^renamed tnt2 none$");
        }
    }

    @Test
    void autoClickerClicksWithItsKeyAndWhileAttackOrUseIsHeld() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            game.key("Shift_R");
            game.click("Clicker");
            // Right after switching it on, the Keybind button waits for a key, so the r pressed
            // next becomes the toggle key.
            game.click("Auto clicker: OFF");
            assertEquals("Keybind: > press a key or mouse button <", game.button("Keybind"));
            game.key("r");
            assertEquals("Keybind: R", game.button("Keybind"));
            // After +100 the banner reads 200 ms, the interval the click bounds below rely on.
            game.click("+100");
            game.click("Save & Close");
            game.send("mob 1 64 2");
            game.send("aim mob1");
            // Timing starts before the toggle so the measured span covers every click it can make.
            long start = System.currentTimeMillis();
            game.key("r");
            game.see("^text \"Auto clicker ON \\| 200 ms \\| Left\"");
            game.await("^attack mob1$");
            Game.pause(1000);
            game.key("r");
            long ms = System.currentTimeMillis() - start;
            game.look();
            long clicks = game.count("^attack mob1$");
            // At one click per 200 ms plus one, a 1150 ms span allows at most 6 clicks; the
            // one-second pause alone should give at least 4.
            assertTrue(clicks >= 4 && clicks <= ms / 200 + 1, clicks + " clicks in " + ms + " ms at 200 ms");
            assertFalse(game.look().stream().anyMatch(l -> l.contains("Auto clicker ON")));
            // A second behind the pause menu banks no clicks: closing it brings no burst.
            game.key("r");
            game.see("^text \"Auto clicker ON");
            game.key("Escape");
            Game.pause(1000);
            // Clicks made before and during the menu are set aside so only those after it closes
            // are counted.
            long paused = game.count("^attack mob1$");
            start = System.currentTimeMillis();
            game.key("Escape");
            game.key("r");
            ms = System.currentTimeMillis() - start;
            game.look();
            clicks = game.count("^attack mob1$") - paused;
            // At least one click shows it resumes, and the upper bound shows no backlog from the
            // paused second is fired at once.
            assertTrue(clicks >= 1 && clicks <= ms / 200 + 1, clicks + " clicks in " + ms + " ms after the menu closed");
            // With the toggle off, holding button 3 for 800 ms must give use clicks and holding
            // button 1 attack clicks; 800 ms at 200 ms allows 3 or more.
            game.hold(3, 800);
            game.await("^use mob1$");
            long before = game.count("^attack mob1$");
            game.hold(1, 800);
            assertTrue(game.count("^attack mob1$") - before >= 3, "holding attack clicks");
        }
    }

    @Test
    void scrollStepsClickAsSetAndOtherwiseMoveTheHotbar() throws Exception {
        // The config switches the clicker on and binds the scroll-up step to a click before the
        // game starts.
        Game.config(dir, "autoclicker.enabled=true\nscrollUpAction=1\n");
        try (Game game = Game.start(dir, "Steve")) {
            game.send("mob 1 64 2");
            game.send("aim mob1");
            // Button 4 is a scroll-up step; with the binding it attacks the aimed mob instead of
            // moving the hotbar.
            game.mouse(400, 300, 4);
            game.await("^attack mob1$");
            assertFalse(game.said("^hotbar slot"), "a swallowed step moved the hotbar");
            game.key("Shift_R");
            game.click("Clicker");
            // With the menu open the same step scrolls the screen and makes no click.
            game.mouse(400, 300, 4);
            game.await("^scrolled screen");
            // Two clicks step the setting past Left and Right click to a choice that lets the step
            // move the hotbar again.
            game.click("Scroll up: Left click");
            game.click("Scroll up: Right click");
            game.click("Save & Close");
            game.mouse(400, 300, 4);
            game.await("^hotbar slot 9$");
            // Only the first step, taken before the binding changed, attacked.
            assertEquals(1, game.count("^attack mob1$"));
        }
    }

    @Test
    void optimizerLowersOptionsRestoresThemAndRecoversAfterAQuit() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            // F8 turns the optimizer on and lowers render distance, particles and shadows.
            game.key("F8");
            game.await("^option options.renderDistance 8$");
            game.await("^option options.particles DECREASED$");
            game.await("^option options.entityShadows false$");
            game.key("Shift_R");
            game.click(">");
            game.click("Optimizer");
            game.see("^text \"6 settings lowered, restored when OFF\"");
            // Switching off puts back the values from before: distance 12 and shadows on.
            game.click("Performance optimizer: ON");
            game.await("^option options.renderDistance 12$");
            game.await("^option options.entityShadows true$");
            // Balanced moves on to the next mode, which lowers more: distance 6, fast graphics and
            // no ambient occlusion.
            game.click("Mode: Balanced");
            game.click("Performance optimizer: OFF");
            game.await("^option options.renderDistance 6$");
            game.await("^option options.graphics FAST$");
            game.await("^option options.ao false$");
        }
        // A second start in the same folder, after quitting with the optimizer on, must restore
        // the original options at load.
        try (Game game = Game.start(dir, "Steve")) {
            game.await("^option options.renderDistance 12$");
            game.await("^option options.ao true$");
            // replaceAll returns the whole text when the key is absent, so this passes only if
            // opt.saved is present with an empty value.
            assertEquals("", Files.readString(dir.resolve("run/config/zalvozo.properties")).replaceAll("(?s).*opt\\.saved=([^\\n]*).*", "$1"));
        }
    }

    @Test
    void infoHudShowsEachLineInEachCornerScaledAndBelowTheMainHud() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            game.key("Shift_R");
            game.click(">");
            game.click("Info HUD");
            // Every line starts off; each click turns one on.
            for (String line : new String[]{"Coordinates", "Facing", "Speed", "CPS", "Clock", "Memory", "Session time"}) {
                game.click(line + ": OFF");
            }
            game.click("Save & Close");
            // At spawn the player stands at 0.5 64.0 0.5, faces south and is still.
            for (String line : new String[]{"XYZ 0.5 64.0 0.5", "Facing South \\(\\+Z\\)", "Speed 0.0 b/s", "CPS 0 \\| 0",
                    "Time \\d\\d:\\d\\d", "RAM \\d+/\\d+ MB", "Session \\d\\d:\\d\\d:\\d\\d"}) {
                game.see("^text \"" + line + "\"");
            }
            // Bottom right by default; the box is 7 lines of 10 px plus 4, from the bottom margin.
            game.see("^text \"XYZ 0.5 64.0 0.5\" [5-8]\\d\\d 40\\d$");
            game.key("Shift_R");
            game.click(">");
            game.click("Info HUD");
            // Position steps from bottom right to top left, and the scale from 1.0x to 1.25x.
            game.click("Position: Bottom right");
            game.click("Info HUD scale: 1.0x");
            game.click("Save & Close");
            // Top left steps below the main HUD, which ends at y 9 + 44.
            String top = game.see("^text \"XYZ 0.5 64.0 0.5\" ");
            // y must be 56 to 99, below the main HUD's end at 53, and the line must carry its
            // x1.25 scale.
            assertTrue(top.matches(".* \\d+ (5[6-9]|[6-9]\\d) x1.25$"), top);
        }
    }

    @Test
    void emoteWheelPosesTheOwnModelUntilStoppedOrMoving() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            game.send("pose Steve");
            // Before any emote the right arm is at rest.
            assertTrue(game.await("^pose Steve").contains(VANILLA_ARM));
            game.key("b");
            // B opens the emote wheel with Wave in slot 1.
            game.await("^screen Emotes .*\"1 Wave\"");
            // Pressing 1 picks Wave and closes the wheel.
            game.key("1");
            game.await("^screen none");
            Game.pause(500);
            game.send("pose Steve");
            assertFalse(game.await("^pose Steve").contains(VANILLA_ARM), "Wave did not move the right arm");
            game.key("b");
            // Stop ends the emote; 600 ms later the arm is at rest again.
            game.click("Stop");
            Game.pause(600);
            game.send("pose Steve");
            assertTrue(game.await("^pose Steve").contains(VANILLA_ARM));
            game.key("Shift_R");
            game.click(">");
            game.click("Emotes");
            // The wheel can also be opened from the Emotes tab; Clap moves the left arm off its
            // rest pose.
            game.click("Open the emote wheel");
            game.click("3 Clap");
            Game.pause(500);
            game.send("pose Steve");
            assertFalse(game.await("^pose Steve").contains("leftArm[5.0, 2.0, 0.0, 0.0, 0.0, 0.0]"));
            // Moving the player ends the emote, so the left arm is back at rest 800 ms later.
            game.send("move 4 64 4");
            Game.pause(800);
            game.send("pose Steve");
            assertTrue(game.await("^pose Steve").contains("leftArm[5.0, 2.0, 0.0, 0.0, 0.0, 0.0]"));
        }
    }

    @Test
    void diagnosticsFileIsSavedInTheConfigFolder() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            game.key("Shift_R");
            game.click(">");
            game.click("Emotes");
            // The file goes to run/config under the test folder and must report both hooks as
            // hooked.
            game.click("Save diagnostics file");
            game.see("^text \"Saved config/zalvozo-diagnostics.txt\"");
            String text = Files.readString(dir.resolve("run/config/zalvozo-diagnostics.txt"));
            assertTrue(text.contains("hook: hooked net/minecraft/class_572.setAngles"), text);
            assertTrue(text.contains("swap hook hooked net/minecraft/class_1041"), text);
        }
    }

    @Test
    void keybindsRebindRefuseClashesUnbindCancelAndReset() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            game.key("Shift_R");
            game.click(">");
            // Keybinds sits two pages to the right.
            game.click(">");
            game.click("Keybinds");
            // Clicking a binding starts a capture that the next key fills.
            game.click("Open menu: Right Shift");
            game.key("m");
            assertEquals("Open menu: M", game.button("Open menu"));
            game.click("Emote wheel: B");
            // M is refused for the wheel while the menu holds it; the capture stays open, so N
            // then binds.
            game.key("m");
            game.see("^text \"M is already used by the menu key\"");
            game.key("n");
            assertEquals("Emote wheel: N", game.button("Emote wheel"));
            game.click("Save clip: K");
            // BackSpace, and Delete below, clear a binding to none.
            game.key("BackSpace");
            assertEquals("Save clip: none", game.button("Save clip"));
            game.click("Auto clicker key: none");
            game.key("x");
            game.click("Auto clicker key: X");
            game.key("Delete");
            assertEquals("Auto clicker key: none", game.button("Auto clicker key"));
            game.click("Open menu: M");
            // Escape during a capture cancels it and keeps M.
            game.key("Escape");
            assertEquals("Open menu: M", game.button("Open menu"));
            game.key("Escape");
            game.await("^screen none");
            // The new key opens the menu once the screen is closed.
            game.key("m");
            game.await("^screen FPS Plus");
            game.click(">");
            game.click(">");
            game.click("Keybinds");
            assertEquals("Open menu: M", game.button("Open menu"));
            // Reset restores the three defaults and leaves the auto clicker key unbound.
            game.click("Reset menu, emote and clip keys");
            assertEquals(List.of("Open menu: Right Shift", "Emote wheel: B", "Save clip: K"),
                    List.of(game.button("Open menu"), game.button("Emote wheel"), game.button("Save clip")));
            assertNotEquals(null, game.button("Auto clicker key: none"));
        }
    }
}
