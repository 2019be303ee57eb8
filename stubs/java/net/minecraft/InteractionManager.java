// Stand-in for Minecraft's client interaction manager: attacks and uses are reported on stdout.
package net.minecraft;

public class InteractionManager {
    private final class_310 client;

    InteractionManager(class_310 client) {
        this.client = client;
    }

    public void method_2918(class_1657 player, class_1297 target) {
        System.out.println("attack " + target.id);
    }

    public void method_2919(class_1657 player, class_1268 hand) {
        System.out.println("use " + (client.field_1765 instanceof class_3966 hit ? hit.method_17782().id : "none"));
    }
}
