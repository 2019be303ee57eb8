/*
 * A tabbed settings screen that edits values held in ZalvoZoConfig and in static fields of
 * ClickerStore. Each press handler changes a value and then calls rebuild, which lays out the
 * whole screen again for the current tab. rebuild also records caption texts with their rows and
 * the y of the delay readout, and the render method draws these over the panel. Keybind capture is
 * polled each frame from render: a row sets the listening target, and the next fresh key or mouse
 * press is bound, refused on a clash, cleared or cancelled. Closing the screen saves ClickerStore.
 */
package dev.zalvozo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Tabs are shown in groups of at most four. The selected tab may belong to a group that is not on
 * screen, and its rows are still laid out.
 */
public class ZalvoZoScreen extends class_437 {

    // Colors
    private static final int C_DIM     = 0xB0000000;
    private static final int C_PANEL   = 0xF20E1018;
    private static final int C_HEADER  = 0xFF171B2B;
    private static final int C_BORDER  = 0xFF2C3452;
    private static final int C_ACCENT  = 0xFF4CC9F0;
    private static final int C_WHITE   = 0xFFFFFFFF;
    private static final int C_MUTED   = 0xFFA9B1CC;
    private static final int C_BOX     = 0xFF07080D;

    // Tab indices, ordered left to right. Tabs are grouped into LAYERS so the
    // rows stay readable. Flip between layers with the little arrow button.
    private static final String[] TABS =
            {"HUD", "Chat", "Interface", "Clicker", "Optimizer", "Info HUD", "Emotes", "Replay", "Keybinds", "Credits"};

    // Tab groups, as index ranges into TABS.
    private static final int[] LAYER_FIRST = {0, 4, 8};
    /**
     * Ranges are half-open: layer 0 shows tabs 0 to 3, layer 1 shows 4 to 7, and layer 2 shows 8
     * and 9. END must stay greater than FIRST, because the tab width divides by their difference.
     */
    private static final int[] LAYER_END   = {4, 8, 10};
    /**
     * Tabs 0 to 2 (HUD, Chat, Interface) are matched by literal index in rebuild, so these
     * constants and the order of TABS must change together.
     */
    private static final int T_CLICKER = 3, T_OPTIMIZER = 4, T_INFO = 5,
                              T_EMOTES = 6, T_REPLAY = 7, T_KEYBINDS = 8, T_CREDITS = 9;

    private static final int PANEL_W = 340;
    private static final int ROW_W = 300;
    private static final int ARROW_W = 22;   // width of the layer-switch button
    private static final int TAB_GAP = 2;
    /**
     * Values for listening. Each of the last four picks which stored key bind and clearTarget
     * write.
     */
    private static final int L_NONE = 0, L_CLICKER = 1, L_MENU = 2, L_EMOTE = 3, L_CLIP = 4; // keybind targets
    private static final int TAB_Y = 34;
    /**
     * Row 0 starts here, below the tab strip at TAB_Y and the underline and page number drawn
     * beneath it.
     */
    private static final int FIRST_ROW_Y = 60;

    private final class_310 client;
    /**
     * Index into TABS. It keeps its value when the layer flips.
     */
    private int tab = 0;
    private int layer = 0;      // which tab group is shown, see LAYER_FIRST/LAYER_END
    private int step = 24;      // row spacing, shrinks on small windows
    /**
     * Drawn in red above the Save & Close button while non-empty. It is cleared whenever a bind
     * succeeds, a row is cleared or capture starts.
     */
    private String notice = "";
    /**
     * One of the L_ values. L_NONE means no row is capturing a key.
     */
    private int listening = L_NONE;

    // previous frame's pressed state, so we detect a press, not a hold
    private final boolean[] prevKeys = new boolean[349];
    /**
     * prevKeys has 349 entries, enough to index GLFW key codes up to GLFW_KEY_LAST (348). Both
     * arrays are touched only by startListening, bind and pollListening.
     */
    private final boolean[] prevMouse = new boolean[8];

    /**
     * Parallel lists: entry i of infoText is drawn at the height of row infoRow.get(i). info adds
     * to both lists and rebuild clears both, so they always have the same length.
     */
    private final List<String> infoText = new ArrayList<>();
    private final List<Integer> infoRow = new ArrayList<>();
    private int delayBoxY = -1;     // y of the delay readout inside the spinner row

