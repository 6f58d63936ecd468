package dev.lanlaro.neuronpc.libs.packetevents.packetevents.event;

/**
 * Stand-in for packetevents' PacketReceiveEvent: a packet from a player's client, with the fields of a
 * use-entity packet (the entity clicked and whether with the main hand).
 */
public final class PacketReceiveEvent {

    private final Enum<?> packetType;
    private final Object player;
    private final int entityId;
    private final boolean mainHand;

    public PacketReceiveEvent(Enum<?> packetType, Object player, int entityId, boolean mainHand) {
        this.packetType = packetType;
        this.player = player;
        this.entityId = entityId;
        this.mainHand = mainHand;
    }

    public Enum<?> getPacketType() {
        return packetType;
    }

    public Object getPlayer() {
        return player;
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean isMainHand() {
        return mainHand;
    }
}
