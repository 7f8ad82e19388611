// Stand-in for FML's ModList: which mod ids are loaded, as the host set them.
package net.neoforged.fml;

import java.util.Set;

public class ModList {
    private static ModList instance = new ModList(Set.of());
    private final Set<String> loaded;

    private ModList(Set<String> loaded) {
        this.loaded = loaded;
    }

    public static ModList get() { return instance; }

    /** Host side: the loader fills the list once it has found the mods. */
    public static void setLoaded(Set<String> modIds) { instance = new ModList(Set.copyOf(modIds)); }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
}
