// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Only the properties listed below exist in this stub, whereas the game's class declares many
 * more.
 */
public final class BlockStateProperties {
    /** OPEN */
    public static final BooleanProperty f_61446_ = BooleanProperty.m_61465_("open");
    /** PERSISTENT */
    public static final BooleanProperty f_61447_ = BooleanProperty.m_61465_("persistent");
    /** LIT */
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit");
    /** POWERED */
    public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered");
    /** AXIS */
    public static final EnumProperty<Direction.Axis> f_61365_ = EnumProperty.m_61587_("axis", Direction.Axis.class);
    /** FACING */
    public static final DirectionProperty f_61372_ = DirectionProperty.m_61549_("facing", Direction.values());
    /** HORIZONTAL_FACING */
    public static final DirectionProperty f_61374_ = DirectionProperty.m_61549_("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    /** DOUBLE_BLOCK_HALF */
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);
    /** DOOR_HINGE */
    public static final EnumProperty<DoorHingeSide> f_61394_ = EnumProperty.m_61587_("hinge", DoorHingeSide.class);
    /** NORTH */
    public static final BooleanProperty f_61368_ = BooleanProperty.m_61465_("north");
    /** EAST */
    public static final BooleanProperty f_61369_ = BooleanProperty.m_61465_("east");
    /** SOUTH */
    public static final BooleanProperty f_61370_ = BooleanProperty.m_61465_("south");
    /** WEST */
    public static final BooleanProperty f_61371_ = BooleanProperty.m_61465_("west");
    /** UP */
    public static final BooleanProperty f_61366_ = BooleanProperty.m_61465_("up");
    /** EAST_WALL */
    public static final EnumProperty<WallSide> f_155999_ = EnumProperty.m_61587_("east", WallSide.class);
    /** NORTH_WALL */
    public static final EnumProperty<WallSide> f_156000_ = EnumProperty.m_61587_("north", WallSide.class);
    /** SOUTH_WALL */
    public static final EnumProperty<WallSide> f_156001_ = EnumProperty.m_61587_("south", WallSide.class);
    /** WEST_WALL */
    public static final EnumProperty<WallSide> f_156002_ = EnumProperty.m_61587_("west", WallSide.class);
    /** WATERLOGGED */
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged");
    /** LEVEL */
    public static final IntegerProperty f_61422_ = IntegerProperty.m_61631_("level", 0, 15);
    /** AGE_15 */
    public static final IntegerProperty f_61416_ = IntegerProperty.m_61631_("age", 0, 15);

    private BlockStateProperties() {
    }
}
