// Stand-in for the game's HUD, holding the boss bar overlay.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;

public class Gui {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    public BossHealthOverlay m_93090_() {
        return bossOverlay;
    }
}
