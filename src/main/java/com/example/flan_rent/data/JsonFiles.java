package com.example.flan_rent.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the small JSON files beside the shops: settings, pending payments, default banks.
 */
final class JsonFiles {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRentMod");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The file's content, or null when it is missing, empty or can't be read. */
    static <T> T read(Path file, Type type) {
        if (!Files.exists(file)) {
            return null;
        }
        try (Reader reader = new FileReader(file.toFile())) {
            return GSON.fromJson(reader, type);
        } catch (IOException e) {
            LOGGER.error("Failed to read {}", file, e);
            return null;
        }
    }

    static void write(Path file, Object content) {
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = new FileWriter(file.toFile())) {
                GSON.toJson(content, writer);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to write {}", file, e);
        }
    }
}
