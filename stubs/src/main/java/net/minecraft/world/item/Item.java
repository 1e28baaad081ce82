/* Stand-in for Minecraft's item: its id is its string form. */
package net.minecraft.world.item;

public record Item(String id) {
    @Override
    public String toString() {
        return id;
    }
}
