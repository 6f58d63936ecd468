/*
 * Checks the plugin's commands, files and NPC handling on a fresh host: default files, help and
 * permissions, tab completion, create/list/info/edit/remove, finding the NPC a player looks at,
 * reload, and restart from npcs.yml. Most tests use try-with-resources so the server stops even on
 * failure, and each run call returns only the output printed since the previous call.
 */
package dev.lanlaro.neuronpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanlaro.neuronpc.libs.packetevents.packetevents.event.PacketReceiveEvent;
import dev.lanlaro.neuronpc.libs.packetevents.packetevents.protocol.packettype.PacketType;
import dev.lanlaro.neuronpc.libs.packetevents.packetevents.wrapper.status.client.WrapperStatusClientRequest;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class NeuroNPCTest {

    private static final String HELP = "[Alex] [NeuroNPC] NeuroNPC commands:";

    @Test
    void startWritesDefaultsAndStopDespawns() throws Exception {
        // This host is closed by hand so that the output printed while stopping can still be read
        // afterwards.
        Host host = Host.fresh();
        // run with no lines returns everything printed while the server started, including the
        // API-key warning about the default llm.yml.
        String start = host.run();
        assertTrue(start.contains("WARNING: API key is not set"), start);
        assertTrue(start.contains("NeuroNPC enabled successfully!"), start);
        // All three files are written by the first start.
        for (String file : new String[]{"llm.yml", "messages.yml", "npcs.yml"}) {
            assertTrue(Files.exists(Host.CONFIG.resolve(file)), file);
        }
        host.run("op Alex", "Alex /neuronpc create Bob");
        host.close();
        String stop = host.run();
        assertTrue(stop.contains("despawned npc #1 'Bob'"), stop);
        assertTrue(stop.contains("NeuroNPC disabled."), stop);
    }

    @Test
    void helpPermissionAndTabCompletion() throws Exception {
        try (Host host = Host.fresh()) {
            host.run("op Alex");
            assertTrue(host.run("Alex /neuronpc").contains(HELP));
            String unknown = host.run("Alex /neuronpc frob");
            assertTrue(unknown.contains(HELP) && unknown.contains("/neuronpc reload - "), unknown);
            // Bea is not op and lacks the list permission, while the console has it.
            assertEquals("[Bea] [NeuroNPC] You need the permission neuronpc.list.\n", host.run("Bea /neuronpc list"));
            assertEquals("[console] [NeuroNPC] NPCs: 0\n", host.run("console /neuronpc list"));
            // Only the subcommands starting with "re" are offered, in the order shown.
            assertEquals("[Alex] tab: [remove, reload]\n", host.run("Alex tab /neuronpc re"));
            assertEquals("[Alex] tab: [lookat]\n", host.run("Alex tab /neuronpc edit l"));
            // After name and skin, the next argument offered is the look-at-player flag.
            assertEquals("[Alex] tab: [true, false]\n", host.run("Alex tab /neuronpc create Bob Notch "));
        }
    }

    @Test
    void createListInfoEditRemove() throws Exception {
        try (Host host = Host.fresh()) {
            host.run("op Alex");
            // Creating needs a player's position, so the console is refused.
            assertEquals("[console] [NeuroNPC] Only players can use this command.\n", host.run("console /neuronpc create Bob"));
            assertTrue(host.run("Alex /neuronpc create Bob Notch a grumpy smith false").contains("[Alex] [NeuroNPC] NPC Bob created."));
            // Ann stands 3 blocks from Bob, so the later lookups have to pick the right one.
            host.run("Alex tp 3 64 0 0 0", "Alex /neuronpc create Ann");
            String file = Files.readString(Host.CONFIG.resolve("npcs.yml"));
            assertTrue(file.contains("personality: a grumpy smith") && file.contains("look-at-player: false") && file.contains("name: Ann"), file);
            String list = host.run("Alex /neuronpc list");
            assertTrue(list.contains("NPCs: 2") && list.contains(". Bob (world)") && list.contains(". Ann (world)"), list);

            // From 5 blocks behind Bob, looking at him along +Z.
            host.run("Alex tp 0 64 -5 0 0");
            String info = host.run("Alex /neuronpc info");
            assertTrue(info.contains("Skin: Notch") && info.contains("Personality: a grumpy smith")
                    && info.contains("Looks at players: false") && info.contains("Location: world 0.00 64.00 0.00"), info);

            // Editing despawns the NPC and spawns it again with the new values; the flag map in
            // the log shows look_at_player=true, and the upper-case TRUE is accepted.
            String edited = host.run("Alex /neuronpc edit personality a cheerful baker", "Alex /neuronpc edit lookat TRUE");
            assertTrue(edited.contains("despawned npc #1") && edited.contains("{look_at_player=true}")
                    && edited.contains("NPC Bob updated."), edited);
            assertTrue(host.run("Alex /neuronpc info").contains("Personality: a cheerful baker"));
            assertTrue(host.run("Alex /neuronpc edit lookat maybe").contains("lookat takes true or false."));
            // An unknown field gets the usage line.
            assertTrue(host.run("Alex /neuronpc edit colour red").contains("Look at an NPC and use"));
            file = Files.readString(Host.CONFIG.resolve("npcs.yml"));
            // After lookat TRUE the saved entry no longer holds false.
            assertTrue(file.contains("personality: a cheerful baker") && !file.contains("look-at-player: false"), file);

            assertTrue(host.run("Alex /neuronpc remove").contains("NPC Bob removed."));
            assertFalse(Files.readString(Host.CONFIG.resolve("npcs.yml")).contains("Bob"));
            assertTrue(host.run("Alex /neuronpc list").contains("NPCs: 1"));
        }
    }

    @Test
    void lookedAtTargetNeedsAimReachAndPrefersTheCloserNpc() throws Exception {
        try (Host host = Host.fresh()) {
            // Far stands where Alex started and Near at 0 64 -16, so from z = -20 facing +Z both
            // lie on the line of sight.
            host.run("op Alex", "Alex /neuronpc create Far", "Alex tp 0 64 -16 0 0", "Alex /neuronpc create Near");
            host.run("Alex tp 0 64 -20 0 0");
            // Near is 4 blocks away and Far 20, so the closer one wins.
            assertTrue(host.run("Alex /neuronpc info").contains("NPC Near:"));
            // Looking to -Z, away from both.
            host.run("Alex tp 0 64 -20 180 0");
            assertTrue(host.run("Alex /neuronpc info").contains("You are not looking at an NPC."));
            // Looking straight up from beside Near.
            host.run("Alex tp 1 64 -16 0 -90");
            assertTrue(host.run("Alex /neuronpc info").contains("You are not looking at an NPC."));
            // Far is 21 blocks away, beyond the 20-block reach.
            host.run("Alex tp 0 64 21 180 0");
            assertTrue(host.run("Alex /neuronpc edit name X").contains("Look at an NPC and use"));
        }
    }

    @Test
    void reloadReadsMessagesAndApiKeyAgain() throws Exception {
        try (Host host = Host.fresh()) {
            host.run("op Alex");
            // The quotes keep the value a YAML string.
            Host.edit("messages.yml", "reload-done", "'Fresh texts.'");
            Host.edit("llm.yml", "api-key", "sk-test");
            assertEquals("[Alex] [NeuroNPC] Fresh texts.\n", host.run("Alex /neuronpc reload"));
            Host.edit("llm.yml", "api-key", "OPENROUTER_API_KEY");
            assertTrue(host.run("Alex /neuronpc reload").contains("The API key is not set"));
        }
    }

    @Test
    void restartRestoresNpcsAndSkipsBadEntries() throws Exception {
        String id;
        try (Host host = Host.fresh()) {
            host.run("op Alex", "Alex /neuronpc create Bob Notch a grumpy smith false");
            // The NPC's UUID is taken from the second line of npcs.yml, with its indentation and
            // colon dropped.
            id = Files.readString(Host.CONFIG.resolve("npcs.yml")).lines().skip(1).findFirst().orElseThrow().strip().replace(":", "");
        }
        // Appends an invalid UUID key, an entry without a skin, one in an unloaded world, and one
        // with only a name, a skin and a position.
        Files.writeString(Host.CONFIG.resolve("npcs.yml"), """
                  not-a-uuid:
                    name: Broken
                  11111111-2222-3333-4444-555555555555:
                    name: Lost
                  22222222-2222-3333-4444-555555555555:
                    name: Elsewhere
                    skin: Elsewhere
                    world: world_nether
                  33333333-2222-3333-4444-555555555555:
                    name: Plain
                    skin: Plain
                    world: world
                    y: 64
                    z: 5
                """, java.nio.file.StandardOpenOption.APPEND);
        // A new Host without fresh keeps the files, so startup reads the edited npcs.yml.
        try (Host host = new Host()) {
            String start = host.run("op Alex");
            assertTrue(start.contains("Skipping invalid npc entry 'not-a-uuid'"), start);
            assertTrue(start.contains("Skipping invalid npc entry '11111111-2222-3333-4444-555555555555': skin is missing"), start);
            assertTrue(start.contains("Could not restore npc 'Elsewhere': world 'world_nether' is not loaded"), start);
            assertTrue(host.run("Alex tp 0 64 -5 0 0", "Alex /neuronpc info").contains("Personality: a grumpy smith"));
            // A missing personality and look flag take the defaults.
            String plain = host.run("Alex tp 0 64 8 180 0", "Alex /neuronpc info");
            assertTrue(plain.contains("Personality: Friendly and talkative.") && plain.contains("Looks at players: true"), plain);
            host.run("Alex /neuronpc remove");
            String file = Files.readString(Host.CONFIG.resolve("npcs.yml"));
            // Removing Plain rewrites the file, yet Bob and the unloaded Elsewhere entry are kept.
            assertTrue(file.contains(id) && file.contains("world: world_nether") && !file.contains("Plain"), file);
        }
    }

    @Test
    void statusRequestWrapperConstructs() {
        new WrapperStatusClientRequest();
        new WrapperStatusClientRequest(new PacketReceiveEvent(PacketType.Status.Client.REQUEST, null, 0, true));
    }
}
