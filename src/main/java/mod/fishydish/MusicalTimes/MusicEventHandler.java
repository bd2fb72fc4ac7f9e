/*
 * On the end phase of each client tick, advances MusicManager. Every tenth tick it silences the
 * game's own music, but only if at least one MusicType is enabled in MusicManager, so the mod's
 * tracks don't play over it.
 */
package mod.fishydish.MusicalTimes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = MusicalTimes.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MusicEventHandler {
    private int tickCounter = 0;
    private static final int VANILLA_MUSIC_CHECK_INTERVAL = 10; // Vérifier toutes les 10 ticks (0.5 seconde)

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            Minecraft mc = Minecraft.m_91087_();

            MusicManager.tick();

            tickCounter++;
            // The counter runs from 1 to 10 and is then reset, so the check runs once per ten
            // calls.
            if (tickCounter >= VANILLA_MUSIC_CHECK_INTERVAL) {
                tickCounter = 0;

                // Skipped while m_91106_() is null.
                if (mc.m_91106_() != null) {
                    stopVanillaMusic(mc);
                }
            }
        }
    }

    private void stopVanillaMusic(Minecraft mc) {
        boolean hasEnabledType = false;
        for (MusicType type : MusicType.values()) {
            if(MusicManager.isTypeEnabledPublic(type)) {
                hasEnabledType = true;
                break;
            }
        }

        // With every type disabled, the game's music is left untouched.
        if (!hasEnabledType) {
            return;
        }

        // Each call has its own try, so a failure in the first still lets the second run. Errors
        // are ignored so the tick handler never throws.
        try {
            if (mc.m_91397_() != null) {
                mc.m_91397_().m_120186_();
            }
        } catch (Exception e) {
            // Ignorer
        }

        try {
            SoundManager soundManager = mc.m_91106_();
            if (soundManager != null) {
                soundManager.m_120386_(null, SoundSource.MUSIC);
            }
        } catch (Exception e) {
            // Ignorer
        }
    }
}
