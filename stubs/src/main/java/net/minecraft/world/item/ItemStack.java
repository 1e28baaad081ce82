/* Stand-in for Minecraft's item stack. */
package net.minecraft.world.item;

/**
 * Has no count, so only a null item makes a stack empty.
 */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public boolean isEmpty() {
        return item == null;
    }

    public Item getItem() {
        return item;
    }

    @Override
    public String toString() {
        return isEmpty() ? "0 air" : "1 " + item;
    }
}
