// Stand-in for Minecraft's LocalPlayer (not the real class): the client's player; messages shown
// to it are kept in order.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    /** What the chat shows, oldest first. */
    public final List<Component> messages = new ArrayList<>();

    public LocalPlayer(UUID uuid, ClientPacketListener connection) {
        super(uuid);
        this.connection = connection;
    }

    public void displayClientMessage(Component message, boolean overlay) {
        messages.add(message);
    }
}
