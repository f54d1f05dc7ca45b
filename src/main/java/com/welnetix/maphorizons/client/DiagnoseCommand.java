/*
 * Registers a client-only command tree, the literal maphorizons with the child diagnose. Running
 * it sends two translated success lines to the caller: one with Diagnostics.summary() and one with
 * ExploredClient.describe(). It returns 1 to Brigadier as the success count.
 */
package com.welnetix.maphorizons.client;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/** The client command {@code /maphorizons diagnose}: the hook's counters and the sync state. */
final class DiagnoseCommand {

    private DiagnoseCommand() {}

    static void register(RegisterClientCommandsEvent event) {
        // Only the diagnose branch has executes, so a bare maphorizons has no action of its own.
        event.getDispatcher().register(Commands.literal("maphorizons")
                .then(Commands.literal("diagnose").executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.translatable(
                            "maphorizons.diagnose.counters", Diagnostics.summary()), false);
                    ctx.getSource().sendSuccess(() -> Component.translatable(
                            "maphorizons.diagnose.sync", ExploredClient.describe()), false);
                    return 1;
                })));
    }
}
