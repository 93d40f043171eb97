// Stand-in for the Paper API: the registrar of Brigadier commands handed out by the COMMANDS
// lifecycle event.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface Commands extends Registrar {
    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    CommandDispatcher<CommandSourceStack> getDispatcher();

    /** Registers the node and its aliases; returns the labels really assigned (a label another root owns is not taken). */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases);

    default Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description) {
        return register(node, description, List.of());
    }
}
