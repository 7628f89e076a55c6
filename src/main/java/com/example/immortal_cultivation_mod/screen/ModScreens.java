/*
 * Registers the mod's menu types through a deferred register, which the register method must
 * attach to the mod event bus. The suppliers run at registration, and get() on these entries, as
 * the menus' constructors call it, works only after that. Most entries build their client menu
 * from just the id and the inventory. DING is created through Forge's IForgeMenuType, so its
 * client menu also receives the buffer the server sent when opening.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's menu types. Each entry comes in with its class.
 */
public final class ModScreens {
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "immortal_cultivation_mod");

    public static final RegistryObject<MenuType<LingzhouCoreMenu>> LINGZHOU_CORE = MENU_TYPES.register("lingzhou_core",
            () -> new MenuType<>(LingzhouCoreMenu::new, FeatureFlags.f_244332_));
    /**
     * The client's ding menu takes its material slot count as an int read from the opening buffer,
     * so the server must write the ding's capacity there.
     */
    public static final RegistryObject<MenuType<DingMenu>> DING = MENU_TYPES.register("ding",
            () -> IForgeMenuType.create((id, inventory, buf) -> new DingMenu(id, inventory, buf.m_130242_())));
    public static final RegistryObject<MenuType<RestrictionTableMenu>> RESTRICTION_TABLE = MENU_TYPES.register(
            "restriction_table", () -> new MenuType<>(RestrictionTableMenu::new, FeatureFlags.f_244332_));
    public static final RegistryObject<MenuType<DebugWeaponEditorMenu>> DEBUG_WEAPON_EDITOR = MENU_TYPES.register(
            "debug_weapon_editor", () -> new MenuType<>(DebugWeaponEditorMenu::new, FeatureFlags.f_244332_));
    public static final RegistryObject<MenuType<TalismanDrawingMenu>> TALISMAN_DRAWING = MENU_TYPES.register(
            "talisman_drawing", () -> new MenuType<>(TalismanDrawingMenu::new, FeatureFlags.f_244332_));

    private ModScreens() {
    }

    public static void register(IEventBus modBus) {
        // Without this call none of the entries above is registered.
        MENU_TYPES.register(modBus);
    }
}
