/*
 * Scales the game's chat scale option by a config multiplier, including to values above 1.0. On
 * the first tick, find locates the option among class_315 fields by the label key inside it, along
 * with the raw field holding its value. If anything fails, the hook turns itself off for good and
 * working reports false. Each tick separates the user's chosen base from the value this class
 * applied, then sets base times the multiplier. Both values are saved to ClickerStore so a later
 * session can recognise its own leftover value.
 */
package dev.zalvozo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_7172;

public final class ChatScaleHook {
    /**
     * Tolerance for comparing option values read back as doubles.
     */
    private static final double EPS = 0.0001;

    private static boolean searched;
    private static boolean failed;
    private static class_7172 option;
    private static Field valueField;
    /**
     * base is the user's own setting; applied is what the option held after this class last wrote
     * it.
     */
    private static double base = 1.0;
    private static double applied = 1.0;
    private static boolean initDone;

    private ChatScaleHook() {}

    public static boolean working() { return !failed; }

    private static void find(class_310 client) {
        searched = true;
        try {
            for (Field optionsField : class_315.class.getDeclaredFields()) {
                if (optionsField.getType() != class_7172.class) continue;
                if (Modifier.isStatic(optionsField.getModifiers())) continue;
                optionsField.setAccessible(true);
                Object candidate = optionsField.get(client.field_1690);
                if (candidate == null) continue;

                for (Field labelField : class_7172.class.getDeclaredFields()) {
                    if (labelField.getType() != class_2561.class) continue;
                    labelField.setAccessible(true);
                    Object label = labelField.get(candidate);
                    // The label's string form must contain the translation key; later fields are
                    // still checked, and any match sets option.
                    if (label != null && String.valueOf(label).contains("options.chat.scale")) {
                        option = (class_7172) candidate;
                    }
                }
                if (option != null) break;
            }
            if (option == null) throw new IllegalStateException("chat scale option not found");

            double current = (Double) option.method_41753();
            Field doubleField = null;
            // Takes the first mutable instance field of type Object that holds the current value;
            // if none matches, it falls back to the last such field checked.
            for (Field field : class_7172.class.getDeclaredFields()) {
                if (field.getType() != Object.class) continue;
                if (Modifier.isStatic(field.getModifiers())) continue;
                if (Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(option);
                if (value instanceof Double && Math.abs((Double) value - current) < EPS) {
                    valueField = field;
                    break;
                }
                doubleField = field;
            }
            if (valueField == null) valueField = doubleField;
            if (valueField == null) throw new IllegalStateException("value field not found");
        } catch (Throwable caught) {
            failed = true;
            option = null;
        }
    }

    public static void tick(class_310 client) {
        if (failed || client == null || client.field_1690 == null) return;
        if (!searched) find(client);
        if (failed) return;
        try {
            double current = (Double) option.method_41753();
            if (!initDone) {
                initDone = true;
                // Both stored values are NaN when nothing was saved before.
                double storedBase = ClickerStore.chatBase;
                double storedApplied = ClickerStore.chatApplied;
                if (!Double.isNaN(storedBase) && !Double.isNaN(storedApplied)) {
                    // The stored base is kept if the option still holds last session's applied
                    // value, or reads 1.0 where that value was above 1; any other value means the
                    // user changed it, and it becomes the new base.
                    boolean untouched = Math.abs(current - storedApplied) < EPS
                            || (storedApplied > 1.0001 && Math.abs(current - 1.0) < EPS);
                    base = untouched ? storedBase : current;
                } else {
                    base = current;
                }
                applied = current;
            } else if (Math.abs(current - applied) > EPS) {
                base = current;
            }

            // E.g. base 0.8 with multiplier 1.5 gives 1.2, which is written straight into the
            // field; the target never drops below 0.1.
            double target = Math.max(0.1, base * ZalvoZoClient.CONFIG.chatScale);
            if (Math.abs(current - target) > EPS) {
                // the option's own setter only accepts values up to 1.0, larger ones go straight into the field
                if (target <= 1.0) option.method_41748(target);
                else valueField.set(option, target);
                // Reads back what the option really holds, so applied matches it.
                current = (Double) option.method_41753();
            }
            applied = current;
            // Saved whenever they change so the next session can tell its own value apart from a
            // user change.
            if (base != ClickerStore.chatBase || applied != ClickerStore.chatApplied) {
                ClickerStore.chatBase = base;
                ClickerStore.chatApplied = applied;
                ClickerStore.save();
            }
        } catch (Throwable caught) {
            // A failure on a later tick also turns the hook off.
            failed = true;
        }
    }
}
