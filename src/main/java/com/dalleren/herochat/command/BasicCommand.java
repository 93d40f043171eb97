/*
 * Base for commands: holds the metadata CommandHandler reads to match, authorize and bound a
 * command, set by subclass constructors through the setters, and leaves execute to the subclass.
 */
package com.dalleren.herochat.command;

public abstract class BasicCommand implements Command {
    private final String name;
    private String description = "";
    private String usage = "";
    /**
     * Empty means CommandHandler skips the permission check.
     */
    private String permission = "";
    /**
     * With no identifiers, CommandHandler can never match the command.
     */
    private String[] identifiers = new String[0];
    private int minArguments;
    private int maxArguments = Integer.MAX_VALUE;

    public BasicCommand(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getUsage() {
        return usage;
    }

    @Override
    public String getPermission() {
        return permission;
    }

    @Override
    public String[] getIdentifiers() {
        return identifiers;
    }

    @Override
    public int getMinArguments() {
        return minArguments;
    }

    @Override
    public int getMaxArguments() {
        return maxArguments;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setIdentifiers(String... identifiers) {
        // The varargs array is kept as given.
        this.identifiers = identifiers;
    }

    /**
     * Inclusive bounds on the words left after the identifier.
     */
    public void setArgumentRange(int min, int max) {
        this.minArguments = min;
        this.maxArguments = max;
    }
}