    public ZalvoZoScreen(class_310 client) {
        super(class_2561.method_43470("FPS Plus"));
        this.client = client;
    }

    /**
     * Lays out the screen through rebuild, the same call every press handler makes afterwards.
     */
    @Override
    protected void method_25426() { rebuild(); }

    // pixel y of row `row`; every row starts here
    private int rowY(int row) { return FIRST_ROW_Y + row * step; }

    /**
     * Rows are placed 150 px left of this centre, so a 300 px row sits centred.
     */
    private int cx() { return this.field_22789 / 2; }

    /**
     * Rebuilding resets the captions and sets delayBoxY to -1. Only the clicker tab, with the
     * clicker enabled, sets delayBoxY again, so without the reset the readout would stay drawn on
     * other tabs.
     */
    private void rebuild() {
        method_37067();
        infoText.clear();
        infoRow.clear();
        delayBoxY = -1;
        // On short windows tighten the row spacing so the rows fit better.
        step = this.field_22790 < 280 ? 22 : 24;
        int x = cx();

        // -- layer flip button: shows the NEXT group, so it wraps back round --
        int first = LAYER_FIRST[layer];
        int end = LAYER_END[layer];
        int count = end - first;
        int tabsW = ROW_W - ARROW_W - TAB_GAP;
        int tabLeft = x - ROW_W / 2 + ARROW_W + TAB_GAP;
        // Layer 0 has 4 tabs: tabsW = 300 - 22 - 2 = 276, and tabW = (276 - 2 * 3) / 4 = 67. Layer
        // 2 has 2 tabs, giving (276 - 2) / 2 = 137. render repeats this formula for the underline,
        // so the two must change together.
        int tabW = (tabsW - TAB_GAP * (count - 1)) / count;

        // On the last layer the next press wraps to layer 0, so the arrow points back.
        String arrow = layer == LAYER_FIRST.length - 1 ? "§b§l<" : "§b§l>";
        // Flipping layers keeps the selected tab and cancels any key capture before laying out
        // again.
        addButton(arrow, b -> { layer = (layer + 1) % LAYER_FIRST.length; stopListening(); rebuild(); },
                x - ROW_W / 2, TAB_Y, ARROW_W, 20);

        for (int i = first; i < end; i++) {
            // Copied into a local so each lambda selects its own tab rather than sharing the loop
            // variable.
            int t = i;
            String label = (i == tab ? "§b§l" : "§f") + TABS[i];
            addButton(label, b -> { tab = t; stopListening(); rebuild(); },
                    tabLeft + (i - first) * (tabW + TAB_GAP), TAB_Y, tabW, 20);
        }

        ZalvoZoConfig c = ZalvoZoClient.CONFIG;
        // r counts rows. A helper given r++ claims the row and moves on, while one given plain r
        // leaves the row for the next button that shares it.
        int r = 0;

        if (tab == 0) {
            toggle("FPS / ping HUD", c.hud, () -> c.hud = !c.hud, r++);
            toggle("Health indicator", c.health, () -> c.health = !c.health, r++);
            toggle("Armor indicator", c.armor, () -> c.armor = !c.armor, r++);
            toggle("Range hit indicator", c.hitIndicator, () -> c.hitIndicator = !c.hitIndicator, r++);
            action("HUD scale: §b" + c.scale + "x", () -> c.scale = nextScale(c.scale), r++);
        } else if (tab == 1) {
            toggle("Chat visible", c.chat, () -> c.chat = !c.chat, r++);
            toggle("Name ping sound + notification", c.pingAlerts, () -> c.pingAlerts = !c.pingAlerts, r++);
            // Three flags share one row: slots 0 and 1 pass r, and slot 2 passes r++ to move on.
            third("Players", ClickerStore.pingPlayer, () -> ClickerStore.pingPlayer = !ClickerStore.pingPlayer, r, 0);
            third("Deaths", ClickerStore.pingDeath, () -> ClickerStore.pingDeath = !ClickerStore.pingDeath, r, 1);
            third("Server", ClickerStore.pingServer, () -> ClickerStore.pingServer = !ClickerStore.pingServer, r++, 2);
            action("Chat scale: §b" + c.chatScale + "x", () -> c.chatScale = nextScale(c.chatScale), r++);
            info(ChatScaleHook.working() ? "Book format: pick one, it is used right away"
                    : "§cChat scale could not be applied on this version", r++);
            // Format buttons are 58 px wide with a 2 px gap, five per row. Format 7, for example,
            // goes to x offset (7 % 5) * 60 = 120 on row r + 1.
            int bw = 58;
            for (int f = 0; f < ZalvoZoConfig.FORMAT_NAMES.length; f++) {
                int idx = f;
                boolean sel = f == c.bookFormatIndex;
                String label = ZalvoZoConfig.FORMAT_CODES[f] + (sel ? "§l§n" : "") + ZalvoZoConfig.FORMAT_NAMES[f];
                // Unlike the other settings, a format pick is saved at once, not only on close.
                addButton(label, b -> { c.bookFormatIndex = idx; ClickerStore.save(); rebuild(); },
                        cx() - 150 + (f % 5) * (bw + 2), rowY(r + (f / 5)), bw, 20);
            }
            // Reserves the two rows the format buttons use, which is room for up to ten formats.
            r += 2;
        } else if (tab == 2) {
            action("Hotbar scale: §b" + c.hotbarScale + "x", () -> c.hotbarScale = nextScale(c.hotbarScale), r++);
            action("Held item scale: §b" + c.itemScale + "x", () -> c.itemScale = nextScale(c.itemScale), r++);
            toggle("TNT countdown", ClickerStore.tntTimer, () -> ClickerStore.tntTimer = !ClickerStore.tntTimer, r++);
            info(TntTimer.status, r++);
        } else if (tab == T_CLICKER) {
            toggle("Auto clicker", ClickerStore.enabled, this::toggleClicker, r++);
            // The keybind, delay and click-side rows exist only while the clicker is enabled.
            if (ClickerStore.enabled) {
                String key = listening == L_CLICKER ? "§e> press a key or mouse button <"
                        : ClickerStore.key == ClickerStore.KEY_NONE ? "§cnot set - click to set"
                        : "§b" + KeyNames.name(ClickerStore.key);
                action("Keybind: " + key, () -> startListening(L_CLICKER), r++);

                // Delay spinner: three minus buttons, a readout box drawn in render(),
                // then three plus buttons.
                int row = rowY(r++);
                int bx = cx() - 150;
                int[] deltas = {-100, -10, -1, 1, 10, 100};
                // With 30 px buttons, the minus buttons span 0 to 98 and the plus buttons 202 to
                // 300. This leaves 102 to 198 for the 96 px readout drawn in render.
                int[] dx = {0, 34, 68, 202, 236, 270}; // gap in the middle for the readout
                for (int i = 0; i < deltas.length; i++) {
                    int d = deltas[i];
                    addButton((d > 0 ? "+" : "") + d, b -> {
                        // Example: at 50 ms, pressing +100 asks for 150, and clampDelay then
                        // applies its bounds.
                        ClickerStore.delayMs = ClickerStore.clampDelay(ClickerStore.delayMs + d);
                        rebuild();
                    }, bx + dx[i], row, 30, 20);
                }
                // A non-negative value tells render to draw the readout at this row.
                delayBoxY = row;

                // The side toggles between 0 and 1 via 1 - side. 0 shows Left, and any other value
                // shows Right.
                action("Click button: §b" + (ClickerStore.side == 0 ? "Left" : "Right"),
                        () -> ClickerStore.side = 1 - ClickerStore.side, r++);
            }
            action("Scroll up: §b" + c.scrollAction(1), () -> c.cycleScrollAction(1), r++);
            action("Scroll down: §b" + c.scrollAction(-1), () -> c.cycleScrollAction(-1), r++);
            if (ClickerStore.enabled) info("Press your keybind in-game to start / stop clicking", r++);
            else info("Turn the auto clicker on to set a keybind and delay", r++);
        } else if (tab == T_OPTIMIZER) {
            // The flipped value goes through ZalvoZoClient.setOptimizer rather than being written
            // to c.optimizer here.
            toggle("Performance optimizer", c.optimizer,
                    () -> ZalvoZoClient.setOptimizer(client, !c.optimizer), r++);
            action("Mode: §b" + OptimizerPlus.MODE_NAMES[ClickerStore.optMode],
                    () -> OptimizerPlus.cycleMode(client), r++);
            info("§7" + OptimizerPlus.MODE_INFO[ClickerStore.optMode], r++);
            info(c.optimizer ? "§a" + OptimizerPlus.tuned + " settings lowered, restored when OFF"
                    : "Your original settings are restored when switched OFF", r++);
        } else if (tab == T_INFO) {
            // Pairs: slot 0 passes r and slot 1 passes r++, so each pair fills one row.
            half("Coordinates", ClickerStore.infoCoords, () -> ClickerStore.infoCoords = !ClickerStore.infoCoords, r, 0);
            half("Facing", ClickerStore.infoFacing, () -> ClickerStore.infoFacing = !ClickerStore.infoFacing, r++, 1);
            half("Speed", ClickerStore.infoSpeed, () -> ClickerStore.infoSpeed = !ClickerStore.infoSpeed, r, 0);
            half("CPS", ClickerStore.infoCps, () -> ClickerStore.infoCps = !ClickerStore.infoCps, r++, 1);
            half("Clock", ClickerStore.infoClock, () -> ClickerStore.infoClock = !ClickerStore.infoClock, r, 0);
            half("Memory", ClickerStore.infoMemory, () -> ClickerStore.infoMemory = !ClickerStore.infoMemory, r++, 1);
            half("Session time", ClickerStore.infoSession, () -> ClickerStore.infoSession = !ClickerStore.infoSession, r, 0);
            // position shares the row with session time
            int hw = 148;
            // Fills slot 1 of the session time row: x = cx() - 150 + 152, width 148, the same as
            // half's second slot. A press cycles infoPos through POS_NAMES, wrapping to 0 after
            // the last.
            addButton("Position: §b" + InfoHud.POS_NAMES[ClickerStore.infoPos],
                    b -> { ClickerStore.infoPos = (ClickerStore.infoPos + 1) % InfoHud.POS_NAMES.length; rebuild(); },
                    cx() - 150 + hw + 4, rowY(r++), hw, 20);
            action("Info HUD scale: §b" + ClickerStore.infoScale + "x",
                    () -> ClickerStore.infoScale = nextScale(ClickerStore.infoScale), r++);
            info("These lines are drawn separately from the main HUD", r++);
        } else if (tab == T_EMOTES) {
            toggle("Show other players' emotes", ClickerStore.emoteShow,
                    () -> ClickerStore.emoteShow = !ClickerStore.emoteShow, r++);
            toggle("Share my emotes", ClickerStore.emoteShare,
                    () -> ClickerStore.emoteShare = !ClickerStore.emoteShare, r++);
            toggle("Stop when I move", ClickerStore.emoteStop,
                    () -> ClickerStore.emoteStop = !ClickerStore.emoteStop, r++);
            action("Open the emote wheel", () -> client.method_1507(new EmoteWheelScreen(client)), r++);
            // EmoteDiag.save returns the text that is shown as the notice.
            action("Save diagnostics file", () -> notice = EmoteDiag.save(), r++);
            info(EmoteHook.status(), r++);
            info("Wheel key: " + KeyNames.name(ClickerStore.emoteKey) + ". Press F5 to see yourself", r++);
        } else if (tab == T_REPLAY) {
            // Turning recording off also empties the ring buffer.
            toggle("Always record (last 30 s)", ClickerStore.replayBuffer,
                    () -> {
                        ClickerStore.replayBuffer = !ClickerStore.replayBuffer;
                        if (!ClickerStore.replayBuffer) ReplayRecorder.clearRing();
                    }, r++);
            action("Quality: §b" + ReplayCapture.QUALITY_NAMES[ClickerStore.replayQuality],
                    () -> {
                        // Quality can change only while no long recording runs. Each accepted
                        // change moves to the next name, wrapping to the first, and empties the
                        // ring buffer.
                        if (ReplayRecorder.longRecording()) {
                            notice = "Stop the recording before changing the quality";
                        } else {
                            ClickerStore.replayQuality = (ClickerStore.replayQuality + 1)
                                    % ReplayCapture.QUALITY_NAMES.length;
                            ReplayRecorder.clearRing();
                        }
                    }, r++);
            action("Open replays", () -> client.method_1507(new ReplayLibraryScreen(client, this)), r++);
            action("Save the last 30 s now", () -> notice = ReplayRecorder.clip(), r++);
            info(ReplayCapture.status, r++);
            // Locale.ROOT keeps a dot as the decimal mark. Bytes are divided by 1048576 to give
            // MB, so 3,145,728 bytes shows as 3.0 MB.
            info(String.format(Locale.ROOT, "Buffer: %.0f s, %.1f MB",
                        ReplayRecorder.bufferSeconds(),
                        ReplayRecorder.bufferBytes() / 1048576.0)
                    + (ReplayRecorder.longRecording() ? "  §cREC" : ""), r++);
            info("Clip key: " + KeyNames.name(ClickerStore.clipKey) + ". Viewer: "
                    + (ReplayPlayback.usable() ? "full quality" : "coarse preview"), r++);
        } else if (tab == T_KEYBINDS) {
            keyRow("Open menu: " + keyLabel(L_MENU, ClickerStore.menuKey), L_MENU,
                    () -> ClickerStore.menuKey = ClickerStore.KEY_NONE, r++);
            // Clearing the auto clicker key also stops any running clicking.
            keyRow("Auto clicker key: " + keyLabel(L_CLICKER, ClickerStore.key), L_CLICKER,
                    () -> { ClickerStore.key = ClickerStore.KEY_NONE; ClickerStore.running = false; }, r++);
            keyRow("Emote wheel: " + keyLabel(L_EMOTE, ClickerStore.emoteKey), L_EMOTE,
                    () -> ClickerStore.emoteKey = ClickerStore.KEY_NONE, r++);
            keyRow("Save clip: " + keyLabel(L_CLIP, ClickerStore.clipKey), L_CLIP,
                    () -> ClickerStore.clipKey = ClickerStore.KEY_NONE, r++);
            // Restores defaults for three keys only; the auto clicker key keeps its value.
            action("Reset menu, emote and clip keys", () -> {
                ClickerStore.menuKey = ClickerStore.DEFAULT_MENU_KEY;
                ClickerStore.emoteKey = ClickerStore.DEFAULT_EMOTE_KEY;
                ClickerStore.clipKey = ClickerStore.DEFAULT_CLIP_KEY;
                notice = "";
                stopListening();
            }, r++);
            info("Click a row and press a key. X or Backspace = no key. Esc cancels", r++);
            info("With no menu key, use the FPS Plus button in the pause menu", r++);
        }

        // Placed 26 px above the bottom edge, just below where the notice is drawn. The press goes
        // through the close override at the end, which saves.
        addButton("§aSave & Close", b -> this.method_25419(), cx() - 60, this.field_22790 - 26, 120, 20);
    }

