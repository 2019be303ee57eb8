// Stand-in for Minecraft's option: a label, a value and a range-checked setter.
package net.minecraft;

public final class class_7172<T> {
    private final class_2561 text;
    private final String key;
    private final double min, max;
    private T value;

    /** min and max bound numeric values; other values take any constant of their type. */
    class_7172(String key, T value, double min, double max) {
        this.text = class_2561.translatable(key);
        this.key = key;
        this.value = value;
        this.min = min;
        this.max = max;
    }

    public T method_41753() {
        return value;
    }

    /** Refuses a number outside the option's range, as the game's validator does. */
    public void method_41748(T newValue) {
        if (newValue instanceof Number n && (n.doubleValue() < min || n.doubleValue() > max)) {
            System.out.println("option " + key + " refused " + newValue);
            return;
        }
        value = newValue;
        System.out.println("option " + key + " " + value);
    }

    String key() {
        return key;
    }

    /** Reads a value saved in options.txt, of the current value's type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void load(String saved) {
        Object v = value instanceof Integer ? Integer.valueOf(saved)
                : value instanceof Double ? Double.valueOf(saved)
                : value instanceof Boolean ? Boolean.valueOf(saved)
                : Enum.valueOf(((Enum) value).getDeclaringClass(), saved);
        value = (T) v;
    }
}
