// Stand-in for Mojang's Brigadier: a command body run when its node is reached.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    /**
     * Brigadier's run declares CommandSyntaxException; this one declares none.
     */
    int run(CommandContext<S> context);
}