    /**
     * Builds one button at x, y with size w by h and adds it to the screen. Every layout helper
     * below goes through here.
     */
    private void addButton(String label, class_4185.class_4241 press, int x, int y, int w, int h) {
        method_37063(class_4185.method_46430(class_2561.method_43470(label), press)
                .method_46434(x, y, w, h).method_46431());
    }

    private void toggle(String name, boolean value, Runnable flip, int row) {
        // The label shows the value read at layout time. The press flips it and lays out again, so
        // the label updates.
        addButton(name + ": " + (value ? "§aON" : "§cOFF"), b -> { flip.run(); rebuild(); },
                cx() - 150, rowY(row), ROW_W, 20);
    }

    // Three toggles sharing one row, so a group of flags scans as a group.
    private void third(String name, boolean value, Runnable flip, int row, int slot) {
        // (300 - 8) / 3 = 97 px per slot, with 4 px gaps, so the slots start at 0, 101 and 202.
        int w = (ROW_W - 4 * 2) / 3;
        addButton(name + ": " + (value ? "§aON" : "§cOFF"), b -> { flip.run(); rebuild(); },
                cx() - 150 + slot * (w + 4), rowY(row), w, 20);
    }

    // A keybind row. The wide button sets the key, the box to its right clears it.
    private void keyRow(String label, int target, Runnable clear, int row) {
        // A width of 272 leaves a 4 px gap, then the 24 px clear box ending at the row's right
        // edge.
        addButton(label, b -> { startListening(target); rebuild(); }, cx() - 150, rowY(row), ROW_W - 28, 20);
        // Clearing also cancels any capture in progress, whichever row it belongs to.
        addButton("§cX", b -> { clear.run(); notice = ""; stopListening(); rebuild(); },
                cx() - 150 + ROW_W - 24, rowY(row), 24, 20);
    }

