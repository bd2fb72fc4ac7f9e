// Stand-in for the loader's event posted once on each mod's bus at client setup.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
