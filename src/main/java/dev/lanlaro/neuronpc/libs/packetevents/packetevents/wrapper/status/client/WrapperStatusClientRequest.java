/*
 * Wraps the status-phase request a client sends, which carries no fields, so reading, writing and
 * copying have nothing to transfer.
 */
package dev.lanlaro.neuronpc.libs.packetevents.packetevents.wrapper.status.client;

import dev.lanlaro.neuronpc.libs.packetevents.packetevents.event.PacketReceiveEvent;
import dev.lanlaro.neuronpc.libs.packetevents.packetevents.protocol.packettype.PacketType;
import dev.lanlaro.neuronpc.libs.packetevents.packetevents.wrapper.PacketWrapper;

public class WrapperStatusClientRequest extends PacketWrapper<WrapperStatusClientRequest> {

    public WrapperStatusClientRequest(PacketReceiveEvent event) {
        super(event);
    }

    /**
     * Creates an outgoing instance tagged with the status client REQUEST packet type.
     */
    public WrapperStatusClientRequest() {
        super(PacketType.Status.Client.REQUEST);
    }

    @Override
    public void read() {
    }

    @Override
    public void write() {
    }

    @Override
    public void copy(WrapperStatusClientRequest wrapper) {
    }

}
