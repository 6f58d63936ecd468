/*
 * Entity ids start at 1 and go up by one per npc; untrack logs only if the id was tracked, and
 * every posted event reaches all handlers, whatever class was passed to registerEventHandler.
 */
package dev.lanlaro.neuronpc.libs.npclib.api;

import dev.lanlaro.neuronpc.libs.npclib.api.event.InteractNpcEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

/** Stand-in for NPC-Lib's platform: builds npcs, tracks the spawned ones by entity id and posts their events. */
public final class Platform<W, P, I, E> {

    private final AtomicInteger lastEntityId = new AtomicInteger();
    private final Map<Integer, Npc<W, P, I, E>> tracked = new ConcurrentHashMap<>();
    private final EventManager eventManager = new EventManager();
    private final Function<String, W> worlds;
    private final Consumer<String> log;

    public Platform(Function<String, W> worlds, Consumer<String> log) {
        this.worlds = worlds;
        this.log = log;
    }

    public Npc.Builder<W, P, I, E> newNpcBuilder() {
        return new Npc.Builder<>(this);
    }

    public EventManager eventManager() {
        return eventManager;
    }

    /** The tracked npc of that entity id, or null. */
    public Npc<W, P, I, E> npc(int entityId) {
        return tracked.get(entityId);
    }

    int nextEntityId() {
        return lastEntityId.incrementAndGet();
    }

    W world(String worldId) {
        return worlds.apply(worldId);
    }

    void track(Npc<W, P, I, E> npc) {
        tracked.put(npc.entityId(), npc);
        log.accept("spawned " + npc);
    }

    void untrack(Npc<W, P, I, E> npc) {
        if (tracked.remove(npc.entityId()) != null) {
            log.accept("despawned " + npc);
        }
    }

    public static final class EventManager {

        private final List<Consumer<InteractNpcEvent>> interactHandlers = new CopyOnWriteArrayList<>();

        public void registerEventHandler(Class<InteractNpcEvent> type, Consumer<InteractNpcEvent> handler) {
            interactHandlers.add(handler);
        }

        public void post(InteractNpcEvent event) {
            interactHandlers.forEach(handler -> handler.accept(event));
        }
    }
}
