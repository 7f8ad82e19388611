/*
 * Checks the currency-dependent commands under each currency mod named to StandInServer.fresh: how
 * create echoes prices, what claim and unclaim do to balances and Flan's Co-Owner group, refusals
 * for bad prices or short funds, and Lightman's Currency player and team banks. Prices are typed
 * in the mod's own units and echoed as the stored whole number, with the formatted value in
 * brackets. coOwners reads Flan's storage directly, so membership is checked without going through
 * chat.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.flemmli97.flan.claim.ClaimStorage;

import java.util.List;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** create, claim, unclaim, setbank and setdefaultbank through each currency mod's stand-in. */
class CurrencyCommandsTest {
    private static final String ALICE_PLOT = "claim Alice 0 0 10 10";

    /**
     * Looks up the claim at (5, 64, 5), inside ALICE_PLOT, in the running server's overworld, so
     * it only works after a run that contains "start" and while that claim exists.
     */
    private static List<String> coOwners(StandInServer server) {
        return ClaimStorage.get(server.main.server().overworld()).getClaimAt(new BlockPos(5, 64, 5))
            .playersFromGroup(server.main.server(), "Co-Owner");
    }

    @Test
    void createShowsPricesInTheLoadedModsFormat() {
        // "5g" is stored as 500 and "1g" as 100, so one gold coin counts as 100 here; a trailing
        // "emeralds" selects that coin, and info then prints the amount without brackets.
        String out = StandInServer.fresh("lightmanscurrency").run(ALICE_PLOT, "claim Alice 20 0 30 10", "start",
            "join Alice 5 64 5", "as Alice flanrent create Shop 5g 1g",
            "join Alice 25 64 5", "as Alice flanrent create Stall 1000 10 emeralds", "as Alice flanrent info");
        assertTrue(out.contains("Purchase Price: 500 (5 Gold Coins)"), out);
        assertTrue(out.contains("Rent Cost: 100 (1 Gold Coin)"), out);
        assertTrue(out.contains("Purchase Price: 1000 (1000 Emeralds)"), out);
        assertTrue(out.contains("[Alice] Purchase Price: 1000 Emeralds"), out);

        // Impactor prices are stored in cents: 9.99 becomes 999 and 0.50 becomes 50.
        out = StandInServer.fresh("impactor").run(ALICE_PLOT, "start", "join Alice 5 64 5", "as Alice flanrent create Shop 9.99 0.50");
        assertTrue(out.contains("Purchase Price: 999 ($9.99)"), out);
        assertTrue(out.contains("Rent Cost: 50 ($0.50)"), out);
    }

    @Test
    void claimTakesThePriceFromTheBuyersLightmansBankAndUnclaimGivesThePlotBack() {
        StandInServer server = StandInServer.fresh("lightmanscurrency");
        // Bob holds 7g and 30 emeralds; the 5g purchase leaves him 2g and 30 emeralds and gives
        // Alice 5g. The 1g rent is not taken at purchase.
        String out = server.run(ALICE_PLOT, "money Bob 7g", "money Bob 30", "start", "join Alice 5 64 5",
            "as Alice flanrent create Shop 5g 1g", "join Bob 5 64 5", "as Bob flanrent claim", "balance Bob", "balance Alice");
        assertTrue(out.contains("[Bob] [Flan Rent] Successfully claimed rental plot 'Shop'!"), out);
        assertTrue(out.contains("Deducted 5g from your account."), out);
        assertTrue(out.contains("Bob: 2g and 30 emeralds (lightmanscurrency)"), out);
        assertTrue(out.contains("Alice: 5g and 0 emeralds (lightmanscurrency)"), out);
        assertEquals(List.of("Bob"), coOwners(server));

        // Unclaim clears the renter and removes Bob from the Co-Owner group; no refund is checked.
        out = server.run("as Bob flanrent unclaim", "as Alice flanrent info");
        assertTrue(out.contains("Successfully unclaimed rental plot 'Shop'!"), out);
        assertTrue(out.contains("[Alice] Renter: None"), out);
        assertEquals(List.of(), coOwners(server));
    }

