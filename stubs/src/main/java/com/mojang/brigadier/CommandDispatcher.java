// Stand-in for Mojang's Brigadier: parses, runs and completes commands over a tree of nodes.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /** Runs the command of the last node reached; fails when input was left over or that node has no command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        ParseResults<S> parse = parse(input, source);
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            // Brigadier words the empty-range case "Unknown command" and, when exactly one child
            // failed to parse, rethrows that child's error; this stub has only these two texts.
            String message = parse.getContext().getRange().isEmpty() ? "Unknown or incomplete command" : "Incorrect argument for command";
            throw new CommandSyntaxException(message, input, reader.getCursor());
        }
        CommandContext<S> context = parse.getContext().build(input);
        if (context.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new CommandContextBuilder<>(source, root, 0));
    }

    /** Tries every usable relevant child; prefers a parse that used all input. */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(contextSoFar.getSource())) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            child.parse(reader, context);
            context.withCommand(child.getCommand());
            // Brigadier throws an expected-separator error when the character after a parsed node
            // is not a space; this stub skips that character, whatever it is.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(contextSoFar, originalReader);
        potentials.sort(Comparator.comparing(p -> p.getReader().canRead()));
        return potentials.get(0);
    }

    /** Completions at the end of the parsed input, from every usable child of the node before the cursor. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContextBuilder<S> context = parse.getContext();
        String input = parse.getReader().getString();
        int cursor = input.length();
        CommandNode<S> parent = context.getRootNode();
        int start = context.getRange().getStart();
        List<ParsedCommandNode<S>> nodes = context.getNodes();
        if (!nodes.isEmpty()) {
            ParsedCommandNode<S> last = nodes.get(nodes.size() - 1);
            if (last.getRange().getEnd() < cursor) {
                parent = last.getNode();
                start = last.getRange().getEnd() + 1;
            } else {
                parent = nodes.size() > 1 ? nodes.get(nodes.size() - 2).getNode() : parent;
                start = last.getRange().getStart();
            }
        }
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child.canUse(context.getSource())) futures.add(child.listSuggestions(context.build(input), new SuggestionsBuilder(input, start)));
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> Suggestions.merge(input, futures.stream().map(CompletableFuture::join).toList()));
    }
}
