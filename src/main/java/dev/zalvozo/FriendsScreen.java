/*
 * Runs a five-tab friends panel: Friends, Add, Server, Invites and Settings. rebuild() drops every
 * widget and creates the tabs again, plus the current tab's buttons, from the static state in
 * ClickerStore and FriendsState. The row lists it fills hold the text that the drawing method
 * paints beside those buttons. Typing goes into whichever field id `active` holds, using
 * characters drained from TextCapture and key states polled on each draw call. Worker threads for
 * searching, inviting and mod-user lookups only write volatile fields; the drawing method sees
 * `dirty` and rebuilds on its own thread.
 */
package dev.zalvozo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

public class FriendsScreen extends net.minecraft.class_437 {
    /**
     * Colours are 0xAARRGGBB ints passed to the ctx drawing calls; the top byte is opacity.
     */
    private static final int C_DIM = 0xB0000000, C_PANEL = 0xF20E1018, C_HEADER = 0xFF171B2B;
    private static final int C_BORDER = 0xFF2C3452, C_ACCENT = 0xFF4CC9F0, C_WHITE = 0xFFFFFFFF;
    private static final int C_MUTED = 0xFFA9B1CC, C_ROW = 0xFF151A28;

    /**
     * Array order must match the S_ constants, because a tab's index is both its section id and
     * its horizontal slot.
     */
    private static final String[] SECTIONS = {"Friends", "Add", "Server", "Invites", "Settings"};
    private static final int S_FRIENDS = 0, S_ADD = 1, S_SERVER = 2, S_INVITES = 3, S_SETTINGS = 4;

    /**
     * Rows start at CONTENT_Y and sit STEP apart, with PAGE rows per page, so the pager row lands
     * at 62 + 5 * 24 = 186.
     */
    private static final int PANEL_W = 340, ROW_W = 300, TAB_Y = 34, CONTENT_Y = 62, STEP = 24, PAGE = 5;
    /**
     * F_NONE means typed characters go nowhere; the other ids pick a field in get/set and are the
     * keys of fieldButtons.
     */
    private static final int F_NONE = 0, F_SEARCH = 1, F_NAME = 2, F_RELAY = 3, F_SECRET = 4, F_ADDR = 5;

    private final net.minecraft.class_310 client;
    private final net.minecraft.class_437 parent;

    private int section = S_FRIENDS;
    private int page = 0;
    private int active = F_NONE;
    /**
     * Volatile because the invite thread writes the outcome here while the drawing method reads
     * it.
     */
    private volatile String notice = "";
    /**
     * Set by worker threads and cleared by the drawing method, which then rebuilds on its own
     * thread.
     */
    private volatile boolean dirty;
    /**
     * Set only by edits to name, relay URL or secret, so closing calls
     * FriendsState.settingsChanged() only when one of those changed.
     */
    private boolean settingsDirty;

    private String searchText = "";
    private volatile boolean searching;
    private volatile PlayerSearch.Result result;
    /**
     * Replaced wholesale by refreshServer rather than changed in place.
     */
    private List<String> serverNames = new ArrayList<>();

    /**
     * rowLabels and rowExtra run in parallel: entry i describes the row at CONTENT_Y + i * STEP.
     * On the Add tab only rowExtra gets a single status line.
     */
    private final List<String> rowLabels = new ArrayList<>();
    private final List<String> rowExtra = new ArrayList<>();
    /**
     * Holds only editable-field buttons, whose labels are rewritten on every draw so typed text
     * and the cursor show up.
     */
    private final Map<Integer, net.minecraft.class_4185> fieldButtons = new HashMap<>();
    private int pagerY;

    /**
     * Previous key states, so Enter, Ctrl+V and the first Backspace act once per press;
     * backSince/backLast time the Backspace auto-repeat.
     */
    private boolean prevBack, prevEnter, prevPaste;
    private long backSince, backLast;

    public FriendsScreen(net.minecraft.class_310 client, net.minecraft.class_437 parent) {
        super(net.minecraft.class_2561.method_43470("Friends"));
        this.client = client;
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Paired with TextCapture.uninstall() in method_25419.
        TextCapture.install();
        // If this runs while the Server tab is already selected, the player list is fetched before
        // its rows are built.
        if (section == S_SERVER) refreshServer();
        FriendsState.pollNow();
        rebuild();
    }

