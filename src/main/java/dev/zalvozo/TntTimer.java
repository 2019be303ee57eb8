package dev.zalvozo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class TntTimer {

	public static volatile String status = "TNT timer: waiting";

	private static final String TNT_KEY = "entity.minecraft.tnt";
	/* The entities currently showing a timer, mapped to the label last written to each. */
	private static final Map<Object, String> NAMED =
		Collections.synchronizedMap(new WeakHashMap<>());

	private static final Map<Class<?>, Boolean> IS_TNT = new HashMap<>();
	private static final Map<Class<?>, Method> FUSE = new HashMap<>();
	private static Field worldField;
	private static boolean worldSearched;
	private static List<Method> sources;
	private static int tickCount;
	private static int failures;
	private static Method typeMethod;

	private TntTimer() {}

	/**
	 * Runs every client tick. While the timer is on, each primed TNT's fuse is read and
	 * written into the entity's own name; when it is off, any labels set earlier are cleared.
	 * After more than five consecutive failures the timer stops running.
	 */
	public static void tick(class_310 client) {
		if (failures > 5) return;
		try {
			if (!ClickerStore.tntTimer) {
				clearNames();
				return;
			}
			if (client.field_1724 == null) return;
			scan(client);
			// Only a completed scan resets the count, so failures counts consecutive errors.
			failures = 0;
		} catch (Throwable t) {
			failures++;
			status = "TNT timer problem: " + t;
		}
	}

	private static void scan(class_310 client) throws Exception {
		Object world = world(client);
		if (world == null) return;
		// Sources are rediscovered on the first scan, whenever none were found, and every 200th
		// scan after that.
		if (sources == null || sources.isEmpty() || tickCount++ % 200 == 0) discover(world);

		// Compared by identity, so an entity listed by several sources is labelled only once per
		// scan.
		Set<Object> seen =
			Collections.newSetFromMap(new IdentityHashMap<>());
		int working = 0;
		for (Method source : sources) {
			Object listed = source.invoke(world);
			if (!(listed instanceof Iterable)) continue;
			for (Object entity : (Iterable<?>) listed) {
				if (!(entity instanceof class_1297) || !seen.add(entity)) continue;
				if (!isTnt(entity)) continue;
				working++;
				show((class_1297) entity);
			}
		}
		if (working > 0) {
			// Keeps a problem message set by fuse() visible rather than hiding it behind the
			// count.
			if (!status.startsWith("TNT timer problem"))
				status = "TNT timer: working (" + working + " lit)";
		} else if (status.startsWith("TNT timer: working") || status.equals("TNT timer: off")) {
			status = "TNT timer: on";
		}
	}

	private static Object world(class_310 client) throws Exception {
		// The field search runs once; if nothing matches, world() returns null until
		// resetForTests.
		if (!worldSearched) {
			worldSearched = true;
			for (Field f : class_310.class.getDeclaredFields()) {
				if (f.getType().getName().equals("net.minecraft.class_638")) {
					f.setAccessible(true);
					worldField = f;
					break;
				}
			}
		}
		return worldField == null ? null : worldField.get(client);
	}

	/**
	 * Finds the world's entity sources by behaviour instead of obfuscated names: a public,
	 * non-static zero-arg method returning an Iterable whose first element is an Entity.
	 */
	private static void discover(Object world) {
		List<Method> found = new ArrayList<>();
		for (Method method : world.getClass().getMethods()) {
			if (method.getParameterCount() != 0) continue;
			if (!Iterable.class.isAssignableFrom(method.getReturnType())) continue;
			if (Modifier.isStatic(method.getModifiers())) continue;
			try {
				Object value = method.invoke(world);
				if (!(value instanceof Iterable)) continue;
				Iterator<?> it = ((Iterable<?>) value).iterator();
				if (!it.hasNext()) continue;
				if (it.next() instanceof class_1297) found.add(method);
			} catch (Throwable ignored) {
			}
		}
		sources = found;
	}

	private static boolean isTnt(Object entity) {
		Class<?> type = entity.getClass();
		Boolean cached = IS_TNT.get(type);
		if (cached != null) return cached;
		boolean result = false;
		try {
			result = Class.forName("net.minecraft.class_1541").isInstance(entity);
		} catch (Throwable ignored) {
		}
		if (!result) {
			try {
				for (Method method : type.getMethods()) {
					if (method.getParameterCount() != 0) continue;
					if (!method.getReturnType().getName().equals("net.minecraft.class_1299"))
						continue;
					// Only the first method returning class_1299 is checked; its string form must
					// equal the key.
					result = TNT_KEY.equals(String.valueOf(method.invoke(entity)));
					break;
				}
			} catch (Throwable ignored) {
			}
		}
		IS_TNT.put(type, result);
		return result;
	}

	/**
	 * Reads the TNT fuse through the entity class's single declared int-returning instance
	 * method. If there is not exactly one, it falls back to method_6969. The lookup result,
	 * including a failed one, is cached per class.
	 */
	private static int fuse(Object entity) {
		Class<?> type = entity.getClass();
		Method method = FUSE.get(type);
		// A null value with the key present records a lookup that already failed, so it is not
		// repeated.
		if (method == null && !FUSE.containsKey(type)) {
			Method found = null;
			int matches = 0;
			for (Method candidate : type.getDeclaredMethods()) {
				if (candidate.getParameterCount() != 0) continue;
				if (candidate.getReturnType() != int.class) continue;
				if (Modifier.isStatic(candidate.getModifiers())) continue;
				found = candidate;
				matches++;
			}
			if (matches != 1) {
				found = null;
				try {
					found = type.getMethod("method_6969");
				} catch (Throwable ignored) {
				}
			}
			if (found != null) found.setAccessible(true);
			FUSE.put(type, found);
			method = found;
		}
		if (method == null) {
			status = "TNT timer problem: could not read the fuse";
			return -1;
		}
		try {
			int fuse = (int) method.invoke(entity);
			// Negative values or values above 100000 count as unreadable, and show() then skips
			// the entity.
			return fuse < 0 || fuse > 100000 ? -1 : fuse;
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Example: fuse 45 gives 2.25, which is green because it is above 2.0, and is shown as "2.2s".
	 */
	static String label(int fuse) {
		double seconds = fuse / 20.0;
		String color = seconds > 2.0 ? "§a" : seconds > 1.0 ? "§e" : "§c";
		/* Truncate to one decimal rather than round. */
		double shown = (Math.floor(seconds * 10.0 + 1.0e-6)) / 10.0;
		return color + "§l" + String.format(Locale.ROOT, "%.1f", shown) + "s";
	}

	private static void show(class_1297 entity) {
		int ticks = fuse(entity);
		if (ticks < 0) return;
		String label = label(ticks);
		// A null value means this timer has not named the entity yet.
		String ours = NAMED.get(entity);
		/* Skip the write when the label has not changed. */
		if (label.equals(ours)) return;
		entity.method_5665(class_2561.method_43470(label));
		// Visibility is set only on the first write, not on later label updates.
		if (ours == null) entity.method_5880(true);
		NAMED.put(entity, label);
	}

	private static void clearNames() {
		// Iterating a synchronized map needs its lock; the keys are copied before the loop.
		synchronized (NAMED) {
			if (NAMED.isEmpty()) return;
			for (Object entity : new ArrayList<>(NAMED.keySet())) {
				try {
					((class_1297) entity).method_5665(null);
					((class_1297) entity).method_5880(false);
				} catch (Throwable ignored) {
				}
			}
			NAMED.clear();
		}
		status = "TNT timer: off";
	}

	/**
	 * Returns the fields it clears to their initial values, so the world field and sources are
	 * searched again.
	 */
	static void resetForTests() {
		NAMED.clear();
		IS_TNT.clear();
		FUSE.clear();
		sources = null;
		failures = 0;
		status = "TNT timer: waiting";
		worldSearched = false;
		worldField = null;
	}
}
