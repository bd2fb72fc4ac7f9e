// Stand-in for the game's boss bar overlay: the active bars by id, in the Map field the mod reads.
package net.minecraft.client.gui.components;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BossHealthOverlay {
    final Map<UUID, String> events = new ConcurrentHashMap<>();

    public void show(String name) {
        events.put(UUID.randomUUID(), name);
    }

    public void clear() {
        events.clear();
    }
}