    // Half-width toggle, two to a row.
    private void half(String name, boolean value, Runnable flip, int row, int slot) {
        // (300 - 4) / 2 = 148 px per slot, so slot 1 starts at 152.
        int w = (ROW_W - 4) / 2;
        addButton(name + ": " + (value ? "§aON" : "§cOFF"), b -> { flip.run(); rebuild(); },
                cx() - 150 + slot * (w + 4), rowY(row), w, 20);
    }

    private void action(String name, Runnable run, int row) {
        addButton(name, b -> { run.run(); rebuild(); }, cx() - 150, rowY(row), ROW_W, 20);
    }

    // A line of text drawn at the given row's height.
    private void info(String text, int row) {
        // Only records the text. render draws it centred at rowY(row) + 6.
        infoText.add(text);
        infoRow.add(row);
    }

    /**
     * Steps by 0.25 and wraps after 2.0: 0.75, 1.0, 1.25, 1.5, 1.75, 2.0, then 0.75. Any value at
     * or above 2.0 goes to 0.75.
     */
    private static float nextScale(float s) { return s >= 2.0f ? 0.75f : s + 0.25f; }

    // Master switch. Flipping it always stops any running clicking.
    private void toggleClicker() {
        ClickerStore.enabled = !ClickerStore.enabled;
        ClickerStore.running = false;
        // Enabling with no key set starts capture at once, so the next press becomes the clicker
        // key.
        if (!ClickerStore.enabled) listening = L_NONE;
        else if (ClickerStore.key == ClickerStore.KEY_NONE) startListening(L_CLICKER);
    }

