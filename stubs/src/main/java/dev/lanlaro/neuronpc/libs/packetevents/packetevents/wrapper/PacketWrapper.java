package dev.lanlaro.neuronpc.libs.packetevents.packetevents.wrapper;

import dev.lanlaro.neuronpc.libs.packetevents.packetevents.event.PacketReceiveEvent;

/** Stand-in for packetevents' PacketWrapper: a typed packet that reads its fields from a received one. */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {

    private final Enum<?> packetType;

    /** Wraps a received packet and reads its fields. */
    public PacketWrapper(PacketReceiveEvent event) {
        this(event.getPacketType());
        read();
    }

    /** A new packet of the type, to be written. */
    public PacketWrapper(Enum<?> packetType) {
        this.packetType = packetType;
    }

    public abstract void read();

    public abstract void write();

    public abstract void copy(T wrapper);
}
