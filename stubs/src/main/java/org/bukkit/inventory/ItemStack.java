package org.bukkit.inventory;

/** Stand-in for Bukkit's ItemStack; the project names it only as NPC-Lib's item type. */
public final class ItemStack {
}
