package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import launcher.update.UpdateManager;

class UpdateTest extends LauncherTestBase {

    @Test
    void launchMinecraftDownloadsVanillaAndStartsTheGame() throws Exception {
        serveVersion("1.21", ",\"arguments\":{\"game\":[\"--username\",\"${auth_player_name}\",\"--version\",\"${version_name}\",\"--assetIndex\",\"${assets_index_name}\","
                + "{\"rules\":[{\"action\":\"allow\",\"features\":{\"is_demo_user\":true}}],\"value\":\"--demo\"}],\"jvm\":[\"-cp\",\"${classpath}\"]}");
        Files.createDirectories(gameDir);
        Files.write(gameDir.resolve("options.txt"), List.of("fov:70", "lang:en_us"));
        Path otherVersion = gameDir.resolve("libraries/org/test/plain/0.9/plain-0.9.jar"); // от другой установленной версии
        Files.createDirectories(otherVersion.getParent());
        Files.write(otherVersion, jar(Map.of("plain.txt", bytes("old"))));
        LauncherWrapper wrapper = new LauncherWrapper();
        wrapper.setLoggedInUser("Steve", "uuid-1");

        wrapper.launchMinecraft("1.21", null);

        Path versionDir = gameDir.resolve("versions/1.21");
        assertTrue(Files.exists(versionDir.resolve("1.21.json")) && Files.exists(versionDir.resolve("1.21.jar")));
        assertTrue(Files.exists(gameDir.resolve("libraries/org/test/plain/1.0/plain-1.0.jar")));
        assertFalse(Files.exists(gameDir.resolve("libraries/org/test/osx/1.0/osx-1.0.jar")), "библиотека другой ОС");
        assertTrue(Files.exists(versionDir.resolve("natives/libtest.so")));
        assertFalse(Files.exists(versionDir.resolve("natives/META-INF")));
        assertTrue(Files.exists(gameDir.resolve("assets/indexes/1.21.json")));
        assertEquals(1, Files.list(gameDir.resolve("assets/objects")).count());
        assertEquals(List.of("fov:70", "lang:ru_ru"), Files.readAllLines(gameDir.resolve("options.txt")));
        String args = String.join(" ", Files.readAllLines(gameDir.resolve("game-args.txt")));
        assertTrue(args.startsWith("--username Steve --version 1.21 --assetIndex 1.21 --uuid uuid-1 "), args);
        String classpath = Files.readString(gameDir.resolve("game-classpath.txt"));
        assertTrue(classpath.contains("plain-1.0.jar") && !classpath.contains("plain-0.9.jar"), classpath);

        // Второй запуск: все на месте, загружается только манифест, нативные файлы распаковываются снова
        requests.clear();
        Files.delete(versionDir.resolve("natives/libtest.so"));
        wrapper.launchMinecraft("1.21", null);
        assertEquals(List.of("/mc/manifest.json"), requests);
        assertTrue(Files.exists(versionDir.resolve("natives/libtest.so")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.7.10-forge-10.13.4.1614", "10.13.4.1614"})
    void launchMinecraftInstallsForgeAndStartsItsMainClass(String forge) throws Exception {
        serveVersion("1.7.10", ",\"minecraftArguments\":\"--username ${auth_player_name} --version ${version_name}\"");
        String profile = "{\"mainClass\":\"net.minecraft.launchwrapper.Launch\",\"minecraftArguments\":\"--username ${auth_player_name}"
                + " --version ${version_name} --tweakClass cpw.mods.fml.common.launcher.FMLTweaker\","
                + "\"libraries\":[{\"name\":\"org.test:forgelib:1.0\",\"url\":\"" + url("/maven/") + "\"}]}";
        String universal = "net/minecraftforge/forge/1.7.10-" + forge + "/forge-1.7.10-" + forge + "-universal.jar";
        files.put("/forge/" + universal, jar(Map.of("version.json", bytes(profile),
                "net/minecraft/launchwrapper/Launch.class", classBytes(net.minecraft.launchwrapper.Launch.class))));
        files.put("/maven/org/test/forgelib/1.0/forgelib-1.0.jar", jar(Map.of("forge.txt", bytes("forge"))));
        LauncherWrapper wrapper = new LauncherWrapper();
        wrapper.setLoggedInUser("Alex", "uuid-2");

        wrapper.launchMinecraft("1.7.10", forge);

        Path forgeDir = gameDir.resolve("versions/1.7.10-forge-10.13.4.1614");
        JsonObject merged = JsonParser.parseString(Files.readString(forgeDir.resolve("1.7.10-forge-10.13.4.1614.json"))).getAsJsonObject();
        assertEquals("net.minecraft.launchwrapper.Launch", merged.get("mainClass").getAsString());
        assertEquals(4, merged.getAsJsonArray("libraries").size());
        assertEquals("1.7.10", merged.getAsJsonObject("assetIndex").get("id").getAsString());
        assertTrue(Files.exists(gameDir.resolve("libraries/" + universal)));
        assertTrue(Files.exists(forgeDir.resolve("1.7.10.jar")) && Files.exists(forgeDir.resolve("natives/libtest.so")));
        assertTrue(Files.exists(gameDir.resolve("libraries/org/test/forgelib/1.0/forgelib-1.0.jar")));
        String args = String.join(" ", Files.readAllLines(gameDir.resolve("game-args.txt")));
        assertTrue(args.startsWith("Launch --username Alex --version 1.7.10-forge-10.13.4.1614 --tweakClass cpw.mods.fml.common.launcher.FMLTweaker"), args);
        assertTrue(Files.readString(gameDir.resolve("game-classpath.txt")).contains("forgelib-1.0.jar"));
    }

    @Test
    void unknownVersionFailsTheUpdate() throws Exception {
        serveVersion("1.21", "");
        UpdateManager manager = new UpdateManager(gameDir.toFile());
        IOException error = assertThrows(IOException.class, () -> manager.performUpdate("1.99", null));
        assertTrue(error.getMessage().contains("1.99"));
    }

    @Test
    void fileWithWrongSha1IsDeletedAndRejected() {
        files.put("/bad.bin", bytes("подмененный файл"));
        Path target = gameDir.resolve("bad.bin");
        UpdateManager manager = new UpdateManager(gameDir.toFile());
        assertThrows(IOException.class, () -> manager.downloadFile(url("/bad.bin"), target, sha1(bytes("настоящий файл")), "bad.bin"));
        assertFalse(Files.exists(target));
    }

    @Test
    void interruptedDownloadLeavesNoFileInPlace() {
        server.createContext("/cut.jar", exchange -> {
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(bytes("половина"));
            exchange.close();
        });
        Path target = gameDir.resolve("libraries/cut.jar");
        UpdateManager manager = new UpdateManager(gameDir.toFile());
        assertThrows(IOException.class, () -> manager.downloadFile(url("/cut.jar"), target, null, "cut.jar"));
        assertFalse(Files.exists(target));
    }

    @Test
    void macOsMatchesOsxLibraryRules() {
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Mac OS X");
        try {
            assertTrue(LauncherWrapper.shouldDownloadLibrary(JsonParser.parseString("[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]").getAsJsonArray()));
            assertFalse(LauncherWrapper.shouldDownloadLibrary(JsonParser.parseString("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"osx\"}}]").getAsJsonArray()));
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    @Test
    void customFilesAreDownloadedToTheirPaths() throws Exception {
        String config = put("/files/config.txt", bytes("render=fast"));
        String mod = put("/files/mod.jar", bytes("mod"));
        files.put("/custom.json", bytes("{\"files\":[{\"path\":\"config/options.cfg\"," + config.substring(1)
                + ",{\"path\":\"mods/mod.jar\"," + mod.substring(1) + "]}"));
        new UpdateManager(gameDir.toFile()).downloadCustomFiles(url("/custom.json"), gameDir.toFile());
        assertEquals("render=fast", Files.readString(gameDir.resolve("config/options.cfg")));
        assertEquals("mod", Files.readString(gameDir.resolve("mods/mod.jar")));
    }

    @Test
    void gameLauncherStartsTheGameAndNeedsTheMainJar() throws Exception {
        GameLauncher launcher = new GameLauncher(gameDir.toFile(), "1.21", null, "Steve", "uuid-1");
        assertThrows(IOException.class, launcher::launch);

        Path jar = gameDir.resolve("versions/1.21/1.21.jar");
        Files.createDirectories(jar.getParent());
        Files.write(jar, jar(Map.of("net/minecraft/client/main/Main.class", classBytes(net.minecraft.client.main.Main.class))));
        launcher.launch();
        assertTrue(String.join(" ", Files.readAllLines(gameDir.resolve("game-args.txt"))).startsWith("--username Steve --uuid uuid-1"));

        Path forgeJar = gameDir.resolve("versions/1.21-forge-10.13.4.1614/1.21-forge-10.13.4.1614.jar");
        Files.createDirectories(forgeJar.getParent());
        Files.write(forgeJar, jar(Map.of("net/minecraft/launchwrapper/Launch.class", classBytes(net.minecraft.launchwrapper.Launch.class))));
        new GameLauncher(gameDir.toFile(), "1.21", "10.13.4.1614", "Steve", "uuid-1").launch();
        String args = String.join(" ", Files.readAllLines(gameDir.resolve("game-args.txt")));
        assertTrue(args.startsWith("Launch --username Steve") && args.endsWith("--tweakClass cpw.mods.fml.common.launcher.FMLTweaker"), args);
    }
}
