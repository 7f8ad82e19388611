package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** BlueMap switched off in the settings, then not loaded at all: no rental markers, nothing logged amiss. */
class BlueMapOffTest {
    private static final String[] SCRIPT = {"claim Alice 0 0 9 9", "start", "join Alice 5 64 5", "as Alice flanrent create Plain 100 10",
        "tick 300", "bluemap reload", "tick 100", "markers", "stop"};

    @Test
    void noMarkersAndNoErrorsWhenBlueMapIsOffOrAbsent() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            StandInServer.fresh("");
            StandInServer.writeConfig("{\"blueMapEnabled\": false}");
            String off = new StandInServer("bluemap").run(SCRIPT);
            // Flan still draws its claim, without the plot's details
            assertTrue(off.contains("detail=Owner: Alice") && !off.contains("rentals") && !off.contains("Plain<"), off);

            String absent = StandInServer.fresh("").run(SCRIPT);
            assertTrue(absent.contains("BlueMap is not enabled") && !absent.contains("rentals"), absent);
        } finally {
            System.setErr(err);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        // (the mod warns that no currency mod is loaded, which is not about BlueMap)
        assertFalse(text.contains("ERROR") || text.contains("Exception") || text.lines().anyMatch(l -> l.contains("WARN") && l.contains("BlueMap")), text);
    }
}
