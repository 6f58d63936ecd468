package dev.lanlaro.neuronpc.libs.packetevents.packetevents.protocol.packettype;

/** Stand-in for packetevents' packet types: only those that the project and the stand-in server use. */
public final class PacketType {

    private PacketType() {
    }

    public static final class Status {

        public enum Client {
            REQUEST
        }
    }

    public static final class Play {

        public enum Client {
            INTERACT_ENTITY
        }
    }
}
