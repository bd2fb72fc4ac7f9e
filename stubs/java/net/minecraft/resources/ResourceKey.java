// Stand-in for the game's registry key, here only a dimension's key.
package net.minecraft.resources;

public class ResourceKey {
    private final ResourceLocation location;

    public ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation m_135782_() {
        return location;
    }
}
