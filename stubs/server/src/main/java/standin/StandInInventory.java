// Stand-in for the Bukkit API (not served by any registry): the Inventory made by Bukkit.createInventory.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots hold copies of the items set; empty slots are null. Compared by identity. */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public String getTitle() { return title; }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int slot) { return slots[slot]; }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType() == Material.AIR || item.getAmount() < 1 ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() { return slots.clone(); }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public void clear() { Arrays.fill(slots, null); }

    @Override
    public InventoryHolder getHolder() { return holder; }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // Bukkit first fills partial stacks of a similar item up to the stack limit and may
            // split an item; here each item takes one whole empty slot and never merges.
            int free = Arrays.asList(slots).indexOf(null);
            if (free < 0) {
                leftovers.put(i, items[i]);
            } else {
                setItem(free, items[i]);
            }
        }
        return leftovers;
    }

    @Override
    public boolean isEmpty() { return Arrays.stream(slots).allMatch(item -> item == null); }

    @Override
    public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
