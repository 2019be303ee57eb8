package dev.zalvozo;

// One-click join for the relay friends list, done through reflection on the
// connect screen. Everything is best-effort: if anything in the chain fails,
// join falls back to copying the address for a manual paste.
public final class JoinHelper {
    private JoinHelper() {
    }

    // Tries the direct join; anything it can't resolve copies instead.
    public static String join(net.minecraft.class_310 mc, String address) {
        // A null or blank address only returns a message and copies nothing.
        if (address == null || address.trim().isEmpty()) return "That friend has no server address";
        String shown = address.trim();
        try {
            if (connect(mc, shown)) return "Joining " + shown + "...";
        } catch (Throwable ignored) {
            // copy fallback below
        }
        copy(shown);
        return "Address copied. Paste it in Multiplayer > Direct Connection";
    }

    // Direct clipboard write through GLFW.
    public static void copy(String text) {
        try {
            // Needs a GLFW context current on the calling thread. Without one nothing is written
            // and no error is raised.
            long handle = org.lwjgl.glfw.GLFW.glfwGetCurrentContext();
            if (handle != 0L) org.lwjgl.glfw.GLFW.glfwSetClipboardString(handle, text);
        } catch (Throwable ignored) {
        }
    }

    // The whole reflective join. Resolves the members by signature rather than
    // by name.
    private static boolean connect(net.minecraft.class_310 mc, String address) throws Throwable {
        Class<?> connectScreen = Class.forName("net.minecraft.class_412");
        Class<?> serverAddress = Class.forName("net.minecraft.class_639");
        Class<?> serverInfo = Class.forName("net.minecraft.class_642");
        Class<?> screen = Class.forName("net.minecraft.class_442");
        java.lang.reflect.Method parse = null;
        // getDeclaredMethods has no fixed order. If several methods match here or in the searches
        // below, which one is used is not guaranteed.
        for (java.lang.reflect.Method m : serverAddress.getDeclaredMethods()) {
            if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == String.class && m.getReturnType() == serverAddress) {
                parse = m;
                break;
            }
        }
        java.lang.reflect.Method join = null;
        for (java.lang.reflect.Method m : connectScreen.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            // p[0] only has to accept a class_442 instance, so a supertype parameter also matches.
            if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) && p.length >= 4
                    && p[0].isAssignableFrom(screen) && p[1] == net.minecraft.class_310.class
                    && p[2] == serverAddress && p[3] == serverInfo) {
                join = m;
                break;
            }
        }
        java.lang.reflect.Method setScreen = null;
        for (java.lang.reflect.Method m : net.minecraft.class_310.class.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) || m.getReturnType() != void.class) continue;
            // Accepts a void instance method taking class_437 alone or followed by a boolean.
            // method_1507 is passed over.
            if (p.length < 1 || p.length > 2 || p[0] != net.minecraft.class_437.class) continue;
            if (m.getName().equals("method_1507")) continue;
            if (p.length == 1 || p[1] == boolean.class) {
                setScreen = m;
                break;
            }
        }
        // Every lookup and the server info are resolved before anything on screen changes. A
        // missing member therefore falls back to copying without leaving the current world.
        if (parse == null || join == null || setScreen == null) return false;
        Object target = newServerInfo(serverInfo, address);
        if (target == null) return false;
        Object parsedAddress = invokeStatic(parse, address);
        Object parent = screen.getDeclaredConstructor().newInstance();
        parse.setAccessible(true);
        join.setAccessible(true);
        setScreen.setAccessible(true);
        // When already in a world or connected, leave it first.
        if (mc.field_1724 != null || mc.method_1562() != null) {
            // The parent is a fresh class_442. It is passed alone, or with false for the
            // two-parameter form.
            setScreen.invoke(mc, setScreen.getParameterCount() == 1 ? new Object[]{parent}
                    : new Object[]{parent, false});
        }
        Class<?>[] p = join.getParameterTypes();
        Object[] args = new Object[p.length];
        args[0] = parent;
        args[1] = mc;
        args[2] = parsedAddress;
        args[3] = target;
        // Any further parameters get false (booleans) or null.
        for (int i = 4; i < p.length; i++) args[i] = p[i] == boolean.class ? Boolean.FALSE : null;
        join.invoke(null, args);
        return true;
    }

    private static Object invokeStatic(java.lang.reflect.Method m, String address) throws Exception {
        m.setAccessible(true);
        return m.invoke(null, address);
    }

    // Builds a server info via whichever public (String, String, <boolean|enum>)
    // constructor exists: false for the boolean, the last constant for the enum.
    private static Object newServerInfo(Class<?> serverInfo, String address) throws Exception {
        for (java.lang.reflect.Constructor<?> c : serverInfo.getConstructors()) {
            Class<?>[] p = c.getParameterTypes();
            // Only three-argument constructors starting with two Strings qualify. "Friend" fills
            // the first and the address the second.
            if (p.length != 3 || p[0] != String.class || p[1] != String.class) continue;
            Object third;
            if (p[2] == boolean.class) third = Boolean.FALSE;
            else if (p[2].isEnum()) {
                Object[] enums = p[2].getEnumConstants();
                third = enums[enums.length - 1];
            } else continue;
            return c.newInstance("Friend", address, third);
        }
        // No fitting constructor gives null, and connect then reports failure.
        return null;
    }
}