    private String keyLabel(int id, int key) {
        // While this target is capturing, the prompt replaces the key name.
        if (listening == id) return "§e> press a key <";
        if (key == ClickerStore.KEY_NONE) return "§7none";
        return "§b" + KeyNames.name(key);
    }

    /**
     * The key scan skips codes below 32. The mouse scan never reads indices 0 and 1, so only
     * buttons from index 2 up can be captured.
     */
    private void startListening(int id) {
        listening = id;
        notice = "";
        // Snapshot so a key already held does not bind instantly.
        for (int k = 32; k < prevKeys.length; k++) prevKeys[k] = ClickerLogic.isDown(k);
        for (int b = 2; b < prevMouse.length; b++) prevMouse[b] = ClickerLogic.isDown(ClickerStore.MOUSE_BASE + b);
    }

    private void stopListening() { listening = L_NONE; }

    // Which binding already owns `key`, if any. `owner` is allowed to keep its own key.
    private String usedBy(int key, int owner) {
        // KEY_NONE means unbound, and it never clashes.
        if (key == ClickerStore.KEY_NONE) return null;
        // The checks run in a fixed order, and the first match names the owner. Example: binding
        // the menu to the emote wheel's key returns "emote wheel".
        if (owner != L_MENU && key == ClickerStore.menuKey) return "menu";
        if (owner != L_CLICKER && key == ClickerStore.key) return "auto clicker";
        if (owner != L_EMOTE && key == ClickerStore.emoteKey) return "emote wheel";
        if (owner != L_CLIP && key == ClickerStore.clipKey) return "clip";
        return null;
    }

