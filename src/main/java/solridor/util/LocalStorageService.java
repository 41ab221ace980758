/*
 * Stores the remembered login as JSON in a fixed file under the user.home directory, using the
 * shared Genson instance from Request for both reading and writing. localStorageInitializer writes
 * an empty LocalMetaData once so the file exists. Later reads fall back to a fresh empty
 * LocalMetaData when the file can't be read.
 */
package solridor.util;

import solridor.model.LocalMetaData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the remembered login (LocalMetaData) as JSON in a file under the user's home.
 */
public class LocalStorageService {

    /**
     * The path is resolved on each call, so a later change to user.home takes effect.
     */
    private static Path archivo() {
        return Paths.get(System.getProperty("user.home"), ".solridor", "localStorage.json");
    }

    public static void localStorageInitializer() {
        if (!Files.exists(archivo())) {
            updateLocalMetaData(new LocalMetaData());
        }
    }

    public static LocalMetaData getLocalMetaData() {
        try {
            return Request.GENSON.deserialize(Files.readString(archivo(), StandardCharsets.UTF_8), LocalMetaData.class);
        } catch (IOException ex) {
            return new LocalMetaData();
        }
    }

    public static void updateLocalMetaData(LocalMetaData data) {
        try {
            // Creates the .solridor folder first, because writeString fails when the parent
            // directory is missing.
            Files.createDirectories(archivo().getParent());
            Files.writeString(archivo(), Request.GENSON.serialize(data), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            Logger.getLogger(LocalStorageService.class.getName()).log(Level.SEVERE, "Error guardando los datos locales", ex);
        }
    }
}
