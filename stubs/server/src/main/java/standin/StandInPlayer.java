// Stand-in host (not a Bukkit class): an online player driven by console lines.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Set<String> permissions;
    private final boolean op;
    /**
     * Only 36 slots and a plain Inventory here; Bukkit gives a player a PlayerInventory that also
     * counts armour and off-hand slots.
     */
    private final Inventory inventory = new StandInInventory(this, 36, "Inventory");
    private final InventoryView ownView = new InventoryView(this, new StandInInventory(this, 5, "Crafting"), inventory, "Crafting");
    private volatile InventoryView openView;
    private volatile ItemStack cursor;
    private volatile boolean closing;

    /** permissions are matched without case; an op has every permission. */
    public StandInPlayer(StandInServer server, String name, UUID id, Set<String> permissions, boolean op) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.permissions = permissions;
        this.op = op;
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    @Override
    public boolean hasPermission(String permission) {
        // Any op passes here; in Bukkit an op is still refused a permission whose default is false
        // or that is set to false for the player.
        return op || permissions.contains(permission.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isOp() { return op; }

    /**
     * Always true here; in Bukkit a player joining for the first time gives false.
     */
    @Override
    public boolean hasPlayedBefore() { return true; }

    @Override
    public boolean isOnline() { return server.getPlayer(id) == this; }

    @Override
    public Player getPlayer() { return isOnline() ? this : null; }

    @Override
    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    @Override
    public Inventory getInventory() { return inventory; }

    /**
     * An empty cursor gives null here, where Bukkit gives an AIR stack.
     */
    @Override
    public ItemStack getItemOnCursor() { return cursor; }

    @Override
    public void setItemOnCursor(ItemStack item) {
        // The stack itself is kept, not a copy as in Bukkit, so later changes to it also change
        // the cursor.
        cursor = item == null || item.getType() == Material.AIR ? null : item;
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView view = openView;
        return view != null ? view : ownView;
    }

    /** The open top inventory's view, or null when only the player's own inventory is shown. */
    public InventoryView getOpenView() { return openView; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (openView != null) {
            closeInventory();
        }
        String title = inventory instanceof StandInInventory ? ((StandInInventory) inventory).getTitle() : "Chest";
        InventoryView view = new InventoryView(this, inventory, this.inventory, title);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        server.print("[" + name + "] opened: " + title);
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null || closing) {
            return;
        }
        closing = true;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closing = false;
        }
        server.print("[" + name + "] closed: " + view.getTitle());
        if (openView == view) {
            openView = null;
        }
    }

    /**
     * Console "click": a click (or shift-click) on a raw slot of the open view, the top inventory's
     * slots first and then the player's own, carried out unless cancelled. A shift-click moves the
     * item into the other inventory.
     */
    public void click(int rawSlot, boolean shift) {
        InventoryView view = openView;
        if (!hasSlot(view, rawSlot, inventory.getSize())) {
            return;
        }
        int topSize = view.getTopInventory().getSize();
        Inventory clicked = rawSlot < topSize ? view.getTopInventory() : inventory;
        Inventory other = rawSlot < topSize ? inventory : view.getTopInventory();
        // Raw slot topSize + n is own slot n here, with the hotbar (0 to 8) first; a Bukkit view
        // puts storage slots 9 to 35 right after the top and the hotbar last, so with a 27-slot
        // top, raw slot 27 is slot 0 here but slot 9 in Bukkit.
        int slot = rawSlot < topSize ? rawSlot : rawSlot - topSize;
        boolean hasItem = clicked.getItem(slot) != null && clicked.getItem(slot).getType() != Material.AIR;
        boolean hasCursor = cursor != null;
        InventoryAction action;
        if (shift) {
            action = hasItem ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
        } else if (hasItem) {
            action = hasCursor ? InventoryAction.SWAP_WITH_CURSOR : InventoryAction.PICKUP_ALL;
        } else {
            action = hasCursor ? InventoryAction.PLACE_ALL : InventoryAction.NOTHING;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, shift ? ClickType.SHIFT_LEFT : ClickType.LEFT, action);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || action == InventoryAction.NOTHING) {
            return;
        }
        ItemStack inSlot = clicked.getItem(slot);
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            if (inSlot != null) {
                Map<Integer, ItemStack> left = other.addItem(inSlot);
                clicked.setItem(slot, left.isEmpty() ? null : left.values().iterator().next());
            }
        } else {
            clicked.setItem(slot, cursor);
            setItemOnCursor(inSlot);
        }
    }

    /** Console "key": number key hotbar (0 to 8) pressed over a slot of the open top inventory, swapping the two items unless cancelled. */
    public void key(int slot, int hotbar) {
        InventoryView view = openView;
        if (!hasSlot(view, slot, 0)) {
            return;
        }
        Inventory top = view.getTopInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, slot, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, hotbar);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            ItemStack inSlot = top.getItem(slot);
            top.setItem(slot, inventory.getItem(hotbar));
            inventory.setItem(hotbar, inSlot);
        }
    }

    /** Console "drag": the item dragged onto one slot of the open top inventory, placed unless cancelled. */
    public void drag(int slot, ItemStack item) {
        InventoryView view = openView;
        if (!hasSlot(view, slot, 0)) {
            return;
        }
        Inventory top = view.getTopInventory();
        Map<Integer, ItemStack> newItems = new HashMap<>();
        newItems.put(slot, item);
        InventoryDragEvent event = new InventoryDragEvent(view, null, item, newItems);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            top.setItem(slot, item);
        }
    }

    /** Whether the view is open and has the slot in its top inventory or the extra slots after it; says why not otherwise. */
    private boolean hasSlot(InventoryView view, int slot, int extra) {
        if (view == null) {
            server.print("[" + name + "] view: none");
            return false;
        }
        if (slot < 0 || slot >= view.getTopInventory().getSize() + extra) {
            server.print("[" + name + "] no slot " + slot);
            return false;
        }
        return true;
    }

    /** Console "show": the open view's title and filled top slots. */
    public void show() {
        InventoryView view = openView;
        if (view == null) {
            server.print("[" + name + "] view: none");
            return;
        }
        server.print("[" + name + "] view: " + view.getTitle());
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            StringBuilder line = new StringBuilder("  " + slot + ": " + item.getType().name() + " x" + item.getAmount());
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            if (meta != null && meta.hasDisplayName()) {
                line.append(" name=").append(meta.getDisplayName());
            }
            if (meta != null && meta.hasLore()) {
                List<String> lore = meta.getLore();
                line.append(" lore=").append(String.join("|", lore));
            }
            server.print(line.toString());
        }
    }
}