    private void bind(int key) {
        // Read once, because the success path resets listening before the stored key is written.
        int target = listening;
        String clash = usedBy(key, target);
        if (clash != null) {
            // Refuse and keep listening, so pressing a free key still works.
            notice = KeyNames.name(key) + " is already used by the " + clash + " key";
            // pollListening returned before marking this key as down, so without the fresh
            // snapshot the held key would be refused again every frame.
            for (int k = 32; k < prevKeys.length; k++) prevKeys[k] = ClickerLogic.isDown(k);
            for (int b = 2; b < prevMouse.length; b++) prevMouse[b] = ClickerLogic.isDown(ClickerStore.MOUSE_BASE + b);
            return;
        }
        if (target == L_MENU) {
            ClickerStore.menuKey = key;
        } else if (target == L_EMOTE) {
            ClickerStore.emoteKey = key;
        } else if (target == L_CLIP) {
            ClickerStore.clipKey = key;
        } else {
            // Any target other than menu, emote or clip, L_CLICKER included, writes the clicker
            // key.
            ClickerStore.key = key;
            ClickerStore.running = false; // do not auto-fire on the key that just got bound
        }
        notice = "";
        listening = L_NONE;
        // Lays out again so the row shows the new key name instead of the prompt.
        rebuild();
    }

