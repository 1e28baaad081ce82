/* Stand-in for NeoForge's bus event base class. */
package net.neoforged.bus.api;

public abstract class Event {
}
