/*
 * Inserts text into an open book editing screen of type class_437 using reflection only.
 * findManager picks the first instance field whose class declares a void (String) method and a
 * void (int, int) method, and these serve as text insert and cursor setter. pageGetter looks for
 * the single no-argument String method on the screen's own classes. insert calls the insert method
 * and then rereads the page. If the page did not grow by exactly the inserted text, it overwrites
 * the page through the method named by SET_PAGE and moves the cursor to the end. Any reflection
 * failure yields false or null instead of an exception.
 */
package dev.zalvozo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import net.minecraft.class_437;

public final class BookTools {
    private static final String SET_PAGE = "method_71539";

    private BookTools() {}

    /**
     * Returns true when the text was inserted, or when it was passed on and no page getter exists
     * to check it; null or empty input returns false at once.
     */
    public static boolean insert(class_437 screen, String text) {
        if (screen == null || text == null || text.isEmpty()) return false;
        try {
            Object editor = findManager(screen);
            if (editor == null) return false;
            Method insertText = find(editor.getClass(), String.class);
            Method setCursor = find(editor.getClass(), int.class, int.class);
            Method getPage = pageGetter(screen);
            if (insertText == null) return false;

            String before = getPage != null ? (String) getPage.invoke(screen) : null;
            insertText.invoke(editor, text);
            // Without a page getter there is nothing to verify against, so the insert counts as
            // done.
            if (before == null) return true;
            String after = (String) getPage.invoke(screen);
            // Success needs exact growth plus containment, e.g. page "ab" with "cd" inserted must
            // become a four-character page holding "cd".
            if (after != null && after.length() == before.length() + text.length() && after.contains(text)) return true;

            Method setPage = named(screen.getClass(), SET_PAGE);
            if (setPage == null || setCursor == null) return false;
            // The fallback appends to the end of the old page wherever the cursor was, then passes
            // the new length as both cursor arguments.
            String result = before + text;
            setPage.invoke(screen, result);
            setCursor.invoke(editor, result.length(), result.length());
            return true;
        } catch (Throwable failure) {
            return false;
        }
    }

    public static String page(class_437 screen) {
        try {
            Method getPage = pageGetter(screen);
            return getPage == null ? null : (String) getPage.invoke(screen);
        } catch (Throwable failure) {
            return null;
        }
    }

    private static Object findManager(Object screen) throws Exception {
        // Walks from the screen's class up to Object; values of java.* classes are skipped, so
        // strings and collections are never picked.
        for (Class<?> type = screen.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(screen);
                if (value == null || value.getClass().isPrimitive()) continue;
                if (value.getClass().getName().startsWith("java.")) continue;
                if (find(value.getClass(), String.class) != null && find(value.getClass(), int.class, int.class) != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Looks only at methods declared on this exact class, not inherited ones, and returns the
     * first void match in reflection order.
     */
    private static Method find(Class<?> type, Class<?>... parameters) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getReturnType() == void.class && Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static Method named(Class<?> type, String name) {
        for (; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static Method pageGetter(Object screen) {
        Method candidate = null;
        // Stops before class_437 itself so its methods don't count; a second matching method
        // anywhere makes the result ambiguous, and null is returned.
        for (Class<?> type = screen.getClass(); type != null && type != Object.class && !type.getName().equals("net.minecraft.class_437"); type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getParameterCount() != 0 || method.getReturnType() != String.class || Modifier.isStatic(method.getModifiers())) continue;
                if (candidate != null) return null;
                candidate = method;
            }
        }
        if (candidate != null) candidate.setAccessible(true);
        return candidate;
    }
}
