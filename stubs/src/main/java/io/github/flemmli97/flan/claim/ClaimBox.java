// Stand-in for Flan's ClaimBox: a claim's inclusive block bounds.
package io.github.flemmli97.flan.claim;

public record ClaimBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
