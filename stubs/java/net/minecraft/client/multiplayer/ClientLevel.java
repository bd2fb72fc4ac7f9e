// Stand-in for the game's client world: its dimension and its day time in ticks.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ClientLevel {
    private final ResourceKey dimension;
    public long dayTime;

    public ClientLevel(ResourceLocation dimension, long dayTime) {
        this.dimension = new ResourceKey(dimension);
        this.dayTime = dayTime;
    }

    public ResourceKey m_46472_() {
        return dimension;
    }

    /** Keeps growing past 24000, one a tick. */
    public long m_46468_() {
        return dayTime;
    }
}
