// Stand-in for Create Numismatics' BankSavedData: the bank accounts a server keeps in its saved data.
package dev.ithundxr.createnumismatics.content.backend;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class BankSavedData {
    /** Each server's data, as the real one lives in the overworld's saved data. */
    private static final Map<MinecraftServer, BankSavedData> SAVED = new HashMap<>();
    private final Map<UUID, BankAccount> accounts = new HashMap<>();
    private boolean dirty;

    public static BankSavedData load(MinecraftServer server) {
        return SAVED.computeIfAbsent(server, s -> new BankSavedData());
    }

    public Map<UUID, BankAccount> getAccounts() { return accounts; }

    /** Marks the data to be written with the world. */
    public void setDirty() { dirty = true; }
}
