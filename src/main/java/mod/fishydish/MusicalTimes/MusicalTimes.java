/*
 * Mod entry point: the constructor adds clientSetup to the mod event bus and registers a
 * MusicEventHandler on the global Forge bus, and clientSetup then loads MusicManager's configs and
 * track lists.
 */
package mod.fishydish.MusicalTimes;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(MusicalTimes.MOD_ID)
public class MusicalTimes {
    public static final String MOD_ID = "musicaltimes";
    public static final Logger LOGGER = LogManager.getLogger();

    public MusicalTimes() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        modEventBus.addListener(this::clientSetup);
        
        MinecraftForge.EVENT_BUS.register(new MusicEventHandler());
    }

    private void clientSetup(final FMLClientSetupEvent event) {
        LOGGER.info("Musical Times mod initialized!");
        // Runs once at client setup; until then configs is empty and no type counts as enabled.
        MusicManager.initialize();
    }
}
