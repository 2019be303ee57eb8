/*
 * Lowers a fixed set of video options and later puts them back. options() finds each class_7172
 * held by client.field_1690 by reflection and caches it under the key quoted in its class_2561
 * text. apply() computes a per-mode target for every Spec, writes it, and records each real change
 * as "key|before|after" in ClickerStore.optSaved. restore() parses that string and reverts each
 * option whose value still matches its recorded after. set() and cycleMode() drive these through
 * the ZalvoZoClient.CONFIG.optimizer flag, and recover() reverts leftover entries once per run.
 */
package dev.zalvozo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_7172;

public final class OptimizerPlus {
	/**
	 * Kind tags stored in Spec.kind and switched on in target().
	 */
	private static final int BOOL = 0, INT = 1, DOUBLE = 2, ENUM = 3;
	/**
	 * Goals are picked by ClickerStore.optMode: balanced for mode 0, aggressive otherwise; a NaN
	 * goal skips the option in that mode, so ao is only touched in Aggressive.
	 */
	private static final Spec[] SPECS = {
			new Spec("options.renderDistance", INT, 8, 6, false),
			new Spec("options.simulationDistance", INT, 6, 5, false),
			new Spec("options.particles", ENUM, 1, 2, true),
			new Spec("options.renderClouds", ENUM, 1, 0, false),
			new Spec("options.graphics", ENUM, 1, 0, false),
			new Spec("options.entityDistanceScaling", DOUBLE, 0.75, 0.5, false),
			new Spec("options.biomeBlendRadius", INT, 3, 1, false),
			new Spec("options.entityShadows", BOOL, 0, 0, false),
			new Spec("options.ao", BOOL, Double.NaN, 0, false) };
	public static final String[] MODE_NAMES = {"Balanced", "Aggressive"};
	public static final String[] MODE_INFO = {
			"Distances 8/6, fewer particles, fast clouds, no shadows",
			"Distances 6/5, minimal particles, no clouds, fast graphics" };
	/**
	 * Pulls the quoted key out of an option text's string form, e.g. key='options.graphics' yields
	 * options.graphics.
	 */
	private static final Pattern KEY = Pattern.compile("key='([^']+)'");
	/**
	 * Built once by options(); resetForTests() clears it.
	 */
	private static Map<String, class_7172> options;
	private static boolean recovered;
	/**
	 * Count of options changed by the last apply(); restore() sets it back to 0.
	 */
	public static int tuned;

	private OptimizerPlus() {
	}

	/**
	 * Lazily builds and caches the key-to-option map; synchronized so concurrent first calls build
	 * it once. A throw partway keeps what was found so far, and that map stays cached.
	 */
	private static synchronized Map<String, class_7172> options(class_310 client) {
		if (options != null) return options;
		Map<String, class_7172> map = new HashMap<>();
		try {
			for (Field f : class_315.class.getDeclaredFields()) {
				// Only instance fields hold the client's own option objects.
				if (f.getType() != class_7172.class || Modifier.isStatic(f.getModifiers())) continue;
				f.setAccessible(true);
				Object op = f.get(client.field_1690);
				if (op == null) continue;
				for (Field c : class_7172.class.getDeclaredFields()) {
					if (c.getType() != class_2561.class) continue;
					c.setAccessible(true);
					Object text = c.get(op);
					if (text == null) continue;
					Matcher m = KEY.matcher(String.valueOf(text));
					if (m.find()) map.put(m.group(1), (class_7172) op);
				}
			}
		} catch (Throwable ignored) {
		}
		return options = map;
	}

	public static void set(class_310 client, boolean on) {
		ZalvoZoConfig c = ZalvoZoClient.CONFIG;
		// Ignoring a repeat call matters: a second apply() would find nothing left to lower and
		// overwrite optSaved with an empty string, losing the original values.
		if (on == c.optimizer) return;
		try {
			if (on) apply(client);
			else restore(client);
		} catch (Throwable ignored) {
		}
		// The flag follows the request even when apply or restore threw.
		c.optimizer = on;
	}

	public static void cycleMode(class_310 client) {
		boolean was = ZalvoZoClient.CONFIG.optimizer;
		// Reverting first makes restore() use the entries written under the old mode before the
		// new mode's targets are applied.
		if (was) set(client, false);
		// Two modes, so mode 1 becomes (1+1)%2 = 0.
		ClickerStore.optMode = (ClickerStore.optMode + 1) % MODE_NAMES.length;
		if (was) set(client, true);
	}

	/** Restores settings that were still optimized when the game exited. */
	public static void recover(class_310 client) {
		// Waits until the options object exists, then runs at most once.
		if (recovered || client == null || client.field_1690 == null) return;
		recovered = true;
		// Entries left while the flag is off were never restored; with the flag on they belong to
		// the live optimization.
		if (ZalvoZoClient.CONFIG.optimizer || ClickerStore.optSaved.isEmpty()) return;
		try {
			restore(client);
		} catch (Throwable ignored) {
			ClickerStore.optSaved = "";
		}
		ClickerStore.save();
	}

