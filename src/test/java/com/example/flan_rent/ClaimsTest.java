/*
 * Runs console scripts through StandInServer and checks the chat replies of /flanrent create,
 * info, myrentals and delete, and what becomes of a plot when its Flan claim or its renter's
 * Co-Owner membership goes away. Claims are laid out by script lines before "start". Tests that
 * need a rented plot stop the server, edit the saved rental_shops.json with rent, then start a
 * second server with new StandInServer and repeat the claim lines. Assertions match each reply's
 * bracketed player name, plus "(failure)" on refusals.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.Test;

/** The plot rules of create, info, delete and myrentals, and the plots that Flan takes away. */
class ClaimsTest {
    /**
     * Alice's main claim, corners inclusive, from x,z 0 to 20; the players stand at (5, 5) inside
     * it.
     */
    private static final String WORLD = "claim Alice 0 0 20 20";

    @Test
    void createInOwnClaimAndOwnSubclaim() {
        StandInServer server = StandInServer.fresh("");
        // Carol's second claim, 105 to 110, becomes a subclaim of her first, so standing at (107,
        // 7) puts her inside the subclaim and info reports Subclaim, while Alice's Shop sits in a
        // main claim.
        String out = server.run(WORLD, "claim Carol 100 0 120 20", "claim Carol 105 5 110 10", "start",
            "join Alice 5 64 5", "as Alice flanrent create Shop 100 10",
            "join Carol 107 64 7", "as Carol flanrent create Stall 50 5", "as Carol flanrent info");
        assertTrue(out.contains("[Alice] [Flan Rent] Successfully created rental plot 'Shop'!"), out);
        assertTrue(out.contains("[Carol] [Flan Rent] Successfully created rental plot 'Stall'!"), out);
        assertTrue(out.contains("[Carol] Claim Type: Subclaim"), out);
    }

    @Test
    void createRefusals() {
        StandInServer server = StandInServer.fresh("");
        // Each step meets one refusal in turn: (200,200) is in no claim; (55,5) is Bob's; Sub is
        // created in the subclaim 5..10 and Again then finds it taken; (1,1) is the main claim,
        // which would mix levels with Sub; the second subclaim at (13,13) reuses the name Sub; "x"
        // and "-5" fail price parsing.
        String out = server.run(WORLD, "claim Alice 5 5 10 10", "claim Alice 12 12 15 15", "claim Bob 50 0 60 10", "start",
            "join Alice 200 64 200", "as Alice flanrent create Nowhere 1 1",
            "join Alice 55 64 5", "as Alice flanrent create Theft 1 1",
            "join Alice 7 64 7", "as Alice flanrent create Sub 1 1", "as Alice flanrent create Again 1 1",
            "join Alice 1 64 1", "as Alice flanrent create Main 1 1",
            "join Alice 13 64 13", "as Alice flanrent create Sub 1 1",
            "as Alice flanrent create Bad x 1", "as Alice flanrent create Neg -5 1");
        assertTrue(out.contains("[Alice] (failure) [Flan Rent] You must be in a Flan plot to create a rental plot!"), out);
        assertTrue(out.contains("[Alice] (failure) [Flan Rent] You must own this Flan plot to create a rental plot!"), out);
        assertTrue(out.contains("[Alice] (failure) [Flan Rent] You cannot mix rental plots at different hierarchy levels!"), out);
        assertTrue(out.contains("[Alice] (failure) [Flan Rent] A plot with the name 'Sub' already exists!"), out);
        assertTrue(out.contains("[Alice] (failure) [Flan Rent] This Flan plot already has a rental plot!"), out);
        assertTrue(out.contains("[Alice] (failure) [Flan Rent] Invalid price format"), out);
        assertTrue(out.contains("[Alice] (failure) [Flan Rent] Invalid price format: Currency amount cannot be negative"), out);
        // Sub succeeds once, so only the names that must never succeed are checked here.
        assertFalse(out.contains("'Main'!") || out.contains("'Again'!") || out.contains("'Neg'!"), out);
    }

