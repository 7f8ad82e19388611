// Stand-in for Minecraft's Registries: only the dimension registry key.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Registries {
    public static final ResourceKey<Object> DIMENSION = ResourceKey.create(null, ResourceLocation.tryParse("minecraft:dimension"));
}