    @Test
    void purchaseRefusals() {
        // 9.999 has three decimals and is refused, so no Shop exists until 9.99 is accepted; Bob's
        // $5.00 is short and his balance is left untouched.
        String out = StandInServer.fresh("impactor").run(ALICE_PLOT, "money Bob 5", "start", "join Alice 5 64 5",
            "as Alice flanrent create Shop 9.999 1", "as Alice flanrent create Shop 9.99 1",
            "join Bob 5 64 5", "as Bob flanrent claim", "balance Bob");
        assertTrue(out.contains("[Alice] (failure) [Flan Rent] Invalid price format: Impactor prices support at most 2 decimal places"), out);
        assertTrue(out.contains("[Bob] (failure) [Flan Rent] You don't have enough Dollars! Required: $9.99, You have: $5.00"), out);
        assertTrue(out.contains("Bob: $5.00 (impactor)"), out);
    }

    @Test
    void lightmansTeamAndPlayerBanks() {
        // Alice, listed first, may make Corp the Shop's destination; Bob's own setbank only picks
        // his rent source. Corp then becomes Alice's default and is taken by the Stall she creates
        // next.
        String out = StandInServer.fresh("lightmanscurrency").run(ALICE_PLOT, "claim Alice 20 0 30 10", "team Corp Alice Bob",
            "money Bob 5g", "start", "join Alice 5 64 5", "as Alice flanrent create Shop 1g 1g",
            "as Alice flanrent setbank Corp", "join Bob 5 64 5", "as Bob flanrent claim", "as Bob flanrent setbank Bob",
            "as Alice flanrent setdefaultbank Corp", "join Alice 25 64 5", "as Alice flanrent create Stall 1g 1g",
            "as Alice flanrent info", "join Alice 5 64 5", "as Alice flanrent info");
        // Bob's setbank must not replace the landlord's bank.
        assertFalse(out.contains("Landlord's Bank: [Player] Bob"), out);
        assertTrue(out.contains("[Alice] [Flan Rent] Bank set as rent destination (money goes TO):\n[Team] Corp (ID: 0)"), out);
        assertTrue(out.contains("[Bob] [Flan Rent] Bank set as rent source (money taken FROM):\nBob"), out);
        assertTrue(out.contains("[Alice] [Flan Rent] Default bank set to: Corp"), out);
        assertTrue(out.contains("[Alice] Landlord's Bank: [Team] Corp"), out);
    }

    @Test
    void bankCommandRefusals() {
        // Bob is in Corp, yet the refusal shows he is no admin of it; "Nobody" is neither an
        // online player nor a team.
        String out = StandInServer.fresh("lightmanscurrency").run("claim Bob 0 0 10 10", "team Corp Alice Bob", "start",
            "join Bob 5 64 5", "as Bob flanrent create Shop 1g 1g", "as Bob flanrent setbank Corp",
            "as Bob flanrent setbank Nobody", "as Bob flanrent setdefaultbank Nobody");
        assertTrue(out.contains("[Bob] (failure) [Flan Rent] You must be an admin or owner of this team to set it as the rent destination!"), out);
        assertTrue(out.contains("[Bob] (failure) [Flan Rent] Bank account 'Nobody' not found!"), out);
        assertTrue(!out.contains("Bank set as") && !out.contains("Default bank set"), out);

        // Numismatics has no bank accounts, so both bank commands are refused.
        out = StandInServer.fresh("numismatics").run("claim Bob 0 0 10 10", "start", "join Bob 5 64 5",
            "as Bob flanrent create Shop 1 1", "as Bob flanrent setbank Bob", "as Bob flanrent setdefaultbank Bob");
        assertTrue(out.contains("(failure) [Flan Rent] Bank accounts are only supported with Lightman's Currency!"), out);
        assertTrue(out.contains("(failure) [Flan Rent] Lightman's Currency must be installed to set a default bank!"), out);
    }
}
