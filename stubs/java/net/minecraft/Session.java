// Stand-in for Minecraft's session: the signed-in user name.
package net.minecraft;

public class Session {
    private final String username;

    Session(String username) {
        this.username = username;
    }

    public String method_1676() { return username; }
}
