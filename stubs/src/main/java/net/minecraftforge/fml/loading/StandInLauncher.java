// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import io.netty.channel.embedded.EmbeddedChannel;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.library.JeiRegistrations;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Forge's start, short: finds the @Mod classes beside each META-INF/mods.toml, constructs them,
 * registers the @Mod.EventBusSubscriber classes, posts the registry, attribute and setup events of both sides,
 * calls the @JeiPlugin classes, fills the creative tabs, makes a server with one overworld, lets one
 * player join and ticks 20 times.
 */
public final class StandInLauncher {
    private static StandInLauncher started;

    public final Map<String, Object> mods = new LinkedHashMap<>();
    public final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
    public final List<Class<?>> subscribers = new ArrayList<>();
    public final Map<ResourceLocation, List<ItemStack>> creativeTabs = new LinkedHashMap<>();
    public final JeiRegistrations jei = new JeiRegistrations();
    public MinecraftServer server;
    public ServerPlayer player;

    private StandInLauncher() {
    }

    public static void main(String[] args) {
        start().report();
    }

    /** Starts the host once per process; later calls return the same one. */
    public static synchronized StandInLauncher start() {
        if (started == null) {
            StandInLauncher launcher = new StandInLauncher();
            started = launcher;
            launcher.load();
        }
        return started;
    }

    private void load() {
        Bootstrap.m_135870_();
        List<Class<?>> classes = scan();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) {
                construct(mod.value(), type);
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            // Only subscribers whose value lists Dist.CLIENT are registered, as Forge does on a
            // physical client; a subscriber marked for the dedicated server alone is skipped even
            // though this host then starts a server.
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)
                    && (subscriber.modid().isEmpty() || mods.containsKey(subscriber.modid()))) {
                // An empty modid takes the bus of the first constructed mod; Forge instead uses
                // the mod whose file holds the subscriber class.
                IEventBus bus = subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD
                        ? modBuses.get(subscriber.modid().isEmpty()
                                ? mods.keySet().iterator().next() : subscriber.modid())
                        : MinecraftForge.EVENT_BUS;
                bus.register(type);
                subscribers.add(type);
            }
        }
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) {
            modBuses.values().forEach(bus -> bus.post(new RegisterEvent(registry)));
        }
        modBuses.values().forEach(bus -> bus.post(new EntityAttributeCreationEvent()));
        // Each bus gets each setup event in turn on this one thread; Forge dispatches these
        // parallel events to the mods concurrently.
        modBuses.values().forEach(bus -> bus.post(new FMLCommonSetupEvent()));
        modBuses.values().forEach(bus -> bus.post(new FMLClientSetupEvent()));
        modBuses.values().forEach(bus -> bus.post(new EntityRenderersEvent.RegisterRenderers()));
        modBuses.values().forEach(bus -> bus.post(new net.minecraftforge.client.event.RegisterKeyMappingsEvent()));
        modBuses.values().forEach(bus -> bus.post(new net.minecraftforge.client.event.RegisterParticleProvidersEvent()));
        List<IModPlugin> jeiPlugins = new ArrayList<>();
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(JeiPlugin.class)) {
                try {
                    jeiPlugins.add((IModPlugin) type.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot construct JEI plugin " + type.getName(), e);
                }
            }
        }
        jei.register(jeiPlugins);
        for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.getKeys()) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id);
            List<ItemStack> entries = tab.generatedItems();
            ResourceKey<CreativeModeTab> key = ResourceKey.m_135785_(Registries.f_279569_, id);
            modBuses.values().forEach(bus -> bus.post(new BuildCreativeModeTabContentsEvent(tab, key, entries)));
            creativeTabs.put(id, entries);
        }

        server = new MinecraftServer();
        player = new ServerPlayer(server, server.m_129783_(),
                new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev"));
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        server.m_6846_().m_11261_(connection, player);
        for (int i = 0; i < 20; i++) {
            server.m_5705_(() -> true);
        }
    }

    private void construct(String modid, Class<?> type) {
        IEventBus bus = new EventBus(modid);
        modBuses.put(modid, bus);
        FMLJavaModLoadingContext.setCurrent(new FMLJavaModLoadingContext(bus));
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            mods.put(modid, constructor.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + modid, e);
        } finally {
            FMLJavaModLoadingContext.setCurrent(null);
        }
    }

    /** Every class under a classpath root that holds META-INF/mods.toml, loaded uninitialised. */
    private static List<Class<?>> scan() {
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        List<String> names = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                if (url.getProtocol().equals("jar")) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        jar.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class"))
                                .forEach(names::add);
                    }
                } else {
                    Path root = Path.of(url.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        files.map(root::relativize).map(Path::toString)
                                .filter(n -> n.endsWith(".class")).forEach(names::add);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            String className = name.substring(0, name.length() - 6).replace('/', '.')
                    .replace('\\', '.');
            try {
                classes.add(Class.forName(className, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                System.err.println("[host] skipped " + className + ": " + e);
            }
        }
        return classes;
    }

    /** Prints the mods, the entries each mod put in each registry, the subscribers and the JEI categories. */
    public void report() {
        mods.forEach((id, mod) -> System.out.println("[host] loaded mod " + id + " ("
                + mod.getClass().getName() + ")"));
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) {
            for (String modid : mods.keySet()) {
                long count = registry.getKeys().stream().map(ResourceLocation::m_135827_)
                        .filter(modid::equals).count();
                System.out.println("[host] " + registry.getRegistryKey().m_135782_() + ": "
                        + count + " entries from " + modid);
            }
        }
        creativeTabs.forEach((id, entries) -> System.out.println("[host] creative tab " + id + ": "
                + entries.size() + " stacks"));
        subscribers.forEach(type -> System.out.println("[host] event subscriber "
                + type.getName()));
        jei.categories.forEach(category -> System.out.println("[host] JEI category "
                + category.getRecipeType().getUid() + ": " + jei.recipes(category.getRecipeType()).size()
                + " recipes, " + jei.catalysts.getOrDefault(category.getRecipeType(), List.of()).size()
                + " catalysts"));
        System.out.println("[host] player " + player.m_36316_().getName() + " joined; server ticked "
                + server.m_129921_() + " times");
    }
}