    @Test
    void infoMyrentalsAndDelete() throws IOException {
        StandInServer server = StandInServer.fresh("");
        // The first server saves both plots on stop; rent then marks Kiosk as Bob's before the
        // second server reads the file.
        server.run(WORLD, "claim Alice 30 0 40 10", "start", "join Alice 5 64 5", "as Alice flanrent create Shop 100 10",
            "join Alice 35 64 5", "as Alice flanrent create Kiosk 100 10", "stop");
        rent("Kiosk", "Bob");
        server = new StandInServer("");
        // Bob does not own the claim, Kiosk is rented so Alice cannot delete it, Shop is vacant
        // and is deleted, and the last info finds nothing at (5, 5).
        String out = server.run(WORLD, "claim Alice 30 0 40 10", "start", "join Alice 5 64 5", "as Alice flanrent info", "as Alice flanrent myrentals",
            "join Bob 5 64 5", "as Bob flanrent delete", "join Alice 35 64 5", "as Alice flanrent delete",
            "join Alice 5 64 5", "as Alice flanrent delete", "as Alice flanrent info");
        assertTrue(out.contains("[Alice] Name: Shop\n[Alice] Type: Player-Owned\n[Alice] Claim Type: Main Claim"), out);
        // Player.offlineUUID derives the UUID from the name alone, so the expected owner can be
        // built without the server.
        assertTrue(out.contains("[Alice] Owner: " + Player.offlineUUID("Alice")), out);
        assertTrue(out.contains("[Alice] Purchase Price: 100 Currency"), out);
        assertTrue(out.contains("[Alice] Renter: None"), out);
        assertTrue(out.contains("Shop [VACANT]") && out.contains("Kiosk [RENTED]"), out);
        assertTrue(out.contains("[Bob] (failure) [Flan Rent] You must own this Flan plot to delete the rental plot!"), out);
        assertTrue(out.contains("[Alice] (failure) [Flan Rent] You cannot delete a rental plot that is currently being rented by Bob!"), out);
        assertTrue(out.contains("[Alice] [Flan Rent] Successfully deleted rental plot 'Shop'!"), out);
        assertTrue(out.contains("[Alice] (failure) [Flan Rent] There is no rental plot in this location!"), out);
    }

    @Test
    void plotOfARemovedClaimIsDroppedForGood() {
        StandInServer server = StandInServer.fresh("");
        // The claim is removed and ticks run before stop, so the restart shows whether the plot
        // was dropped from the saved data itself.
        server.run(WORLD, "start", "join Alice 5 64 5", "as Alice flanrent create Shop 100 10", "unclaim 5 5", "tick 2", "stop");
        server = new StandInServer("");
        String out = server.run(WORLD, "start", "join Alice 5 64 5", "as Alice flanrent info", "as Alice flanrent myrentals");
        assertTrue(out.contains("[Alice] (failure) [Flan Rent] There is no rental plot in this location!"), out);
        assertTrue(out.contains("[Alice] [Flan Rent] You do not own any rental plots."), out);
    }

    @Test
    void renterTakenOutOfCoOwnersNoLongerRents() throws IOException {
        StandInServer server = StandInServer.fresh("");
        server.run(WORLD, "start", "join Alice 5 64 5", "as Alice flanrent create Shop 100 10", "stop");
        rent("Shop", "Bob");
        server = new StandInServer("");
        // Bob joins the Co-Owner group before start, matching the saved renter; once he is taken
        // out, 100 ticks pass before info is asked again.
        String out = server.run(WORLD, "group 5 5 Bob Co-Owner", "start", "join Alice 5 64 5", "tick 100",
            "as Alice flanrent info", "group 5 5 Bob none", "tick 100", "as Alice flanrent info");
        assertTrue(out.contains("[Alice] Renter: Bob"), out);
        // Only the output after the echoed removal command is searched, so "Renter: None" must
        // appear after Bob leaves the group.
        assertTrue(out.substring(out.indexOf("group 5 5 Bob none")).contains("[Alice] Renter: None"), out);
    }

    /** Marks a saved plot as rented by a player, as a purchase leaves it (rent not yet due). */
    static void rent(String plot, String renter) throws IOException {
        // The file is read as text; no JSON parser is used.
        Path file = Path.of("flan_rent_data", "rental_shops.json");
        String json = Files.readString(file);
        // Needs the saved layout with a space after the colon; a plot name that is not found gives
        // -1 and the substring call throws.
        int at = json.indexOf("\"name\": \"" + plot + "\"");
        // The renter fields go just before the plot's name key, inside the same object. A
        // collection date of now means no rent is due when the next server starts.
        json = json.substring(0, at) + "\"renterUUID\": \"" + Player.offlineUUID(renter) + "\", \"renterName\": \"" + renter
            + "\", \"lastRentCollectionDate\": " + System.currentTimeMillis() + ", " + json.substring(at);
        Files.writeString(file, json);
    }
}
