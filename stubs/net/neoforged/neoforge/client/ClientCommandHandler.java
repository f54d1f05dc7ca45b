// Stand-in for NeoForge's ClientCommandHandler (not the real class): client commands are
// registered through RegisterClientCommandsEvent at each login and run from the chat line.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private ClientCommandHandler() {}

    public static void init() {
        dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
    }

    /** Runs a chat line without its leading slash; feedback and errors go to the player's chat. */
    public static boolean runCommand(String command) {
        var player = Minecraft.getInstance().player;
        try {
            dispatcher.execute(command, new CommandSourceStack(m -> player.displayClientMessage(m, false)));
            return true;
        } catch (CommandSyntaxException e) {
            player.displayClientMessage(Component.literal(e.getMessage()), false);
            return false;
        }
    }
}
