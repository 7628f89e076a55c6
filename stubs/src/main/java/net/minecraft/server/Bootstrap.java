// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.server;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;
import net.minecraft.world.item.Items;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    /** bootStrap: fills the vanilla registries */
    public static synchronized void m_135870_() {
        if (!done) {
            done = true;
            Attributes.f_22276_.m_22082_();
            Items.f_41852_.m_5456_();
            EntityType.PLAYER.m_20615_(null);
            ForgeMod.BLOCK_REACH.getId();
        }
    }
}
