/* Stand-in for Minecraft's registry access, passed through to Cobblemon's storage. */
package net.minecraft.core;

public class RegistryAccess {
}
