/*
 * Entry point of the mod: when the loader constructs this class, it gets the mod event bus and
 * passes it to each content holder's register method, then to the creative tab register and the
 * payload channel. Registration is deferred: no entry exists until the bus fires its registry
 * events. The one creative tab's icon and contents call get() on registered items, so they work
 * only once those events have run. The tab fills itself from four item registers, in a fixed
 * order.
 */
package com.example.immortal_cultivation_mod;

import com.example.immortal_cultivation_mod.alchemy.AlchemyContent;
import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.fate.FateLootCondition;
import com.example.immortal_cultivation_mod.forgecompat.PayloadChannel;
import com.example.immortal_cultivation_mod.hair.HairContent;
import com.example.immortal_cultivation_mod.item.FateSpellScrollItems;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.screen.ModScreens;
import com.example.immortal_cultivation_mod.worldgen.ModWorldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The class the host constructs. It registers the mod's registers and setup listeners on the mod
 * bus; classes marked @Mod.EventBusSubscriber are registered by the host.
 */
@Mod(ImmortalCultivationMod.MODID)
public class ImmortalCultivationMod {
    public static final String MODID = "immortal_cultivation_mod";

    /**
     * Creates nothing until it is attached to the bus in the constructor; without that call the
     * tab never exists.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, MODID);
    /**
     * Lists every item of the mod's item registers; other items are added to it by listeners of
     * BuildCreativeModeTabContentsEvent.
     */
    public static final RegistryObject<CreativeModeTab> CULTIVATION_TAB = CREATIVE_MODE_TABS.register(
            "immortal_cultivation_tab", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.immortal_cultivation_tab"))
                    .m_257737_(() -> new ItemStack(
                            com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get()))
                    .m_257501_((parameters, output) -> {
                        // These four passes set the tab's order: this package's items first, then
                        // the ritual items, alchemy and hair, each in its register's order.
                        ModItems.ITEMS.getEntries().forEach(item -> output.m_246326_(item.get()));
                        // A different ModItems class with the same simple name, so it is written
                        // out in full.
                        com.example.immortal_cultivation_mod.magicritual.item.ModItems.ITEMS.getEntries()
                                .forEach(item -> output.m_246326_(item.get()));
                        AlchemyContent.ITEMS.getEntries().forEach(item -> output.m_246326_(item.get()));
                        HairContent.ITEMS.getEntries().forEach(item -> output.m_246326_(item.get()));
                    })
                    .m_257652_());

    public ImmortalCultivationMod() {
        // Every register call below needs this bus; the loader gives each mod its own bus.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItems.register(modBus);
        com.example.immortal_cultivation_mod.magicritual.item.ModItems.register(modBus);
        FateSpellScrollItems.register(modBus);
        ModBlocks.register(modBus);
        com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.register(modBus);
        ModBlockEntities.register(modBus);
        ModEntities.register(modBus);
        ModEffects.register(modBus);
        ModParticles.register(modBus);
        ModScreens.register(modBus);
        ModWorldgen.register(modBus);
        AlchemyContent.register(modBus);
        HairContent.register(modBus);
        FateLootCondition.register(modBus);
        // The tab's contents read the item registers, which are also attached to this bus above.
        CREATIVE_MODE_TABS.register(modBus);
        PayloadChannel.register(modBus);
    }
}
