package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.Test;

/** BlueMap loaded: the mod's rental markers and its details on Flan's claim markers, read with `markers`. */
class BlueMapTest {
    private static final String GREEN = "line=rgba(0,255,0,0.8)";
    private static final String MAGENTA = "line=rgba(255,0,255,0.9)";

    @Test
    void plotMarkersFollowTheirPlotFromStartToDelete() throws IOException {
        StandInServer server = StandInServer.fresh("bluemap");
        // Saved before start: Bob and Carol rent plots (and are their claims' Co-Owners); rent is paid for today.
        Files.createDirectories(Path.of("flan_rent_data"));
        Files.writeString(Path.of("flan_rent_data", "rental_shops.json"), "[" + rented("Bobs", 25, "Bob") + "," + rented("Carols", 45, "Carol") + "]");
        server.run("claim Alice 20 0 29 9", "claim Alice 40 0 49 9", "group 25 5 Bob Co-Owner", "group 45 5 Carol Co-Owner",
            "claim Alice 60 0 69 9 minecraft:the_nether", "start", "join Alice 65 64 5 minecraft:the_nether", "as Alice flanrent create Hot 100 10",
            "tick 300");

        String markers = server.run("markers");
        String overworld = map(markers, "overworld");
        String nether = map(markers, "the_nether");
        String hot = line(nether, "rental_Hot");
        assertTrue(hot.contains("shape=[(60.0, 0.0), (70.0, 0.0), (70.0, 10.0), (60.0, 10.0)]") && hot.contains(GREEN) && hot.contains("Status: Available"), hot);
        assertNotNull(line(nether, "poi_rental_Hot"), nether);
        assertNull(line(overworld, "rental_Hot"), overworld);
        String bobs = line(overworld, "rental_Bobs");
        assertTrue(bobs.contains("shape=[(20.0, 0.0), (30.0, 0.0), (30.0, 10.0), (20.0, 10.0)]") && bobs.contains(MAGENTA) && bobs.contains("Renter: Bob"), bobs);

        // Bob gives his plot up; Alice evicts Carol through Flan, which frees the plot within 100 ticks.
        server.run("join Bob 25 64 5", "as Bob flanrent unclaim", "group 45 5 Carol none", "tick 100", "as Alice flanrent delete");
        markers = server.run("markers");
        assertTrue(line(markers, "rental_Bobs").contains(GREEN) && line(markers, "poi_rental_Bobs").contains("Status: Available"), markers);
        assertTrue(line(markers, "rental_Carols").contains(GREEN) && line(markers, "rental_Carols").contains("Status: Available"), markers);
        assertNull(line(markers, "rental_Hot"), markers);
        assertNull(line(markers, "poi_rental_Hot"), markers);
    }

    @Test
    void bluemapReloadBringsTheRentalMarkersBack() {
        StandInServer server = StandInServer.fresh("bluemap");
        String claimId = claimId(server.run("claim Alice 0 0 9 9"));
        String markers = server.run("start", "join Alice 5 64 5", "as Alice flanrent create Reloaded 100 10", "tick 300", "bluemap reload", "markers");
        // BlueMap dropped every marker: Flan's claim marker is new, without the plot's details yet.
        assertTrue(line(markers, claimId).contains("detail=Owner: Alice"), markers);
        assertTrue(line(markers, "rental_Reloaded").contains("Status: Available"), markers);
        assertNotNull(line(markers, "poi_rental_Reloaded"), markers);
    }

    @Test
    void flansClaimMarkerShowsThePlotsDetails() {
        StandInServer server = StandInServer.fresh("bluemap");
        String claimId = claimId(server.run("claim Alice 0 0 9 9"));
        String flan = line(server.run("start", "join Alice 5 64 5", "as Alice flanrent create Corner 100 10", "tick 300", "markers"), claimId);
        assertTrue(flan.contains("Corner") && flan.contains("Purchase Price:</b> 100 Currency") && flan.contains("Daily Rent:</b> 10 Currency")
            && flan.contains("AVAILABLE"), flan);
    }

    private static String rented(String name, int x, String renter) {
        return "{\"name\":\"" + name + "\",\"posX\":" + x + ",\"posY\":64,\"posZ\":5,\"renterUUID\":\"" + Player.offlineUUID(renter)
            + "\",\"renterName\":\"" + renter + "\",\"purchasePrice\":100,\"rentCost\":10,\"lastRentCollectionDate\":" + System.currentTimeMillis() + "}";
    }

    /** The id the console printed for a new claim ("Claim <id> <box>"). */
    private static String claimId(String out) {
        return out.substring(out.indexOf("Claim ") + 6).split(" ")[0];
    }

    /** One map's part of the markers listing. */
    private static String map(String markers, String id) {
        int from = markers.indexOf("map " + id + " ");
        int to = markers.indexOf("\nmap ", from);
        return markers.substring(from, to < 0 ? markers.length() : to);
    }

    /** The listing line of the marker with this key, or null. */
    private static String line(String markers, String key) {
        return markers.lines().filter(l -> l.startsWith("    " + key + ": ")).findFirst().orElse(null);
    }
}