    // Unbind whatever `target` is listening for.
    private void clearTarget(int target) {
        // Uses the same target mapping as bind: L_CLICKER and any other value fall through to the
        // clicker key.
        if (target == L_MENU) ClickerStore.menuKey = ClickerStore.KEY_NONE;
        else if (target == L_EMOTE) ClickerStore.emoteKey = ClickerStore.KEY_NONE;
        else if (target == L_CLIP) ClickerStore.clipKey = ClickerStore.KEY_NONE;
        else { ClickerStore.key = ClickerStore.KEY_NONE; ClickerStore.running = false; }
        notice = "";
        listening = L_NONE;
        rebuild();
    }

    // Poll for a fresh key or mouse button press while listening.
    private void pollListening() {
        // Nothing is scanned or snapshotted while idle, which is why startListening takes a fresh
        // snapshot before capture begins.
        if (listening == L_NONE) return;
        for (int k = 32; k < prevKeys.length; k++) {
            boolean down = ClickerLogic.isDown(k);
            // Only a rising edge counts: down now, and up in the stored state.
            if (down && !prevKeys[k]) {
                // Escape cancels capture and leaves the existing bind unchanged.
                if (k == GLFW.GLFW_KEY_ESCAPE) { stopListening(); notice = ""; rebuild(); }
                else if (k == GLFW.GLFW_KEY_BACKSPACE || k == GLFW.GLFW_KEY_DELETE)
                    clearTarget(listening); // return boxes to unbound
                else bind(k);
                // Returns after the first fresh press, so keys later in the scan keep their stored
                // state until the next call.
                return;
            }
            // Updated only for keys scanned before any fresh press.
            prevKeys[k] = down;
        }
        // The keyboard is checked first, so a mouse press is bound only in a frame with no fresh
        // key press.
        for (int b = 2; b < prevMouse.length; b++) {
            boolean down = ClickerLogic.isDown(ClickerStore.MOUSE_BASE + b);
            // Mouse bindings use the same MOUSE_BASE + button codes that ClickerLogic.isDown reads.
            if (down && !prevMouse[b]) { bind(ClickerStore.MOUSE_BASE + b); return; }
            prevMouse[b] = down;
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Capture is polled once per frame here, so it runs only while this screen renders.
        pollListening();

        int sw = this.field_22789, sh = this.field_22790;
        int x = sw / 2, px = x - PANEL_W / 2, px2 = x + PANEL_W / 2;
        // The panel is 340 px wide and spans from 8 px below the top to 8 px above the bottom.
        int py = 8, py2 = sh - 8;

        // The fills before the super call form the backdrop. The title, underline, readout and
        // captions are drawn after it.
        ctx.method_25294(0, 0, sw, sh, C_DIM);
        ctx.method_25294(px, py, px2, py2, C_PANEL);
        ctx.method_25294(px, py, px2, py + 22, C_HEADER);
        ctx.method_25294(px, py, px2, py + 2, C_ACCENT);
        ctx.method_25294(px, py, px + 1, py2, C_BORDER);
        ctx.method_25294(px2 - 1, py, px2, py2, C_BORDER);
        ctx.method_25294(px, py2 - 1, px2, py2, C_BORDER);

        super.method_25394(ctx, mouseX, mouseY, delta);

        ctx.method_27534(field_22793, class_2561.method_43470("§lFPS PLUS"), x, py + 8, C_ACCENT);

        // -- underline the active tab when it is in the shown group --
        int first = LAYER_FIRST[layer];
        int end = LAYER_END[layer];
        int count = end - first;
        // The same width formula as in rebuild, written out: layer 1 gives (300 - 22 - 2 - 6) / 4
        // = 67.
        int tabW = (ROW_W - ARROW_W - TAB_GAP - TAB_GAP * (count - 1)) / count;
        int tabLeft = x - ROW_W / 2 + ARROW_W + TAB_GAP;
        // After a layer flip the selected tab may not be on screen, and then no underline is
        // drawn.
        if (tab >= first && tab < end) {
            int activeX = tabLeft + (tab - first) * (tabW + TAB_GAP);
            ctx.method_25294(activeX, TAB_Y + 21, activeX + tabW, TAB_Y + 23, C_ACCENT);
        }
        // A faint page number in the arrow's column, so it is obvious the tab
        // row flips between groups rather than being all there is.
        ctx.method_25294(x - ROW_W / 2, TAB_Y + 23, x - ROW_W / 2 + ROW_W, TAB_Y + 24, C_BORDER);
        // x - 150 + 11 is the centre of the 22 px arrow button.
        ctx.method_27534(field_22793, class_2561.method_43470("§8" + (layer + 1) + "/" + LAYER_FIRST.length),
                x - ROW_W / 2 + 11, TAB_Y + 27, C_MUTED);

        // The credits tab lays out no rows. This box starts at row 1 and is 56 px tall, with a 3
        // px accent stripe on its left inside a 1 px accent border.
        if (tab == T_CREDITS) {
            int ay = rowY(1);
            int bx1 = x - 150, bx2 = x + 150;
            ctx.method_25294(bx1, ay, bx2, ay + 56, C_ACCENT);
            ctx.method_25294(bx1 + 1, ay + 1, bx2 - 1, ay + 55, C_BOX);
            ctx.method_25294(bx1 + 1, ay + 1, bx1 + 4, ay + 55, C_ACCENT);
            ctx.method_27534(field_22793, class_2561.method_43470("§lFPS PLUS"), x, ay + 14, C_ACCENT);
            ctx.method_27534(field_22793, class_2561.method_43470("Developer: Jordan (Jordy)"), x, ay + 32, C_WHITE);
        }

        if (!notice.isEmpty()) {
            // The §c prefix makes the text red whatever colour is passed.
            ctx.method_27534(field_22793, class_2561.method_43470("§c" + notice), x, this.field_22790 - 40, C_WHITE);
        }

        // Live delay readout for the clicker tab, drawn in the gap between the
        // middle spinner buttons.
        if (delayBoxY >= 0) {
            // Offset 102 is the gap between the third minus button, which ends at 98, and the
            // first plus button at 202. A width of 96 fills that gap.
            int bx = x - 150 + 102, bw = 96;
            // An accent fill, then a dark fill inset by 1 px, leaves a 1 px accent border.
            ctx.method_25294(bx, delayBoxY, bx + bw, delayBoxY + 20, C_ACCENT);
            ctx.method_25294(bx + 1, delayBoxY + 1, bx + bw - 1, delayBoxY + 19, C_BOX);
            ctx.method_27534(field_22793,
                    class_2561.method_43470("§f" + ClickerStore.delayMs + " §7ms"), bx + bw / 2, delayBoxY + 6, C_WHITE);
        }

        // Captions drawn at the height of the row they describe.
        for (int i = 0; i < infoText.size(); i++) {
            // The +6 places the text inside the 20 px slot a button in that row would use.
            ctx.method_27534(field_22793, class_2561.method_43470(infoText.get(i)), x,
                    rowY(infoRow.get(i)) + 6, C_MUTED);
        }
    }

    @Override
    public boolean method_25421() { return false; }

    /** Esc closes the menu only when no key row is listening; there it cancels the row. */
    @Override
    public boolean method_25422() { return listening == L_NONE; }

    /**
     * Saves first, then resets the clicker toggle state, then closes. The Save & Close button also
     * ends up here.
     */
    @Override
    public void method_25419() { ClickerStore.save(); ClickerLogic.resetToggleState(); super.method_25419(); }
}
