// Stand-in for Minecraft's Style: only the hover event.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style(null);
    private final HoverEvent hoverEvent;

    private Style(HoverEvent hoverEvent) {
        this.hoverEvent = hoverEvent;
    }

    public Style withHoverEvent(HoverEvent hoverEvent) { return new Style(hoverEvent); }

    public HoverEvent getHoverEvent() { return hoverEvent; }
}
