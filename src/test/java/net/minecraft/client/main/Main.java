package net.minecraft.client.main;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

// Игра теста: записывает полученные аргументы в game-args.txt и свой classpath в game-classpath.txt в рабочей папке (папке игры) и выходит
public class Main {
    public static void main(String[] args) throws Exception {
        // The relative path puts the file in the process working directory, one argument per line.
        Files.write(Paths.get("game-args.txt"), Arrays.asList(args));
        Files.writeString(Paths.get("game-classpath.txt"), System.getProperty("java.class.path"));
    }
}
