// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> implements net.minecraftforge.common.extensions.IForgeMenuType<T> {
    /** GENERIC_9x1 */
    public static final MenuType<ChestMenu> f_39957_ = chest(1);
    /** GENERIC_9x2 */
    public static final MenuType<ChestMenu> f_39958_ = chest(2);
    /** GENERIC_9x3 */
    public static final MenuType<ChestMenu> f_39959_ = chest(3);
    /** GENERIC_9x4 */
    public static final MenuType<ChestMenu> f_39960_ = chest(4);
    /** GENERIC_9x5 */
    public static final MenuType<ChestMenu> f_39961_ = chest(5);
    /** GENERIC_9x6 */
    public static final MenuType<ChestMenu> f_39962_ = chest(6);

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet flags) {
        this.constructor = constructor;
    }

    private static MenuType<ChestMenu> chest(int rows) {
        MenuType<ChestMenu>[] self = new MenuType[1];
        self[0] = new MenuType<>((id, inventory) -> new ChestMenu(self[0], id, inventory,
                new net.minecraft.world.SimpleContainer(rows * 9), rows), null);
        return self[0];
    }

    /** create: the client's menu for a container id */
    public T m_39985_(int containerId, Inventory inventory) {
        return constructor.m_39994_(containerId, inventory);
    }

    /** The client's menu built with the server's extra data, by a factory that reads it. */
    @Override
    public T create(int containerId, Inventory inventory, net.minecraft.network.FriendlyByteBuf data) {
        return constructor instanceof net.minecraftforge.network.IContainerFactory<T> factory
                ? factory.create(containerId, inventory, data) : constructor.m_39994_(containerId, inventory);
    }

    /** MenuSupplier */
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        /** create */
        T m_39994_(int containerId, Inventory inventory);
    }
}
