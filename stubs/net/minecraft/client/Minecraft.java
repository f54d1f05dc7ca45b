// Stand-in for Minecraft's client (not the real class): the level and player while connected, the
// open screen, and a thread-safe task queue that each tick runs before handling what the server
// sent, ticking the screen and posting ClientTickEvent.Post.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ResourceManager resourceManager = new ResourceManager() {
    };
    private ClientPacketListener connection;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Runs the task on the client thread, at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** This client only joins servers over a connection. */
    public boolean hasSingleplayerServer() {
        return false;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, 427, 240);
    }

    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        if (connection != null) connection.getConnection().receive(true, player);
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Joins a server: the level and player exist, client commands are registered, then LoggingIn. */
    public void login(Connection link, ClientLevel level, UUID id) {
        connection = new ClientPacketListener(link);
        player = new LocalPlayer(id, connection);
        this.level = level;
        ClientCommandHandler.init();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    public void logout() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        connection = null;
        player = null;
        level = null;
        screen = null;
    }

    /** A resource pack reload: every registered reload listener runs. */
    public void reloadResourcePacks() {
        reloadListeners.forEach(l -> l.reload(resourceManager));
    }
}