    @Override
    public boolean method_25421() { return true; }

    @Override
    public void method_25419() {
        // Capture stops and the store is saved before leaving, so edits made here persist even
        // when no parent is set.
        TextCapture.uninstall();
        ClickerStore.save();
        if (settingsDirty) {
            // Cleared first so settingsChanged fires once per batch of changes.
            settingsDirty = false;
            FriendsState.settingsChanged();
        }
        if (parent != null) client.method_1507(parent);
        else super.method_25419();
    }

    private int cx() { return this.field_22789 / 2; }
    /**
     * Left edge of the centred 300-px row band; a width of 854 gives cx 427 and left 277.
     */
    private int left() { return cx() - ROW_W / 2; }

    /**
     * Registers the button with method_37063 and also returns it, so callers like the field
     * builders can keep it in fieldButtons.
     */
    private net.minecraft.class_4185 button(String text, net.minecraft.class_4185.class_4241 press, int x, int y, int w, int h) {
        net.minecraft.class_4185 b = net.minecraft.class_4185.method_46430(net.minecraft.class_2561.method_43470(text), press)
            .method_46434(x, y, w, h).method_46431();
        method_37063(b);
        return b;
    }

    private void switchSection(int s) {
        // Ends editing so keystrokes can't reach a field on a tab that is no longer shown.
        endEdit();
        this.section = s;
        this.page = 0;
        // Clearing the search result makes the Add tab show its prompt again.
        this.result = null;
        if (s == S_SERVER) refreshServer();
        // Opening Add focuses the search field so the player can type at once.
        if (s == S_ADD) this.active = F_SEARCH;
        rebuild();
    }

    private void rebuild() {
        // Widgets, row text and the field map are all reset together, which keeps list indexes in
        // step with the buttons made below.
        method_37067();
        rowLabels.clear();
        rowExtra.clear();
        fieldButtons.clear();
        pagerY = CONTENT_Y + PAGE * STEP;

        // (300 - 4 * 2) / 5 = 58 px per tab with 2-px gaps, so tab i starts at left + i * 60.
        int tabW = (ROW_W - (SECTIONS.length - 1) * 2) / SECTIONS.length;
        for (int i = 0; i < SECTIONS.length; i++) {
            // A per-iteration copy, because the lambda can't capture the changing loop variable.
            final int s = i;
            String label = SECTIONS[i];
            // Flags the Invites tab whenever invites are waiting.
            if (i == S_INVITES && !FriendsState.invites.isEmpty()) label = "\u00A7c! \u00A7f" + label;
            button((i == section ? "\u00A7b\u00A7l" : "\u00A7f") + label,
                b -> switchSection(s), left() + i * (tabW + 2), TAB_Y, tabW, 20);
        }

        switch (section) {
            case S_FRIENDS -> buildFriends();
            case S_ADD -> buildAdd();
            case S_SERVER -> buildServer();
            case S_INVITES -> buildInvites();
            default -> buildSettings();
        }
        button("\u00A7aBack", b -> method_25419(), cx() - 60, this.field_22790 - 26, 120, 20);
    }

    /**
     * Sorts a copy so the stored friend order is untouched: online friends come first, then
     * case-insensitive alphabetical. Online keys are lowercase, hence toLowerCase on lookup.
     */
    private List<String> sortedFriends() {
        List<String> names = new ArrayList<>(ClickerStore.friends);
        Map<String, String> online = FriendsState.online;
        names.sort((a, b) -> {
            boolean ao = online.containsKey(a.toLowerCase()), bo = online.containsKey(b.toLowerCase());
            if (ao != bo) return ao ? -1 : 1;
            return a.compareToIgnoreCase(b);
        });
        return names;
    }

    /**
     * Clamps `page` into range and returns that slice. With 12 items there are 3 pages, so page 5
     * becomes 2 and items 10–11 are returned; an empty list gives page 0 and an empty slice.
     */
    private <T> List<T> pageOf(List<T> items) {
        int pages = Math.max(1, (items.size() + PAGE - 1) / PAGE);
        // Writes the clamped value back so the pager arrows later start from a valid page.
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * PAGE;
        return items.subList(from, Math.min(items.size(), from + PAGE));
    }

