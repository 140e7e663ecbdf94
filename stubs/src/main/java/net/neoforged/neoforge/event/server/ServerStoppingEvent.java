package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

/** Stands in for NeoForge's ServerStoppingEvent: posted when the server begins to stop. */
public class ServerStoppingEvent extends Event {
}
