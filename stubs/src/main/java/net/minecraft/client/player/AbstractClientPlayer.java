// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A player as a client sees it: the local one or another. */
public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(Level level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0, profile);
    }
}
