// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.phys.HitResult;

/**
 * The client. The stand-in draws nothing and has no client world or connection; its player, level,
 * hit result, screen and connection stay unset until something sets them.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** player */
    public LocalPlayer f_91074_;
    /** level */
    public ClientLevel f_91073_;
    /** options */
    public final Options f_91066_ = new Options();
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer();
    /** font */
    public final Font f_91062_ = new Font();
    /** hitResult: what the crosshair is on */
    public HitResult f_91077_;
    /** screen */
    public Screen f_91080_;
    /** gameMode */
    public MultiPlayerGameMode f_91072_;
    private ClientPacketListener connection;
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final LanguageManager languageManager = new LanguageManager();

    /** setScreen: shows the screen, laid out for a 427 by 240 window, or none */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, 427, 240);
        }
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** getConnection: null while not connected to a server */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** Joins a server: the connection getConnection then gives; null leaves it. */
    public void setConnection(ClientPacketListener value) {
        connection = value;
    }

    /** getLanguageManager */
    public LanguageManager m_91102_() {
        return languageManager;
    }

    /** getBlockRenderer */
    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getBlockEntityRenderDispatcher */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }
}
