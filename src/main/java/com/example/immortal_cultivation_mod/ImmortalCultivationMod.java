package com.example.immortal_cultivation_mod;

import com.example.immortal_cultivation_mod.forgecompat.PayloadChannel;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The class the host constructs. It registers the mod's registers and setup listeners on the mod
 * bus; classes marked @Mod.EventBusSubscriber are registered by the host.
 */
@Mod(ImmortalCultivationMod.MODID)
public class ImmortalCultivationMod {
    public static final String MODID = "immortal_cultivation_mod";

    public ImmortalCultivationMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        PayloadChannel.register(modBus);
    }
}
