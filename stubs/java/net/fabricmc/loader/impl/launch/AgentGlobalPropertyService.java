// Stand-in for Fabric Loader's Mixin global property service.
package net.fabricmc.loader.impl.launch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/** Mixin's "blackboard": a plain map. Found only through META-INF/services (no system-property bypass exists). */
public class AgentGlobalPropertyService implements IGlobalPropertyService {

    private static final class Key implements IPropertyKey {
        final String name;
        Key(String name) { this.name = name; }
        @Override public boolean equals(Object o) { return o instanceof Key && ((Key) o).name.equals(this.name); }
        @Override public int hashCode() { return this.name.hashCode(); }
        @Override public String toString() { return this.name; }
    }

    private final Map<IPropertyKey, Object> values = new ConcurrentHashMap<>();

    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }

    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(IPropertyKey key) { return (T) this.values.get(key); }

    @Override public void setProperty(IPropertyKey key, Object value) {
        if (value == null) this.values.remove(key); else this.values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) this.values.getOrDefault(key, defaultValue); }

    @Override public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object v = this.values.get(key);
        return v != null ? v.toString() : defaultValue;
    }
}
