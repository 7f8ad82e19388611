package com.example.flan_rent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.Main;

/**
 * The mod in the stand-in server console, as the README's start runs it, driven line by line.
 * Tests run in target/test-run, where the mod keeps flan_rent_data/ and config/.
 */
public class StandInServer {
    public final List<String> output = new ArrayList<>();
    public final Main main;

    /** A server with the given mods loaded (comma-separated ids) on the data already on disk. */
    public StandInServer(String mods) {
        System.setProperty("standin.mods", mods);
        CurrencyModCompat.resetDetection();
        try {
            main = new Main(FlanRentMod.class.getName(), output::add);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Wipes the saved data and settings, then starts a server. */
    public static StandInServer fresh(String mods) {
        wipe("flan_rent_data");
        wipe("config");
        return new StandInServer(mods);
    }

    /** Runs console lines and gives what they printed, one string, colour codes stripped. */
    public String run(String... lines) {
        int from = output.size();
        for (String line : lines) {
            main.line(line);
        }
        return String.join("\n", output.subList(from, output.size()));
    }

    public static void writeConfig(String json) {
        try {
            Files.createDirectories(Path.of("config"));
            Files.writeString(Path.of("config", "flan_rent.json"), json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void wipe(String folder) {
        Path path = Path.of(folder);
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