    private void pager(int total) {
        int pages = Math.max(1, (total + PAGE - 1) / PAGE);
        // Arrows appear only when there are at least two pages.
        if (pages < 2) return;
        // The lambdas read `page` at click time, then rebuild to show the new slice.
        button("<", b -> { page = Math.max(0, page - 1); rebuild(); }, left(), pagerY, 24, 20);
        button(">", b -> { page = Math.min(pages - 1, page + 1); rebuild(); }, left() + ROW_W - 24, pagerY, 24, 20);
    }

    private void buildFriends() {
        List<String> friends = sortedFriends();
        Map<String, String> online = FriendsState.online;
        List<String> shown = pageOf(friends);
        for (int i = 0; i < shown.size(); i++) {
            String name = shown.get(i);
            int y = CONTENT_Y + i * STEP;
            boolean isOnline = online.containsKey(name.toLowerCase());
            // An empty address means the friend is online but not on a server.
            String addr = isOnline ? online.get(name.toLowerCase()) : "";
            rowLabels.add((isOnline ? "\u00A7a\u25CF " : "\u00A78\u25CF ") + "\u00A7f" + name);
            rowExtra.add(isOnline ? (addr.isEmpty() ? "\u00A77online" : "\u00A77" + shorten(addr, 20)) : "");
            int rx = left();
            // Right-aligned buttons: Join at 176–220, Invite at 224–276 and X at 280–300, all
            // relative to left().
            button("Join", b -> joinFriend(name), rx + ROW_W - 124, y, 44, 20);
            button("Invite", b -> inviteFriend(name), rx + ROW_W - 76, y, 52, 20);
            // Removal is saved at once and the list rebuilt, so the row disappears and paging is
            // clamped again.
            button("\u00A7cX", b -> { ClickerStore.removeFriend(name); ClickerStore.save(); rebuild(); },
                rx + ROW_W - 20, y, 20, 20);
        }
        pager(friends.size());
    }

    private void buildAdd() {
        fieldButtons.put(F_SEARCH, button(fieldLabel(F_SEARCH), b -> startEdit(F_SEARCH),
            left(), CONTENT_Y, ROW_W, 20));
        button("Search", b -> startSearch(), left(), CONTENT_Y + 26, ROW_W / 2 - 4, 20);
        // Focuses the search field first, because paste() ignores input when no field is active.
        button("Paste", b -> { startEdit(F_SEARCH); paste(); }, left() + ROW_W / 2 + 4, CONTENT_Y + 26, ROW_W / 2 - 4, 20);

        // Read once into a local so a finishing search thread can't swap the result halfway
        // through this build.
        PlayerSearch.Result result = this.result;
        // The Add button goes at 62 + 84 = 146, below the status line drawn at CONTENT_Y + 62.
        int y = CONTENT_Y + 84;
        if (result != null) {
            if (result.kind == PlayerSearch.Kind.FOUND) {
                if (ClickerStore.hasFriend(result.name)) {
                    rowExtra.add("\u00A7e" + result.name + " is already in your list");
                } else {
                    rowExtra.add("\u00A7aFound: \u00A7f" + result.name);
                    String confirm = result.name;
                    button("Add " + confirm, b -> addFriend(confirm), left(), y, ROW_W, 20);
                }
            } else {
                rowExtra.add("\u00A7c" + result.message);
                // The lookup failed, so a valid name can still be added directly.
                if (result.kind == PlayerSearch.Kind.ERROR && PlayerSearch.validName(result.name)
                        && !ClickerStore.hasFriend(result.name)) {
                    String confirm = result.name;
                    button("Add " + confirm + " anyway", b -> addFriend(confirm), left(), y, ROW_W, 20);
                }
            }
        } else if (searching) {
            rowExtra.add("\u00A77Searching...");
        } else {
            rowExtra.add("\u00A77Type a Minecraft name and press Enter");
        }
    }

