package dev.lanlaro.neuronpc.libs.npclib.api.event;

import dev.lanlaro.neuronpc.libs.npclib.api.Npc;

/** Stand-in for NPC-Lib's event for a player's right-click on an npc, once per hand. */
public final class InteractNpcEvent {

    public enum Hand {
        MAIN_HAND, OFF_HAND
    }

    private final Npc<?, ?, ?, ?> npc;
    private final Object player;
    private final Hand hand;

    public InteractNpcEvent(Npc<?, ?, ?, ?> npc, Object player, Hand hand) {
        this.npc = npc;
        this.player = player;
        this.hand = hand;
    }

    public Npc<?, ?, ?, ?> npc() {
        return npc;
    }

    public Object player() {
        return player;
    }

    public Hand hand() {
        return hand;
    }
}
