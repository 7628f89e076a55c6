// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A living entity with a mind of its own, which can be switched off: its goals, registered on the
 * server, a target, and a player's use of it.
 */
public class Mob extends LivingEntity {
    private boolean noAi;
    private boolean persistenceRequired;
    private LivingEntity target;
    /** goalSelector */
    public final GoalSelector f_21345_ = new GoalSelector();
    /** targetSelector */
    public final GoalSelector f_21346_ = new GoalSelector();
    /** navigation */
    protected PathNavigation f_21344_ = new PathNavigation(this);
    /** lookControl */
    protected LookControl f_21365_ = new LookControl(this);
    /** moveControl */
    protected MoveControl f_21342_ = new MoveControl(this);
    /** xpReward */
    protected int f_21364_;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        if (level != null && !level.f_46443_) {
            m_8099_();
        }
    }

    /** registerGoals */
    protected void m_8099_() {
    }

    /** createMobAttributes: the attributes not given stay at their defaults */
    public static AttributeSupplier.Builder m_21552_() {
        return new AttributeSupplier.Builder();
    }

    /** getMoveControl */
    public MoveControl m_21566_() {
        return f_21342_;
    }

    /** setSpeed: also its forward input */
    @Override
    public void m_7910_(float value) {
        super.m_7910_(value);
        f_20902_ = value;
    }

    /** setNoAi */
    public void m_21557_(boolean value) {
        noAi = value;
    }

    /** getTarget */
    public LivingEntity m_5448_() {
        return target;
    }

    /** setTarget */
    public void m_6710_(LivingEntity value) {
        target = value;
    }

    /** getLookControl */
    public LookControl m_21563_() {
        return f_21365_;
    }

    /** getNavigation */
    public PathNavigation m_21573_() {
        return f_21344_;
    }

    /** isNoAi */
    public boolean m_21525_() {
        return noAi;
    }

    /** setPersistenceRequired */
    public void m_21530_() {
        persistenceRequired = true;
    }

    /** removeWhenFarAway: unless it must persist */
    public boolean m_6785_(double distanceToClosestPlayer) {
        return !persistenceRequired;
    }

    /** interact: the mob's own answer to a player's use */
    @Override
    public final InteractionResult m_6096_(Player player, InteractionHand hand) {
        return m_6071_(player, hand);
    }

    /** mobInteract */
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** doHurtTarget: a melee blow with its attack damage */
    public boolean m_7327_(Entity target) {
        return target.m_6469_(m_269291_().m_269333_(this), (float) m_21133_(Attributes.f_22281_));
    }
}
