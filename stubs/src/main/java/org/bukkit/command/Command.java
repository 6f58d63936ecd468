package org.bukkit.command;

/** Stand-in for Bukkit's Command: a command declared in plugin.yml, with its executor and tab completer. */
public class Command {

    private final String name;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public Command(String name) {
        this.name = name;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** Runs the command for the sender, as the server does when it is typed. */
    public void execute(CommandSender sender, String[] args) {
        executor.onCommand(sender, this, name, args);
    }

    public java.util.List<String> tabComplete(CommandSender sender, String[] args) {
        return tabCompleter.onTabComplete(sender, this, name, args);
    }
}
