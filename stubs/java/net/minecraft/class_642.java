// Stand-in for Minecraft's server entry.
package net.minecraft;

public class class_642 {
    public String name;
    public String address;

    /**
     * The server type is ignored.
     */
    public class_642(String name, String address, class_8678 type) {
        this.name = name;
        this.address = address;
    }

    public enum class_8678 {
        LAN, OTHER
    }
}
