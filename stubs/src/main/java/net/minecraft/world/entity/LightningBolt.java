// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * A bolt. Its first tick sets fire where it stands, powers a lightning rod it strikes and cleans
 * the oxidized copper the rod stands on (or that it strikes); while it lasts it strikes the living
 * things around it, unless it is only a visual. It flashes one to three times, then goes. The
 * stand-in sets no fire around the bolt and cleans no copper beyond the struck block.
 */
public class LightningBolt extends Entity {
    private int life = 2;
    private int flashes;
    private boolean visualOnly;
    private ServerPlayer cause;
    private int blocksSetOnFire;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        flashes = f_19796_.m_188503_(3) + 1;
    }

    /** setVisualOnly */
    public void m_20874_(boolean value) {
        visualOnly = value;
    }

    /** setCause */
    public void m_20879_(ServerPlayer player) {
        cause = player;
    }

    /** getBlocksSetOnFire */
    public int m_147159_() {
        return blocksSetOnFire;
    }

    /** Forge's damage of a strike. */
    public float getDamage() {
        return 5.0F;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Level level = m_9236_();
        if (life == 2 && !level.f_46443_) {
            Difficulty difficulty = level.m_46791_();
            if (difficulty == Difficulty.NORMAL || difficulty == Difficulty.HARD) {
                spawnFire();
            }
            BlockPos strike = BlockPos.m_274561_(m_20185_(), m_20186_() - 1.0E-6D, m_20189_());
            BlockState struck = level.m_8055_(strike);
            BlockPos copper = strike;
            if (struck.m_60734_() instanceof LightningRodBlock rod) {
                rod.onLightningStrike(struck, level, strike);
                copper = strike.m_121945_(struck.m_61143_(LightningRodBlock.FACING).m_122424_());
            }
            if (level.m_8055_(copper).m_60713_(Blocks.f_152501_)) {
                level.m_46597_(copper, Blocks.COPPER_BLOCK.m_49966_());
            }
        }
        life--;
        if (life < 0) {
            if (flashes == 0) {
                m_146870_();
            } else if (life < -f_19796_.m_188503_(10)) {
                flashes--;
                life = 1;
                spawnFire();
            }
        }
        if (life >= 0 && !visualOnly && level instanceof ServerLevel server) {
            AABB around = new AABB(m_20185_() - 3.0D, m_20186_() - 3.0D, m_20189_() - 3.0D,
                    m_20185_() + 3.0D, m_20186_() + 9.0D, m_20189_() + 3.0D);
            for (Entity entity : level.m_6249_(this, around, Entity::m_6084_)) {
                if (!ForgeEventFactory.onEntityStruckByLightning(entity, this)) {
                    entity.m_8038_(server, this);
                }
            }
        }
    }

    /** Fire in the bolt's block, if it is air on sturdy ground and fire may spread. */
    private void spawnFire() {
        Level level = m_9236_();
        BlockPos pos = m_20183_();
        if (!visualOnly && !level.f_46443_ && level.m_46469_().m_46207_(GameRules.f_46131_)
                && level.m_8055_(pos).m_60795_()
                && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
            level.m_46597_(pos, Blocks.f_50083_.m_49966_());
            blocksSetOnFire++;
        }
    }
}
