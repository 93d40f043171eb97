// Stand-in host: Paper's command registrar over a Brigadier dispatcher, handed out by the COMMANDS
// lifecycle event. A label another root already owns is not taken; aliases are copies of the node.
package standin.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;

final class CommandRegistrar implements Commands {
    final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** Which plug-in registered each root label. */
    final Map<String, Plugin> owners = new ConcurrentHashMap<>();
    Plugin current;

    @Override public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    @Override
    public Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        // The description is ignored and no namespaced "plugin:label" form is added, both of which
        // Paper does.
        List<String> wanted = new ArrayList<>(List.of(node.getName()));
        wanted.addAll(aliases);
        Set<String> labels = new LinkedHashSet<>();
        for (String label : wanted) {
            if (dispatcher.getRoot().getChild(label) != null) continue;
            dispatcher.getRoot().addChild(label.equals(node.getName()) ? node : copy(node, label));
            if (current != null) owners.put(label, current);
            labels.add(label);
        }
        return Collections.unmodifiableSet(labels);
    }

    private static LiteralCommandNode<CommandSourceStack> copy(LiteralCommandNode<CommandSourceStack> node, String label) {
        LiteralArgumentBuilder<CommandSourceStack> alias = LiteralArgumentBuilder.<CommandSourceStack>literal(label)
                .requires(node.getRequirement()).executes(node.getCommand());
        for (CommandNode<CommandSourceStack> child : node.getChildren()) alias.then(child);
        return alias.build();
    }
}