	private static void apply(class_310 client) {
		Map<String, class_7172> map = options(client);
		List<String> entries = new ArrayList<>();
		int changed = 0;
		for (Spec s : SPECS) {
			class_7172 op = map.get(s.key);
			if (op == null) continue;
			try {
				// method_41753 reads the value and method_41748 writes it, here and below.
				Object current = op.method_41753();
				double goal = ClickerStore.optMode == 0 ? s.balanced : s.aggressive;
				Object target = target(s, current, goal);
				// Comparing repr strings checks type and value, so a target equal to the current
				// value writes nothing.
				if (target == null || repr(target).equals(repr(current))) continue;
				String before = repr(current);
				op.method_41748(target);
				// Reading back catches a write the option ignored or adjusted; only the value that
				// took effect is recorded, and restore() compares against it.
				Object after = op.method_41753();
				if (!repr(after).equals(before)) {
					// E.g. render distance 12 in Balanced records options.renderDistance|i12|i8.
					entries.add(s.key + "|" + before + "|" + repr(after));
					changed++;
				}
			} catch (Throwable ignored) {
			}
		}
		tuned = changed;
		// Replaces any earlier entries; an empty string means nothing to restore.
		ClickerStore.optSaved = String.join(";", entries);
		ClickerStore.save();
	}

	private static void restore(class_310 client) {
		String saved = ClickerStore.optSaved;
		// Cleared up front so the entries are consumed even if a write below throws.
		ClickerStore.optSaved = "";
		tuned = 0;
		if (saved.isEmpty()) return;
		Map<String, class_7172> map = options(client);
		for (String entry : saved.split(";")) {
			String[] parts = entry.split("\\|");
			// Anything not exactly key|before|after is skipped.
			if (parts.length != 3) continue;
			class_7172 op = map.get(parts[0]);
			if (op == null) continue;
			try {
				Object current = op.method_41753();
				// An option changed since apply() is left as it is.
				if (!repr(current).equals(parts[2])) continue;
				// current supplies the enum type so a stored ordinal can be turned back into a
				// constant.
				Object old = parse(parts[1], current);
				if (old != null) op.method_41748(old);
			} catch (Throwable ignored) {
			}
		}
		ClickerStore.save();
	}

	/**
	 * Returns null when the option should not be written. Numbers take the lower of current and
	 * goal, booleans only go from true to false, and enums take the lower ordinal, or the higher
	 * when higherIsWorse.
	 */
	private static Object target(Spec s, Object current, double d) {
		if (Double.isNaN(d)) return null;
		switch (s.kind) {
			case BOOL:
				return current instanceof Boolean && (Boolean) current ? false : null;
			case INT:
				// E.g. current 12, goal 8: min gives 8.0, cast to 8; current 4 stays 4 and the
				// caller skips it.
				return current instanceof Integer ? (int) Math.min((int) current, d) : null;
			case DOUBLE:
				return current instanceof Double ? Math.min((double) current, d) : null;
			case ENUM:
				if (!(current instanceof Enum)) return null;
				Object[] values = ((Enum<?>) current).getDeclaringClass().getEnumConstants();
				// For particles in Aggressive, ordinal 0 or 1 becomes 2; an ordinal already past
				// the goal stays.
				int ord = s.higherIsWorse ? Math.max(((Enum<?>) current).ordinal(), (int) d)
						: Math.min(((Enum<?>) current).ordinal(), (int) d);
				// Guards a goal ordinal beyond the enum's last constant.
				return ord >= 0 && ord < values.length ? values[ord] : null;
			default:
				return null;
		}
	}

	/**
	 * One-letter type tag followed by the value; enums are stored by ordinal.
	 */
	static String repr(Object v) {
		if (v instanceof Boolean) return "b" + v;
		if (v instanceof Integer) return "i" + v;
		if (v instanceof Double) return "d" + v;
		if (v instanceof Enum) return "e" + ((Enum<?>) v).ordinal();
		// Other types get "?", for which parse() returns null, so they are never written back.
		return "?" + v;
	}

	/**
	 * Inverse of repr(); a malformed number throws NumberFormatException, which restore() catches
	 * per entry.
	 */
	private static Object parse(String r, Object current) {
		if (r.length() < 2) return null;
		String value = r.substring(1);
		switch (r.charAt(0)) {
			case 'b':
				return Boolean.valueOf(value);
			case 'i':
				return Integer.valueOf(value);
			case 'd':
				return Double.valueOf(value);
			case 'e':
				if (!(current instanceof Enum)) return null;
				Object[] values = ((Enum<?>) current).getDeclaringClass().getEnumConstants();
				int ord = Integer.parseInt(value);
				return ord >= 0 && ord < values.length ? values[ord] : null;
			default:
				return null;
		}
	}

	/** For tests: forgets the option lookup and the recovery flag. */
	static void resetForTests() {
		options = null;
		recovered = false;
	}

	/** kind: BOOL/INT/DOUBLE/ENUM; higherIsWorse flips enum ordering (particles). */
	private static final class Spec {
		final String key;
		final int kind;
		final double balanced, aggressive;
		final boolean higherIsWorse;

		Spec(String key, int kind, double balanced, double aggressive, boolean higherIsWorse) {
			this.key = key;
			this.kind = kind;
			this.balanced = balanced;
			this.aggressive = aggressive;
			this.higherIsWorse = higherIsWorse;
		}
	}
}
