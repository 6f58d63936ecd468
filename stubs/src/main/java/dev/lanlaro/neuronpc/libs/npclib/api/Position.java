package dev.lanlaro.neuronpc.libs.npclib.api;

/** Stand-in for NPC-Lib's Position: where an npc stands, and the name of its world. */
public record Position(double x, double y, double z, float yaw, float pitch, String worldId) {
}
