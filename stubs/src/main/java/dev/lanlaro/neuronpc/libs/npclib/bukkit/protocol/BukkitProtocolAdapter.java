package dev.lanlaro.neuronpc.libs.npclib.bukkit.protocol;

import dev.lanlaro.neuronpc.libs.npclib.api.Npc;
import dev.lanlaro.neuronpc.libs.npclib.api.Platform;
import dev.lanlaro.neuronpc.libs.npclib.api.event.InteractNpcEvent;
import dev.lanlaro.neuronpc.libs.packetevents.packetevents.protocol.packettype.PacketType;

import org.bukkit.Bukkit;

/** Stand-in for NPC-Lib's packet adapter: turns the clients' use-entity packets into npc interactions. */
public final class BukkitProtocolAdapter {

    private BukkitProtocolAdapter() {
    }

    public static BukkitProtocolAdapter packetEvents() {
        return new BukkitProtocolAdapter();
    }

    /** Listens to the server's packets for the platform: a click on a tracked npc posts an InteractNpcEvent. */
    public void initialize(Platform<?, ?, ?, ?> platform) {
        Bukkit.getServer().addPacketListener(packet -> {
            if (packet.getPacketType() != PacketType.Play.Client.INTERACT_ENTITY) {
                return;
            }
            Npc<?, ?, ?, ?> npc = platform.npc(packet.getEntityId());
            if (npc != null) {
                InteractNpcEvent.Hand hand = packet.isMainHand() ? InteractNpcEvent.Hand.MAIN_HAND : InteractNpcEvent.Hand.OFF_HAND;
                platform.eventManager().post(new InteractNpcEvent(npc, packet.getPlayer(), hand));
            }
        });
    }
}
