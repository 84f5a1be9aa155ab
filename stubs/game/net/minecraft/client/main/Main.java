// Заглушка игры (stand-in): замещает настоящий Minecraft, который здесь не пересобирается.
// Печатает одну строку с полученными аргументами и строкой lang: из options.txt и завершается с кодом 0.
package net.minecraft.client.main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class Main {

    public static void main(String[] args) throws IOException {
        report("net.minecraft.client.main.Main", args);
    }

    public static void report(String mainClass, String[] args) throws IOException {
        List<String> arguments = Arrays.asList(args);
        int gameDirIndex = arguments.indexOf("--gameDir");
        Path gameDir = Paths.get(gameDirIndex >= 0 ? args[gameDirIndex + 1] : System.getProperty("user.dir"));
        Path options = gameDir.resolve("options.txt");
        String lang = Files.exists(options)
                ? Files.readAllLines(options).stream().filter(line -> line.startsWith("lang:")).findFirst().orElse("lang: нет")
                : "options.txt не найден";
        System.out.println("ЗАГЛУШКА MINECRAFT (" + mainClass + "): аргументы " + arguments + "; " + lang);
    }
}
