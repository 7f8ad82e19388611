/*
 * Builds RentalShopData objects in memory, saves them with RentalShopDataManager.saveShops before
 * start, and checks balances after start, ticks and logins. rented places each plot 20 blocks
 * further along x and records its claim and Co-Owner lines in world; server replays those lines,
 * so every rented call must come before server. Plots were last collected a day and a minute ago,
 * so one rent is due at start. Each test then sets missedRents, pending payments or bank fields to
 * steer collection.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.PendingPaymentData;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.data.RentalShopDataManager;

import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;
import io.github.lightman314.lightmanscurrency.api.teams.TeamAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.Test;

/** Rent collected at start through each currency mod's stand-in, from plots saved as rented over a day ago. */
class RentCollectionTest {
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Keyed by plot name; the map's size gives the next plot's index along x.
     */
    private final Map<String, Object> shops = new HashMap<>();
    /** The saved world: each plot's claim, 20 blocks apart along x, and its renter's Co-Owner group. */
    private final List<String> world = new ArrayList<>();

    /** A plot at x = 20 * n + 5, z = 5, rented by renter; landlord null makes it an admin plot. */
    private RentalShopData rented(String name, String landlord, String renter, long rent) {
        // Read before the put: the first plot's claim spans 0..10 with its centre at 5, the second
        // 20..30 with its centre at 25.
        int x = shops.size() * 20;
        // Created three days ago with a purchase price four times the rent.
        RentalShopData shop = new RentalShopData(name, new BlockPos(x + 5, 64, 5), System.currentTimeMillis() - 3 * DAY, rent * 4, rent);
        shop.setAdminClaimed(landlord == null);
        shop.setShopCreator(landlord == null ? null : Player.offlineUUID(landlord));
        // The creator's UUID, which is null for admin plots.
        shop.setTargetBankAccount(shop.getShopCreatorUUID());
        shop.setRenter(Player.offlineUUID(renter), renter);
        // Just over one day, so exactly one rent is due at start.
        shop.lastRentCollectionDate = System.currentTimeMillis() - DAY - 60_000;
        shops.put(name, shop);
        world.add("claim " + (landlord == null ? "admin" : landlord) + " " + x + " 0 " + (x + 10) + " 10");
        world.add("group " + (x + 5) + " 5 " + renter + " Co-Owner");
        return shop;
    }

    /** A server on the saved plots: the world's lines, then lines (which hold the start). */
    private StandInServer server(String mods, boolean fresh) {
        // The shops are saved only on a fresh server; with fresh false the files from the previous
        // server are read again.
        StandInServer server = fresh ? StandInServer.fresh(mods) : new StandInServer(mods);
        if (fresh) RentalShopDataManager.saveShops(shops, null);
        // These lines run before the caller's own lines, which hold "start".
        server.run(world.toArray(String[]::new));
        return server;
    }

    @Test
    void rentDueIsCollectedAtStartFromTheRenterToTheLandlord() {
        rented("Shop", "Alice", "Bob", 100);
        String out = server("lightmanscurrency", true).run("money Bob 2g", "start", "balance Bob", "balance Alice");
        assertTrue(out.contains("Bob: 1g and 0 emeralds"), out);
        assertTrue(out.contains("Alice: 1g and 0 emeralds"), out);
    }

    @Test
    void doubleRentEvictionRefundAndMoneySinks() {
        // Bob already owes 10 as a pending payment, so with 100 he pays it and the new 10 (80
        // left) and Alice gets 20. Cid, one rent behind with only 5, is evicted with his balance
        // untouched. Hal has no account, so Dan keeps 100 and nothing is queued for him. Eve's
        // admin plot and Fay's plot with no target each take 10, which reaches no one.
        rented("double", "Alice", "Bob", 10).missedRents = 1;
        rented("evict", "Alice", "Cid", 10).missedRents = 1;
        rented("refund", "Hal", "Dan", 10);
        rented("admin", null, "Eve", 10);
        rented("notarget", "Alice", "Fay", 10).targetBankAccountUUID = null;
        StandInServer server = server("numismatics", true);
        PendingPaymentData.save(Map.of(Player.offlineUUID("Bob").toString(), List.of(new PendingPaymentData.PendingPaymentEntry("double", 10))));
        String out = server.run("money Alice 0", "money Bob 100", "money Cid 5", "money Dan 100",
            "money Eve 100", "money Fay 100", "start", "tick 1", "balance Alice", "balance Bob", "balance Cid", "balance Dan",
            "balance Hal", "balance Eve", "balance Fay", "join Cid 25 64 5", "as Cid flanrent myplots");
        assertTrue(out.contains("Bob: 80 spurs"), out);
        assertTrue(out.contains("Alice: 20 spurs"), out);
        assertTrue(out.contains("Cid: 5 spurs"), out);
        assertTrue(out.contains("[Cid] [Flan Rent] You have not claimed any rental shops."), out);
        assertTrue(out.contains("Dan: 100 spurs") && out.contains("Hal: no account"), out);
        assertEquals(List.of(), AdminCommands.getPendingPayments(Player.offlineUUID("Dan")));
        assertTrue(out.contains("Eve: 90 spurs") && out.contains("Fay: 90 spurs"), out);
    }

