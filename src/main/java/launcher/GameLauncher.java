/*
 * Builds the java command that starts the game from a local install and runs it as a child
 * process, blocking until that process exits. The constructor only stores the install root, the
 * core version, an optional loader version, the player name and the id. launch then picks a java
 * binary from the running JRE, builds a classpath from the versions and libraries folders, and
 * adds a natives path and the main class. It appends the game arguments, starts the process and
 * copies its merged output to the console on a separate thread. A null forgeFullVersion gives an
 * unmodded launch: no loader jar, a different main class and no tweak class.
 */
package launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GameLauncher {

    /**
     * Install root: every path below is resolved against it, and it also becomes the child
     * process's working directory.
     */
    private File gameDirectory;
    private String minecraftCoreVersion; // Например, "1.7.10"
    /**
     * launch checks null here three times: to add the loader jar, to pick the main class and to
     * add the tweak class.
     */
    private String forgeFullVersion;     // Например, "10.13.4.1614" (или null для Vanilla)
    private String username;
    private String uuid;

    public GameLauncher(File gameDirectory, String minecraftCoreVersion, String forgeFullVersion, String username, String uuid) {
        this.gameDirectory = gameDirectory;
        this.minecraftCoreVersion = minecraftCoreVersion;
        this.forgeFullVersion = forgeFullVersion;
        this.username = username;
        this.uuid = uuid;
        System.out.println("DEBUG: GameLauncher инициализирован для: MC " + minecraftCoreVersion + (forgeFullVersion != null ? " Forge " + forgeFullVersion : "") + ", User: " + username);
    }

    public void launch() throws IOException, InterruptedException {
        System.out.println("INFO: Начинается процесс запуска Minecraft...");

        // Путь к исполняемому файлу Java
        String javaExecutable = System.getProperty("java.home") + File.separator + "bin" + File.separator + "javaw";
        // javaw ships only with Windows JREs, so where it is absent the console java binary from
        // the same JRE is used instead.
        if (!new File(javaExecutable).exists()) {
            javaExecutable = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        }
        System.out.println("DEBUG: Используемый исполняемый файл Java: " + javaExecutable);

        // Сбор Classpath
        List<String> classpathElements = new ArrayList<>();
        File versionsDir = new File(gameDirectory, "versions");
        File librariesDir = new File(gameDirectory, "libraries");

        // 1. Основной JAR Minecraft
        File minecraftJar = new File(versionsDir, minecraftCoreVersion + File.separator + minecraftCoreVersion + ".jar");
        // This is the only check that stops the launch: it throws before any process starts, while
        // a missing loader jar or natives folder only logs a warning.
        if (!minecraftJar.exists()) {
            System.err.println("ERROR: Основной JAR Minecraft не найден: " + minecraftJar.getAbsolutePath());
            throw new IOException("Основной JAR Minecraft не найден: " + minecraftJar.getAbsolutePath());
        }
        classpathElements.add(minecraftJar.getAbsolutePath());

        // 2. Все библиотеки из папки 'libraries'
        if (librariesDir.exists() && librariesDir.isDirectory()) {
            // listFiles returns null when the folder cannot be read, and requireNonNull turns that
            // into a NullPointerException thrown out of launch. The order of libraries on the
            // classpath is whatever order listFiles returns, which is not fixed.
            for (File libFile : Objects.requireNonNull(librariesDir.listFiles())) {
                // Only jars at the top level and exactly one folder down are collected; a jar two
                // levels deep, such as libraries/a/b/x.jar, is skipped.
                if (libFile.isFile() && libFile.getName().endsWith(".jar")) {
                    classpathElements.add(libFile.getAbsolutePath());
                } else if (libFile.isDirectory()) {
                    // Ищем JAR-файлы в подпапках библиотек (только на один уровень вглубь)
                    File[] innerFiles = libFile.listFiles();
                    if (innerFiles != null) {
                        for (File innerLibFile : innerFiles) {
                            if (innerLibFile.isFile() && innerLibFile.getName().endsWith(".jar")) {
                                classpathElements.add(innerLibFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }

        // 3. JAR Forge (если используется)
        if (forgeFullVersion != null) {
            // Формат папки Forge: 1.7.10-forge-10.13.4.1614
            // Внутри этой папки лежит JAR с названием 1.7.10-forge-10.13.4.1614.jar
            File forgeJar = new File(versionsDir, minecraftCoreVersion + "-forge-" + forgeFullVersion + File.separator + minecraftCoreVersion + "-forge-" + forgeFullVersion + ".jar");
            // For core version X and loader version Y the jar is expected at
            // versions/X-forge-Y/X-forge-Y.jar; if it is absent the launch still uses the loader
            // main class and tweak class.
            if (forgeJar.exists()) {
                classpathElements.add(forgeJar.getAbsolutePath());
                System.out.println("DEBUG: Добавлен Forge JAR: " + forgeJar.getAbsolutePath());
            } else {
                System.err.println("WARNING: Forge JAR не найден: " + forgeJar.getAbsolutePath());
            }
        }

        // The resulting order is core jar first, then libraries, then the loader jar last;
        // pathSeparator is ';' on Windows and ':' elsewhere.
        String classpath = String.join(File.pathSeparator, classpathElements);
        System.out.println("DEBUG: Сформированный Classpath:\n" + classpath);


        // Аргументы JVM
        List<String> arguments = new ArrayList<>();
        arguments.add(javaExecutable);
        arguments.add("-Xmx2G"); // Максимальный объем памяти (2 ГБ)
        // Путь к нативным библиотекам
        File nativesDir = new File(gameDirectory, "versions" + File.separator + minecraftCoreVersion + File.separator + "natives");
        // Natives are expected under versions/<core>/natives; without that folder the
        // java.library.path flag is left out and the launch goes on.
        if (nativesDir.exists()) {
            arguments.add("-Djava.library.path=" + nativesDir.getAbsolutePath());
        } else {
            System.err.println("WARNING: Папка с нативными библиотеками не найдена: " + nativesDir.getAbsolutePath());
        }


        // Аргументы запуска Minecraft/Forge
        String mainClass;
        if (forgeFullVersion != null) {
            // Для Forge используется класс net.minecraft.launchwrapper.Launch
            mainClass = "net.minecraft.launchwrapper.Launch";
            System.out.println("DEBUG: Использование главного класса Forge/FML: " + mainClass);
        } else {
            // Для Vanilla Minecraft
            mainClass = "net.minecraft.client.main.Main";
            System.out.println("DEBUG: Использование главного класса Vanilla: " + mainClass);
        }

        // Order matters from here: options placed before mainClass go to the JVM, and every token
        // after it is passed to the game's main method.
        arguments.add("-cp");
        arguments.add(classpath);
        arguments.add(mainClass);

        // Аргументы, передаваемые самой игре (не JVM)
        arguments.add("--username");
        arguments.add(username);
        arguments.add("--uuid");
        arguments.add(uuid);
        arguments.add("--version");
        arguments.add(minecraftCoreVersion); // Версия Minecraft (только номер)
        arguments.add("--gameDir");
        arguments.add(gameDirectory.getAbsolutePath());
        arguments.add("--assetsDir");
        arguments.add(new File(gameDirectory, "assets").getAbsolutePath());
        arguments.add("--assetIndex"); // Версия Minecraft, для которого индекс ассетов
        // The core version is reused as the asset index name.
        arguments.add(minecraftCoreVersion); // Используем основную версию Minecraft
        arguments.add("--width"); // Ширина окна
        // The window size is fixed at 854 by 480; no constructor parameter changes it.
        arguments.add("854");
        arguments.add("--height"); // Высота окна
        arguments.add("480");
        arguments.add("--userType");
        arguments.add("mojang");
        // The tweak class is added only for a loader launch; the unmodded main class gets no tweak
        // argument.
        if (forgeFullVersion != null) {
            // Без твикера FML launchwrapper запускает игру без Forge (твикер Forge 1.7.10, как в примере выше)
            arguments.add("--tweakClass");
            arguments.add("cpw.mods.fml.common.launcher.FMLTweaker");
        }

        System.out.println("DEBUG: Формирование команды запуска:");
        arguments.forEach(arg -> System.out.print(arg + " "));
        System.out.println();

        // ProcessBuilder gets each token separately, so paths with spaces need no quoting; the
        // debug line above joins them with spaces and is not a runnable command.
        ProcessBuilder processBuilder = new ProcessBuilder(arguments);
        processBuilder.directory(gameDirectory); // Устанавливаем рабочую директорию
        // Merging stderr into stdout lets one reader drain all output; a pipe nobody reads can
        // fill up and stall the child.
        processBuilder.redirectErrorStream(true); // Объединяем потоки ошибок и вывода

        Process process = processBuilder.start();

        // Читаем вывод процесса Minecraft в отдельном потоке
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println("[Minecraft]: " + line);
                }
            } catch (IOException e) {
                System.err.println("ERROR: Ошибка чтения потока Minecraft: " + e.getMessage());
            }
        }).start();

        // launch blocks here until the game exits, and throws InterruptedException if this thread
        // is interrupted while waiting. A nonzero code is only logged, so callers cannot tell
        // failure from success.
        int exitCode = process.waitFor();
        System.out.println("INFO: Процесс Minecraft завершился с кодом: " + exitCode);
        if (exitCode != 0) {
            System.err.println("ERROR: Minecraft завершился с ошибкой. Возможно, что-то пошло не так при запуске.");
        }
    }
}
