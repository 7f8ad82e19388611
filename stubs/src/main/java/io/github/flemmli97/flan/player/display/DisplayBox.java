// Stand-in for Flan's DisplayBox: what Flan draws of a claim, here only its box.
package io.github.flemmli97.flan.player.display;

import io.github.flemmli97.flan.claim.ClaimBox;

public class DisplayBox {
    private final ClaimBox box;

    public DisplayBox(ClaimBox box) {
        this.box = box;
    }

    public ClaimBox box() { return box; }
}