    @Test
    void rentGoesFromTheRentersAccountOrTeamToTheLandlordsTeamAtStartLoginAndRetry() {
        // Team ids follow the order of the team lines: Corp is 0 and Guild is 1.
        rented("start", "Alice", "Bob", 100).lightmansCurrencyTeamID = 0;
        for (String renter : List.of("Cid", "Dan")) {
            RentalShopData shop = rented(renter.toLowerCase(), "Alice", renter, 100);
            shop.lightmansCurrencyTeamID = 0;
            // Nothing is due from these two now; only the pending 100 from the missed rent is
            // owed.
            shop.lastRentCollectionDate = System.currentTimeMillis();
            shop.missedRents = 1;
            // Dan pays from Guild, id 1; Cid's -1 sends his payment from his own account.
            shop.renterLightmansCurrencyTeamID = renter.equals("Dan") ? 1 : -1;
        }
        world.addAll(List.of("team Corp Alice", "team Guild Dan", "money Bob 2g", "money Cid 2g", "money Dan 2g"));
        StandInServer server = server("lightmanscurrency", true);
        PendingPaymentData.save(Map.of(Player.offlineUUID("Cid").toString(), List.of(new PendingPaymentData.PendingPaymentEntry("cid", 100)),
            Player.offlineUUID("Dan").toString(), List.of(new PendingPaymentData.PendingPaymentEntry("dan", 100))));
        // 300 in core units, which is 3g at 100 per gold coin.
        TeamAPI.getApi().GetTeam(false, 1).getBankAccount().depositMoney(CoinValue.fromNumber("main", 300));
        // Bob pays at start and Cid at login; Dan never joins, so his payment is taken during the
        // tick, from Guild rather than his own 2g. Corp ends with 3 × 100 = 300 and Guild with 300
        // - 100 = 200.
        String out = server.run("start", "balance Bob", "join Cid 25 64 5", "tick 1", "balance Cid", "balance Dan");
        assertTrue(out.contains("Bob: 1g and") && out.contains("Cid: 1g and") && out.contains("Dan: 2g and"), out);
        assertEquals(300, teamBank(0));
        assertEquals(200, teamBank(1));
    }

    private static long teamBank(long team) {
        return TeamAPI.getApi().GetTeam(false, team).getBankAccount().getMoneyStorage().valueOf("main").getCoreValue();
    }

    @Test
    void missedRentIsQueuedAndPaidAtTheRentersNextLogin() {
        // Bob has no money at start, so the rent fails, is counted as missed and queued as a
        // pending 10.
        rented("Shop", "Alice", "Bob", 10);
        StandInServer server = server("cobbledollars", true);
        String out = server.run("start", "tick 1", "join Alice 5 64 5", "as Alice flanrent info");
        assertTrue(out.contains("Behind on Payments: Yes - 1 missed rent(s)"), out);
        assertEquals(10, AdminCommands.getPendingPayments(Player.offlineUUID("Bob")).get(0).amount);

        // At login Bob pays the 10 from his 50, leaving 40, which clears the missed rent and the
        // queue.
        out = server.run("money Bob 50", "join Bob 5 64 5", "balance Bob", "balance Alice", "as Alice flanrent info");
        assertTrue(out.contains("Bob: 40 CobbleDollars"), out);
        assertTrue(out.contains("Alice: 10 CobbleDollars"), out);
        assertTrue(out.contains("Behind on Payments: No"), out);
        assertEquals(List.of(), AdminCommands.getPendingPayments(Player.offlineUUID("Bob")));
    }

    @Test
    void pricesSavedInWholeUnitsBecomeImpactorCentsAndBackWithoutIt() {
        RentalShopData shop = rented("Shop", "Alice", "Bob", 3);
        // Prices set in whole units: 12 to buy, 3 per day.
        shop.purchasePrice = 12;
        String out = server("impactor", true).run("money Bob 5", "start", "balance Bob", "balance Alice",
            "join Alice 5 64 5", "as Alice flanrent info", "stop");
        // Under Impactor, $3.00 of rent leaves Bob $2.00, and the price reads $12.00.
        assertTrue(out.contains("Bob: $2.00") && out.contains("Alice: $3.00"), out);
        assertTrue(out.contains("Purchase Price: $12.00"), out);

        // The same saved plot, read again under Numismatics, shows 12 and 3 Spurs.
        out = server("numismatics", false).run("start", "join Alice 5 64 5", "as Alice flanrent info");
        assertTrue(out.contains("Purchase Price: 12 Spurs") && out.contains("Rent Cost: 3 Spurs"), out);
    }
}
