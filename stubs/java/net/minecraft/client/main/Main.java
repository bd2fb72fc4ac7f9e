// Stand-in for the game client's start: it does the host's part for one mod and no more.
// It opens OpenAL, constructs the @Mod class named on its command line with the mod's own bus,
// posts client setup, then ticks 20 times a second, taking commands from standard input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public class Main {
    private static long device;
    private static long context;
    static final String COMMANDS = "Commands: menu | world <dimension id> [day time] | time <ticks> | boss on | boss off | volume <0..1> | quit";

    public static void main(String[] args) throws Exception {
        openAudio();
        loadMod(args[0]);
        ScheduledExecutorService clientThread = Executors.newSingleThreadScheduledExecutor();
        clientThread.scheduleAtFixedRate(Main::tick, 50, 50, TimeUnit.MILLISECONDS);
        System.out.println("Client started in the main menu. " + COMMANDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String command = line.trim();
            clientThread.execute(() -> System.out.println(command(command)));
        }
        clientThread.shutdown();
        clientThread.awaitTermination(1, TimeUnit.SECONDS);
        // Closing the device lets OpenAL finish what it writes, such as the WAV file of its wave driver.
        if (context != 0) {
            ALC10.alcMakeContextCurrent(0);
            ALC10.alcDestroyContext(context);
            ALC10.alcCloseDevice(device);
        }
        System.exit(0);
    }

    /** Opens the default OpenAL device and makes a context current, as the game's sound engine does. */
    public static void openAudio() {
        device = ALC10.alcOpenDevice((java.nio.ByteBuffer) null);
        context = device == 0 ? 0 : ALC10.alcCreateContext(device, (int[]) null);
        if (context == 0 || !ALC10.alcMakeContextCurrent(context)) {
            context = 0;
            System.out.println("[game] No OpenAL device could be opened: the game goes on without sound");
            return;
        }
        AL.createCapabilities(ALC.createCapabilities(device));
    }

    /** Constructs the @Mod class with its own event bus set, then posts client setup on that bus. */
    public static void loadMod(String className) throws Exception {
        Class<?> modClass = Class.forName(className);
        if (!modClass.isAnnotationPresent(Mod.class)) {
            throw new IllegalArgumentException(className + " is not a @Mod class");
        }
        IEventBus modEventBus = IEventBus.create();
        FMLJavaModLoadingContext.set(modEventBus);
        try {
            modClass.getDeclaredConstructor().newInstance();
        } finally {
            FMLJavaModLoadingContext.set(null);
        }
        modEventBus.post(new FMLClientSetupEvent());
    }

    /** One client tick: the world's day time goes on, and the tick is posted at its start and end. */
    public static void tick() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            level.dayTime++;
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Changes what the game shows, and answers what it did. */
    public static String command(String line) {
        Minecraft mc = Minecraft.m_91087_();
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "menu":
                    mc.f_91073_ = null;
                    return "In the main menu";
                case "world":
                    long time = words.length > 2 ? Long.parseLong(words[2]) : mc.f_91073_ != null ? mc.f_91073_.dayTime : 0;
                    mc.f_91073_ = new ClientLevel(new ResourceLocation(words[1]), time);
                    return "In " + words[1] + " at day time " + time;
                case "time":
                    mc.f_91073_.dayTime = Long.parseLong(words[1]);
                    return "Day time " + words[1];
                case "boss":
                    if (words[1].equals("on")) {
                        mc.f_91065_.m_93090_().show("Boss");
                    } else if (words[1].equals("off")) {
                        mc.f_91065_.m_93090_().clear();
                    } else {
                        break;
                    }
                    return "Boss bar " + words[1];
                case "volume":
                    mc.f_91066_.setVolume(SoundSource.MUSIC, Math.max(0, Math.min(1, Float.parseFloat(words[1]))));
                    return "Music volume " + mc.f_91066_.m_92147_(SoundSource.MUSIC);
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // A missing or malformed argument, or `time` in the menu: answered with the commands.
        }
        return COMMANDS;
    }
}
