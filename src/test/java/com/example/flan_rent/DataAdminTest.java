/*
 * Covers persistence and operator features: loading rental_shops.json and pending_payments.json in
 * an older layout and writing the added fields back, keeping pending payments across logins and
 * restarts, history order, operator-only admin plots, and choosing a currency from the settings
 * file, including after flanrentadmin reload. Each test writes its files after StandInServer.fresh
 * and then starts a new StandInServer that reads them.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.Test;

/** Saved data, settings and the operator commands. */
class DataAdminTest {
    private static final String WORLD = "claim Alice 0 0 20 20";

    /** A plot saved before dimensions and coin types were stored, rented by Bob, with two transactions. */
    private static void writeOldWorld() throws IOException {
        // Created 90,000,000 ms (25 hours) ago and last collected one second ago, so no rent falls
        // due at start; the dimension and coin type keys are absent on purpose.
        String bob = Player.offlineUUID("Bob").toString();
        long now = System.currentTimeMillis();
        Files.createDirectories(Path.of("flan_rent_data"));
        Files.writeString(Path.of("flan_rent_data", "rental_shops.json"), "[{\"name\": \"Shop\", \"posX\": 5, \"posY\": 64, \"posZ\": 5,"
            + " \"renterUUID\": \"" + bob + "\", \"renterName\": \"Bob\", \"createdDate\": " + (now - 90_000_000L) + ","
            + " \"purchasePrice\": 500, \"rentCost\": 50, \"lastRentCollectionDate\": " + (now - 1000) + ", \"isAdminClaimed\": false,"
            + " \"targetBankAccountUUID\": \"" + Player.offlineUUID("Alice") + "\","
            + " \"transactions\": [{\"playerUUID\": \"" + bob + "\", \"playerName\": \"Bob\", \"amount\": 500, \"shopName\": \"Shop\","
            + " \"type\": \"PURCHASE\", \"currency\": \"coins\", \"timestamp\": " + (now - 90_000_000L) + "},"
            + " {\"playerUUID\": \"" + bob + "\", \"playerName\": \"Bob\", \"amount\": 50, \"shopName\": \"Shop\","
            + " \"type\": \"CHARGE\", \"currency\": \"coins\", \"timestamp\": " + (now - 1000) + "}]}]");
        // One payment of 50 that Bob still owes for Shop.
        Files.writeString(Path.of("flan_rent_data", "pending_payments.json"),
            "{\"" + bob + "\": [{\"plotName\": \"Shop\", \"amount\": 50}]}");
    }

    @Test
    void dataSurvivesRestartWithMigrationsWrittenBack() throws IOException {
        StandInServer.fresh("lightmanscurrency");
        writeOldWorld();
        StandInServer server = new StandInServer("lightmanscurrency");
        server.run(WORLD, "team Guild Alice", "start");
        String saved = Files.readString(Path.of("flan_rent_data", "rental_shops.json"));
        // Just after start the file already holds the added dimension and gold coin type, so the
        // migration is saved at load.
        assertTrue(saved.contains("\"dimension\": \"minecraft:overworld\"") && saved.contains("\"lightmansCoinType\": \"lightmanscurrency:gold_coin\""), saved);
        server.run("join Alice 5 64 5", "as Alice flanrent setdefaultbank Guild", "stop");

        server = new StandInServer("lightmanscurrency");
        // The second restart repeats the claims and team; Kiosk, created after it, can only get
        // Guild as its bank from the default saved before the earlier stop.
        String out = server.run(WORLD, "claim Alice 30 0 40 10", "team Guild Alice", "start", "join Alice 5 64 5", "as Alice flanrent info",
            "join Alice 35 64 5", "as Alice flanrent create Kiosk 5g 1g", "as Alice flanrent info", "stop");
        assertTrue(out.contains("[Alice] Renter: Bob"), out);
        assertTrue(out.contains("[Alice] Landlord's Bank: [Team] Guild"), out);
        assertTrue(Files.readString(Path.of("flan_rent_data", "pending_payments.json")).contains("\"plotName\": \"Shop\""));
        assertTrue(Files.readString(Path.of("flan_rent_data", "rental_shops.json")).contains("\"type\": \"PURCHASE\""));
    }

    @Test
    void pendingPaymentThatStillFailsAtLoginIsKept() throws IOException {
        StandInServer.fresh("");
        writeOldWorld();
        // With no currency mod loaded, Bob's payment at join cannot go through, so the entry must
        // still be in the file after stop.
        new StandInServer("").run(WORLD, "start", "join Bob 5 64 5", "stop");
        assertTrue(Files.readString(Path.of("flan_rent_data", "pending_payments.json")).contains("\"plotName\": \"Shop\""));
    }

    @Test
    void historyNewestFirst() throws IOException {
        StandInServer.fresh("");
        writeOldWorld();
        String out = new StandInServer("").run(WORLD, "start", "join Bob 5 64 5", "as Bob flanrent history",
            "join Carol 50 64 50", "as Carol flanrent history");
        // CHARGE is 89,999,000 ms newer than PURCHASE, so newest first means it prints earlier;
        // charge > 0 also proves it was printed.
        int charge = out.indexOf("CHARGE | Shop | 50 Coins");
        int purchase = out.indexOf("PURCHASE | Shop | 500 Coins");
        assertTrue(charge > 0 && purchase > charge, out);
        assertTrue(out.contains("[Carol] (failure) [Flan Rent] You have no transaction history!"), out);
    }

    @Test
    void adminCreateForOperatorsOnly() {
        StandInServer server = StandInServer.fresh("");
        // "admin" makes a Flan admin claim; Bob is not an operator, so the command tree does not
        // offer flanrentadmin to him at all.
        String out = server.run("claim admin 0 0 20 20", "start", "op Alice", "join Alice 5 64 5", "join Bob 6 64 6",
            "as Bob flanrentadmin create Market 100 10", "as Alice flanrentadmin create Market 100 10", "as Alice flanrent info");
        assertTrue(out.contains("[Bob] (failure) Unknown or incomplete command"), out);
        assertTrue(out.contains("[Alice] [Flan Rent] Successfully created admin rental plot 'Market'!"), out);
        assertTrue(out.contains("[Alice] Type: Admin-Claimed") && out.contains("[Alice] Owner: Admin Claim"), out);
    }

    @Test
    void settingsChooseTheCurrencyAndReloadRereadsThem() {
        StandInServer.fresh("");
        // Both mods are loaded, so only currencyPreference decides which one prices the plot.
        StandInServer.writeConfig("{\"blueMapEnabled\": true, \"currencyPreference\": \"COBBLEDOLLARS\"}");
        StandInServer server = new StandInServer("numismatics,cobbledollars");
        String out = server.run(WORLD, "claim Alice 30 0 40 10", "start", "join Alice 5 64 5", "as Alice flanrent create Shop 100 10");
        assertTrue(out.contains("Purchase Price: 100 (100 CobbleDollars)"), out);
        // Rewritten while the server runs; reload makes the next create use Spurs without a
        // restart.
        StandInServer.writeConfig("{\"blueMapEnabled\": true, \"currencyPreference\": \"NUMISMATICS\"}");
        out = server.run("flanrentadmin reload", "join Alice 35 64 5", "as Alice flanrent create Kiosk 100 10");
        assertTrue(out.contains("Purchase Price: 100 (100 Spurs)"), out);
    }
}