    private void buildServer() {
        // serverNames is sliced directly; refreshServer replaces the list rather than changing it.
        List<String> shown = pageOf(serverNames);
        for (int i = 0; i < shown.size(); i++) {
            String name = shown.get(i);
            int y = CONTENT_Y + i * STEP;
            // modUsers is looked up by lowercase name, like the online map.
            boolean isMod = FriendsState.modUsers.contains(name.toLowerCase());
            rowLabels.add("\u00A7f" + name + (isMod ? " \u00A7b[FPS Plus]" : ""));
            rowExtra.add("");
            if (ClickerStore.hasFriend(name)) {
                // Friends get a label instead of an Add button, so each name can be added only
                // once from here.
                rowExtra.set(rowExtra.size() - 1, "\u00A7afriend");
            } else {
                button("Add", b -> addFriend(name), left() + ROW_W - 56, y, 56, 20);
            }
        }
        // Refresh sits in the middle of the pager row; when arrows appear, they take the two ends.
        button("Refresh", b -> { refreshServer(); rebuild(); }, cx() - 40, pagerY, 80, 20);
        pager(serverNames.size());
    }

    private void buildInvites() {
        // Copies the invites so paging works on a snapshot while the buttons remove entries from
        // the live list.
        List<RelayClient.Invite> items = new ArrayList<>(FriendsState.invites);
        List<RelayClient.Invite> shown = pageOf(items);
        for (int i = 0; i < shown.size(); i++) {
            RelayClient.Invite inv = shown.get(i);
            int y = CONTENT_Y + i * STEP;
            rowLabels.add("\u00A7f" + inv.from);
            rowExtra.add("\u00A77" + shorten(inv.server, 22));
            // The invite is removed after the join attempt whatever the result, and the outcome
            // text from JoinHelper.join becomes the notice.
            button("Join", b -> { notice = JoinHelper.join(client, inv.server); FriendsState.invites.remove(inv); rebuild(); },
                left() + ROW_W - 104, y, 48, 20);
            button("Dismiss", b -> { FriendsState.invites.remove(inv); rebuild(); },
                left() + ROW_W - 52, y, 52, 20);
        }
        pager(items.size());
    }

