/*
 * Lets a player join the integrated server even when an entity of the same name is already listed,
 * as long as that entity is a FakePlayer whose class or a superclass has the name in
 * REINCARNATED_PLAYER_CLASS. The name lookup inside canPlayerLogin is redirected so that such an
 * entity reads as absent, and any other match is passed on unchanged.
 */
package com.example.immortal_cultivation_mod.mixin;

import net.minecraft.client.server.IntegratedPlayerList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(IntegratedPlayerList.class)
public abstract class IntegratedPlayerListMixin {

    /**
     * Matched by class name, so the class is never referenced directly and need not be loadable.
     */
    private static final String REINCARNATED_PLAYER_CLASS = "cn.reincarnationjade.entity.ReincarnatedPlayer";

    @Redirect(
            method = "canPlayerLogin",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/server/IntegratedPlayerList;getPlayerByName(Ljava/lang/String;)Lnet/minecraft/server/level/ServerPlayer;")
    )
    private ServerPlayer immortalCultivation$ignoreReincarnationBodyNameCollision(IntegratedPlayerList playerList, String name) {
        ServerPlayer existing = playerList.m_11255_(name);
        return immortalCultivation$isReincarnatedBody(existing) ? null : existing;
    }

    @Unique
    private static boolean immortalCultivation$isReincarnatedBody(ServerPlayer player) {
        // Null and non-FakePlayer matches return false at once, so ordinary players still block a
        // duplicate name.
        if (player == null || !(player instanceof FakePlayer)) {
            return false;
        }
        // Walks every superclass up to Object, so subclasses of the named class match as well.
        for (Class<?> type = player.getClass(); type != null; type = type.getSuperclass()) {
            if (REINCARNATED_PLAYER_CLASS.equals(type.getName())) {
                return true;
            }
        }
        return false;
    }
}
