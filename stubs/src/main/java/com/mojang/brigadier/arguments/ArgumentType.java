// Stand-in for Mojang's Brigadier: reads one argument value from the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;

public interface ArgumentType<T> {
    /**
     * Brigadier's parse declares CommandSyntaxException; this one declares none.
     */
    T parse(StringReader reader);
}
