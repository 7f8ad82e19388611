/*
 * Starts a server with no currency mod and checks that /flanrent answers a player, refuses the
 * console, and leaves the plot file on disk.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModLoadTest {
    @Test
    void modLoadsThroughTheStandInHostAndFlanrentAnswers() {
        StandInServer server = StandInServer.fresh("");
        // "flanrent info" without "as" is sent from the console.
        String out = server.run("start", "join Alice 0 64 0", "as Alice flanrent myplots", "flanrent info", "stop");
        assertTrue(out.contains("[Alice] [Flan Rent] You have not claimed any rental shops."), out);
        assertTrue(out.contains("[Console] (failure) [Flan Rent] This command can only be run by a player!"), out);
        assertTrue(java.nio.file.Files.exists(java.nio.file.Path.of("flan_rent_data", "rental_shops.json")));
    }
}