    private void buildSettings() {
        // Settings fields are STEP + 2 = 26 px apart, at y 62, 88, 114 and 140.
        int fy = CONTENT_Y;
        int[] ids = {F_NAME, F_RELAY, F_SECRET, F_ADDR};
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            fieldButtons.put(id, button(fieldLabel(id), b -> startEdit(id), left(), fy + i * (STEP + 2), ROW_W, 20));
        }
    }

    private void addFriend(String name) {
        ClickerStore.addFriend(name);
        ClickerStore.save();
        // Polls straight away so the new friend's online state can show without waiting for the
        // next poll.
        FriendsState.pollNow();
        notice = name + " added";
        rebuild();
    }

    private void joinFriend(String name) {
        // A missing key means offline; an empty address means online but not on a server.
        String addr = FriendsState.online.get(name.toLowerCase());
        if (addr == null) notice = name + " is offline";
        else if (addr.isEmpty()) notice = name + " is not on a server right now";
        else notice = JoinHelper.join(client, addr);
    }

    private void inviteFriend(String name) {
        RelayClient rc = FriendsState.client();
        if (rc == null) { notice = "Set a relay and your name in Settings first"; return; }
        // An address set in Settings wins; otherwise the current server address is used.
        String server = !ClickerStore.inviteAddr.isEmpty() ? ClickerStore.inviteAddr
            : ServerPlayers.currentAddress(client);
        if (server.isEmpty()) { notice = "Join a multiplayer server or set an invite address in Settings"; return; }
        notice = "Sending invite...";
        Thread t = new Thread(() -> {
            // The thread writes only `notice`, which is drawn every call, so no rebuild is needed.
            try { rc.invite(name, server); notice = "Invite sent to " + name; }
            catch (Exception e) { notice = "Invite failed: " + (e.getMessage() == null ? "error" : e.getMessage()); }
        }, "zalvozo-invite");
        t.setDaemon(true);
        t.start();
    }

    private void startSearch() {
        // Trimmed before validation; a search is ignored while one is already running.
        String query = searchText.trim();
        if (searching) return;
        if (!PlayerSearch.validName(query)) {
            // Invalid names get a local NOT_FOUND result without any lookup thread.
            result = new PlayerSearch.Result(PlayerSearch.Kind.NOT_FOUND, query, "Names have 3-16 letters, digits or _");
            rebuild();
            return;
        }
        searching = true;
        result = null;
        // Rebuilding with searching set and no result shows "Searching...".
        rebuild();
        Thread t = new Thread(() -> {
            // `result` is written before `searching` is cleared and `dirty` set, so the rebuild
            // triggered by `dirty` sees the finished result.
            result = PlayerSearch.lookup(query);
            searching = false;
            dirty = true;
        }, "zalvozo-search");
        t.setDaemon(true);
        t.start();
    }

    private void refreshServer() {
        serverNames = ServerPlayers.names(client);
        // The thread gets its own copy, so a later refresh replacing serverNames doesn't affect
        // it.
        List<String> copy = new ArrayList<>(serverNames);
        Thread t = new Thread(() -> { FriendsState.refreshModUsers(copy); dirty = true; }, "zalvozo-who");
        t.setDaemon(true);
        t.start();
    }

    private String get(int id) {
        return switch (id) {
            case F_SEARCH -> searchText;
            case F_NAME -> ClickerStore.myName;
            case F_RELAY -> ClickerStore.relayUrl;
            case F_SECRET -> ClickerStore.relaySecret;
            case F_ADDR -> ClickerStore.inviteAddr;
            default -> "";
        };
    }

    private void set(int id, String value) {
        switch (id) {
            case F_SEARCH -> searchText = value;
            // Search text and invite address don't set settingsDirty; only these three trigger
            // settingsChanged on close.
            case F_NAME -> { ClickerStore.myName = value; settingsDirty = true; }
            case F_RELAY -> { ClickerStore.relayUrl = value; settingsDirty = true; }
            case F_SECRET -> { ClickerStore.relaySecret = value; settingsDirty = true; }
            case F_ADDR -> ClickerStore.inviteAddr = value;
        }
    }

    private static boolean nameField(int f) { return f == F_SEARCH || f == F_NAME; }

    private static int maxLen(int f) {
        // Search and name allow 16 characters, the secret 40, the relay URL 100 and the invite
        // address 80.
        return nameField(f) ? 16 : f == F_SECRET ? 40 : f == F_RELAY ? 100 : 80;
    }

    private static boolean allowed(int f, int ch) {
        if (nameField(f)) return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
            || (ch >= '0' && ch <= '9') || ch == '_';
        // Non-name fields accept printable ASCII 33–126, so spaces and control characters are
        // dropped.
        return ch > 32 && ch < 127;
    }

    private String fieldLabel(int id) {
        boolean focused = active == id;
        // The cursor toggles every 500 ms: at t = 1250 ms, 1250 / 500 = 2 is even, giving "_"; at
        // 1700 ms it is 3, giving a space.
        String cursor = !focused ? ""
            : (System.currentTimeMillis() / 500) % 2 == 0 ? "_" : " ";
        String v = get(id);
        return switch (id) {
            case F_SEARCH -> "Name: \u00A7b" + v + cursor;
            case F_NAME -> "Your name: " + (v.isEmpty()
                ? "\u00A77auto" + (ChatTools.playerName() != null ? " (" + ChatTools.playerName() + ")" : "")
                : "\u00A7b" + v) + (focused ? "\u00A7b" + cursor : "");
            case F_RELAY -> "Relay URL: " + (v.isEmpty() ? "\u00A77not set" : "\u00A7b" + shorten(v, 34))
                + (focused ? "\u00A7b" + cursor : "");
            // Shows one asterisk per character, so only the secret's length is visible.
            case F_SECRET -> "Relay password: \u00A7b" + "*".repeat(v.length()) + (focused ? (cursor) : "")
                + (v.isEmpty() && !focused ? "\u00A77none" : "");
            default -> "Invite address: " + (v.isEmpty() ? "\u00A77auto (current server)" : "\u00A7b" + shorten(v, 30))
                + (focused ? "\u00A7b" + cursor : "");
        };
    }

    private void startEdit(int id) {
        if (active != F_NONE && active != id) endEdit();
        active = id;
        // Clears the notice so older messages vanish when editing starts.
        notice = "";
    }

    private void endEdit() { active = F_NONE; }

    private void append(int ch) {
        // Input is dropped when no field is active, the character isn't allowed, or the field is
        // full; a 16-character name ignores a 17th letter.
        if (active == F_NONE || !allowed(active, ch)) return;
        String v = get(active);
        if (v.length() >= maxLen(active)) return;
        set(active, v + (char) ch);
    }

    private void paste() {
        if (active == F_NONE) return;
        try {
            String clip = GLFW.glfwGetClipboardString(
                GLFW.glfwGetCurrentContext());
            if (clip == null) return;
            // Each pasted character goes through append, so the same filter and length cap apply
            // as for typing.
            for (char c : clip.trim().toCharArray()) append(c);
        } catch (Throwable ignored) {
        }
    }

    private void backspace() {
        // With no active field get() returns "", so this does nothing.
        String v = get(active);
        if (!v.isEmpty()) set(active, v.substring(0, v.length() - 1));
    }

    private void pollInput() {
        int ch;
        while ((ch = TextCapture.next()) != -1) append(ch);

        boolean back = ClickerLogic.isDown(GLFW.GLFW_KEY_BACKSPACE);
        long now = System.currentTimeMillis();
        if (active != F_NONE && back) {
            // The first press deletes one character; after 400 ms held, it deletes at most once
            // per 41 ms. Pressed at t = 0, deletions follow at the first poll after 400 ms, then
            // at 41-ms gaps or more.
            if (!prevBack) { backspace(); backSince = now; backLast = now; }
            else if (now - backSince > 400 && now - backLast > 40) { backspace(); backLast = now; }
        }
        prevBack = back;

        boolean enter = ClickerLogic.isDown(GLFW.GLFW_KEY_ENTER) || ClickerLogic.isDown(GLFW.GLFW_KEY_KP_ENTER);
        // Edge-triggered, and only on the search field, so holding Enter starts a single search.
        if (enter && !prevEnter && active == F_SEARCH) startSearch();
        prevEnter = enter;

        boolean ctrl = ClickerLogic.isDown(GLFW.GLFW_KEY_LEFT_CONTROL) || ClickerLogic.isDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
        boolean v = ClickerLogic.isDown(GLFW.GLFW_KEY_V);
        if (ctrl && v && !prevPaste) paste();
        // Stays true while both keys are held, so one paste happens per Ctrl+V press.
        prevPaste = ctrl && v;
    }

    private static String shorten(String text, int max) {
        // With max 20, a 25-character text becomes its first 19 characters plus an ellipsis, 20 in
        // all.
        return text.length() <= max ? text : text.substring(0, max - 1) + "\u2026";
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Rebuilds here because worker threads only set the flag and never touch widgets.
        if (dirty) { dirty = false; rebuild(); }
        pollInput();
        // Labels are rewritten every call so typed text and the blinking cursor appear without a
        // rebuild.
        for (Map.Entry<Integer, net.minecraft.class_4185> e : fieldButtons.entrySet())
            e.getValue().method_25355(net.minecraft.class_2561.method_43470(fieldLabel(e.getKey())));

        int sw = this.field_22789, sh = this.field_22790;
        // The panel spans nearly the full height: 8 px from the top and 8 px from the bottom.
        int panelW = PANEL_W, panelH = sh - 16, px = sw / 2 - panelW / 2, py = 8;

        ctx.method_25294(0, 0, sw, sh, C_DIM);
        ctx.method_25294(px, py, px + panelW, py + panelH, C_PANEL);
        ctx.method_25294(px, py, px + panelW, py + 22, C_HEADER);
        ctx.method_25294(px, py, px + panelW, py + 2, C_ACCENT);
        ctx.method_25294(px, py, px + 1, py + panelH, C_BORDER);
        ctx.method_25294(px + panelW - 1, py, px + panelW, py + panelH, C_BORDER);
        ctx.method_25294(px, py + panelH - 1, px + panelW, py + panelH, C_BORDER);

        // Add and Settings get no row backgrounds, since their content isn't a list of rows.
        boolean plainList = section == S_ADD || section == S_SETTINGS;
        int rows = plainList ? 0 : rowLabels.size();
        for (int i = 0; i < rows; i++) {
            int y = CONTENT_Y + i * STEP;
            ctx.method_25294(left(), y, left() + ROW_W, y + 20, C_ROW);
        }

        // Backgrounds are drawn before the widgets and text after them, so text stays visible over
        // buttons.
        super.method_25394(ctx, mouseX, mouseY, delta);

        ctx.method_27534(this.field_22793, net.minecraft.class_2561.method_43470("\u00A7lFRIENDS"), sw / 2, py + 8, C_ACCENT);

        // Same width formula as rebuild, so the underline lines up with the selected tab.
        int tabW = (ROW_W - (SECTIONS.length - 1) * 2) / SECTIONS.length;
        int sx = left() + section * (tabW + 2);
        ctx.method_25294(sx, TAB_Y + 21, sx + tabW, TAB_Y + 23, C_ACCENT);
        ctx.method_25294(left(), TAB_Y + 23, left() + ROW_W, TAB_Y + 24, C_BORDER);

        for (int i = 0; i < rowLabels.size(); i++) {
            int y = CONTENT_Y + i * STEP;
            if (section == S_FRIENDS || section == S_SERVER || section == S_INVITES) {
                ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(rowLabels.get(i)),
                    left() + 6, y + 6, C_WHITE);
                String extra = rowExtra.get(i);
                if (!extra.isEmpty()) {
                    // The extra-text column depends on the tab: 96 px in for Friends and Invites,
                    // 190 px for Server.
                    int ex = left() + 6 + 88;
                    if (section == S_SERVER) ex = left() + 190;
                    if (section == S_FRIENDS) ex = left() + 96;
                    if (section == S_INVITES) ex = left() + 96;
                    ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(extra), ex, y + 6, C_MUTED);
                }
            }
        }

        // On the Add tab the single status line is centred above the Add button.
        if (section == S_ADD && !rowExtra.isEmpty())
            ctx.method_27534(this.field_22793, net.minecraft.class_2561.method_43470(rowExtra.get(0)), sw / 2, CONTENT_Y + 62, C_WHITE);

        if (section == S_FRIENDS && ClickerStore.friends.isEmpty()) {
            center(ctx, "\u00A77No friends yet", CONTENT_Y + 20);
            center(ctx, "\u00A77Use Add (search) or Server (players near you)", CONTENT_Y + 34);
        } else if (section == S_SERVER) {
            if (serverNames.isEmpty())
                center(ctx, "\u00A77No players found. Join a multiplayer server first", CONTENT_Y + 20);
            else if (!FriendsState.relayReady())
                center(ctx, "\u00A78Set a relay in Settings to see who uses FPS Plus", pagerY + 26);
        } else if (section == S_INVITES && FriendsState.invites.isEmpty()) {
            center(ctx, "\u00A77No invites right now", CONTENT_Y + 20);
            center(ctx, "\u00A77Invites from friends show up here", CONTENT_Y + 34);
        } else if (section == S_SETTINGS) {
            // 62 + 4 * 26 + 2 = 168, just under the last field, which ends at 160.
            int iy = CONTENT_Y + 4 * (STEP + 2) + 2;
            String status = FriendsState.status;
            // Colour is chosen by exact status text; any other status counts as a problem.
            center(ctx, "Relay: " + (status.equals("Connected") ? "\u00A7a" : status.equals("Relay not set") ? "\u00A77" : "\u00A7c") + status, iy);
            center(ctx, "\u00A78Click a field, type or press Ctrl+V to paste", iy + 14);
        }

        if (!notice.isEmpty())
            center(ctx, "\u00A7e" + notice, sh - 36);
    }

    private void center(class_332 ctx, String text, int y) {
        ctx.method_27534(this.field_22793, net.minecraft.class_2561.method_43470(text), this.field_22789 / 2, y, C_WHITE);
    }
}
