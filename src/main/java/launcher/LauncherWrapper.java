/*
 * Launches the game as a child JVM process for a logged-in user and tracks that user in memory.
 * Construction restores a saved session and creates one UpdateManager for the default game folder.
 * The UI setters then route its progress and status callbacks into Swing components.
 * launchMinecraft requires a user and runs in order: update files, read the version JSON, pick a
 * Java binary, force the language in options.txt, build the classpath and arguments, start the
 * process and block until it exits. The private download helpers pass Path arguments on to
 * UpdateManager as File objects.
 */
package launcher;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import launcher.auth.UserSessionManager;
import launcher.update.ServerSelector;
import launcher.update.UpdateManager;

/**
 * Keeps the current user, the Swing components it reports into, and the session and update
 * managers, all as per-instance state.
 */
public class LauncherWrapper {

    private static final Gson gson = new Gson();

    /**
     * Null means nobody is logged in; launchMinecraft refuses to start unless both this and
     * loggedInUUID are non-null and non-empty.
     */
    private String loggedInUsername;
    private String loggedInUUID;

    /**
     * Parent for every error dialog; while it is null, JOptionPane places its dialogs without an
     * owner window.
     */
    private JFrame mainFrame;
    /**
     * Hidden at the end of launchMinecraft, whether the launch succeeds or throws.
     */
    private JProgressBar progressBar;
    private JLabel statusLabel;

    private UserSessionManager sessionManager;
    private UpdateManager updateManager; // Единственный экземпляр UpdateManager

    /**
     * Restores a saved user, then builds the UpdateManager, so that the setters called later
     * always find a non-null updateManager to wire.
     */
    public LauncherWrapper() {
        sessionManager = new UserSessionManager();
        String[] savedSession = sessionManager.loadSession();

        // A saved session counts only as exactly two non-null entries, username first and UUID
        // second; anything else leaves both fields null.
        if (savedSession != null && savedSession.length == 2 &&
                savedSession[0] != null && savedSession[1] != null) {
            this.loggedInUsername = savedSession[0];
            this.loggedInUUID = savedSession[1];
            System.out.println("DEBUG: Загружена сохраненная сессия для пользователя: " + loggedInUsername);
        } else {
            System.out.println("DEBUG: Сохраненная сессия не найдена или недействительна.");
        }

        // The update manager works in the same folder that launchMinecraft later resolves, because
        // both come from getDefaultGameDirectory.
        this.updateManager = new UpdateManager(getDefaultGameDirectory().toFile());
        System.out.println("DEBUG: UpdateManager инициализирован в конструкторе LauncherWrapper.");
    }

    /**
     * Changes only the in-memory user; sessionManager is not called here, so nothing is saved by
     * this method.
     */
    public void setLoggedInUser(String username, String uuid) {
        this.loggedInUsername = username;
        this.loggedInUUID = uuid;
        System.out.println("INFO: Пользователь установлен: " + username + ", UUID: " + uuid);
    }

    public void setMainFrame(JFrame mainFrame) {
        this.mainFrame = mainFrame;
    }

    /**
     * The callback posts each value through invokeLater, so UpdateManager can report progress from
     * any thread and the bar is only touched on the Swing event thread.
     */
    public void setProgressBar(JProgressBar progressBar) {
        this.progressBar = progressBar;
        System.out.println("DEBUG: setProgressBar called. this.progressBar: " + (this.progressBar != null ? this.progressBar.hashCode() : "null"));
        if (updateManager != null) {
            updateManager.setProgressUpdater((progress) -> SwingUtilities.invokeLater(() -> progressBar.setValue(progress)));
        }
    }

    /**
     * Same wiring as setProgressBar, but for status text; the lambda captures the label passed in
     * here.
     */
    public void setStatusLabel(JLabel statusLabel) {
        this.statusLabel = statusLabel;
        System.out.println("DEBUG: setStatusLabel called. this.statusLabel: " + (statusLabel != null ? statusLabel.hashCode() : "null"));
        if (updateManager != null) {
            updateManager.setStatusUpdater((status) -> SwingUtilities.invokeLater(() -> statusLabel.setText(status)));
        }
    }

    public String getLoggedInUsername() {
        return loggedInUsername;
    }

    public String getLoggedInUUID() {
        return loggedInUUID;
    }

    /**
     * Clears both the in-memory user and the stored session, so the next constructor run will find
     * no saved session.
     */
    public void logoutUser() {
        this.loggedInUsername = null;
        this.loggedInUUID = null;
        sessionManager.clearSession();
        System.out.println("INFO: Пользователь вышел из аккаунта.");
    }

    public void startLogin() {
        LoginWindow loginWindow = new LoginWindow(this);
        loginWindow.setVisible(true);
    }

    /**
     * Both username and UUID must be set to reach the server selector; otherwise the login window
     * is opened instead.
     */
    public void startServerSelection() {
        if (loggedInUsername != null && loggedInUUID != null) {
            ServerSelector serverSelector = new ServerSelector(this, null);
            serverSelector.setVisible(true);
        } else {
            System.err.println("ERROR: Попытка открыть ServerSelector без залогиненного пользователя.");
            startLogin();
        }
    }

    // Возвращает true, если игра запущена и завершилась без ошибки; об ошибке пользователю уже сообщено
    public boolean launchMinecraft(String minecraftCoreVersion, String forgeFullVersion) {
        // Guard runs before any file work, so an unauthorised call creates no folders and
        // downloads nothing.
        if (loggedInUsername == null || loggedInUsername.isEmpty() || loggedInUUID == null || loggedInUUID.isEmpty()) {
            System.err.println("ERROR: Пользователь не авторизован. Невозможно запустить Minecraft.");
            JOptionPane.showMessageDialog(mainFrame, "Пожалуйста, войдите в аккаунт перед запуском.", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Убедимся, что UpdateManager инициализирован
        if (updateManager == null) {
            System.err.println("FATAL ERROR: UpdateManager не инициализирован. Это критическая ошибка.");
            JOptionPane.showMessageDialog(mainFrame, "Внутренняя ошибка лаунчера: UpdateManager не готов.", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Any exception past this point, including InterruptedException from waitFor and a null
        // pointer from a missing JSON field, lands in the catch below, which shows a dialog and
        // returns false.
        try {
            updateManager.setStatus("Начинается проверка файлов для Minecraft " + minecraftCoreVersion + (forgeFullVersion != null ? " с Forge " + forgeFullVersion : "") + "...");
            updateManager.setProgress(0);

            // Game, versions and version folders are created up front; createDirectories does
            // nothing if they already exist.
            Path gameDir = getDefaultGameDirectory();
            Files.createDirectories(gameDir);

            Path versionsDir = gameDir.resolve("versions");
            Files.createDirectories(versionsDir);

            // With a Forge version only the part after its last dash is kept: core "1.12.2" and
            // forge "1.12.2-14.23.5.2859" give folder "1.12.2-forge-14.23.5.2859". A forge string
            // with no dash gives lastIndexOf -1, so the whole string is used.
            String versionFolderName = minecraftCoreVersion;
            if (forgeFullVersion != null && !forgeFullVersion.isEmpty()) {
                versionFolderName = minecraftCoreVersion + "-forge-" + forgeFullVersion.substring(forgeFullVersion.lastIndexOf('-') + 1);
            }
            Path specificVersionDir = versionsDir.resolve(versionFolderName);
            Files.createDirectories(specificVersionDir);
            // The JSON is named after the folder, e.g.
            // versions/1.12.2-forge-14.23.5.2859/1.12.2-forge-14.23.5.2859.json.
            Path jsonPath = specificVersionDir.resolve(versionFolderName + ".json");

            // The update step runs before the JSON is read; if the file still does not exist
            // afterwards, the read below fails and the method returns false.
            updateManager.performUpdate(minecraftCoreVersion, forgeFullVersion);

            updateManager.setStatus("Чтение файла версии " + minecraftCoreVersion + ".json...");
            JsonObject versionDetails;
            try (Reader reader = Files.newBufferedReader(jsonPath)) {
                versionDetails = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                System.err.println("ERROR: Не удалось прочитать локальный JSON-файл версии: " + jsonPath.toAbsolutePath() + ". Ошибка: " + e.getMessage());
                JOptionPane.showMessageDialog(mainFrame, "Не удалось прочитать локальный JSON-файл версии Minecraft: " + e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            updateManager.setStatus("Подготовка к запуску...");
            updateManager.setProgress(95);

            // Null means every lookup in findJavaExecutable failed; the launch stops with a
            // dialog.
            String javaExecutable = findJavaExecutable();
            if (javaExecutable == null) {
                JOptionPane.showMessageDialog(mainFrame, "Исполняемый файл Java не найден. Проверьте установку JRE/JDK.", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // Forces the game language to ru_ru: the first line starting with "lang:" is replaced,
            // or one is appended if none exists, e.g. an absent file becomes a single-line file.
            Path optionsFilePath = gameDir.resolve("options.txt");
            try {
                List<String> lines;
                if (Files.exists(optionsFilePath)) {
                    lines = Files.readAllLines(optionsFilePath);
                } else {
                    lines = new ArrayList<>();
                }

                boolean langFound = false;
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).startsWith("lang:")) {
                        lines.set(i, "lang:ru_ru");
                        langFound = true;
                        break;
                    }
                }
                if (!langFound) {
                    lines.add("lang:ru_ru");
                }

                // CREATE with TRUNCATE_EXISTING rewrites the whole file from the edited list, so
                // the other settings are kept as they were read.
                Files.write(optionsFilePath, lines, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                System.out.println("INFO: Установлен язык 'ru_ru' в options.txt.");
            } catch (IOException e) {
                System.err.println("ERROR: Не удалось записать options.txt: " + e.getMessage());
                e.printStackTrace();
            }

            // Built only after performUpdate, because it checks which jars exist on disk at this
            // moment.
            String classpath = buildClasspath(minecraftCoreVersion, forgeFullVersion, gameDir, specificVersionDir, versionDetails);

            ProcessBuilder builder = new ProcessBuilder();
            List<String> command = new ArrayList<>();
            command.add(javaExecutable);
            // Maximum heap of the game process is fixed at 2 GB.
            command.add("-Xmx2G");

            // Natives are looked for only inside the version folder; if that folder is missing the
            // JVM starts without java.library.path and only a warning is printed.
            Path nativesDirPath = specificVersionDir.resolve("natives");
            if (Files.exists(nativesDirPath)) {
                command.add("-Djava.library.path=" + nativesDirPath.toAbsolutePath());
            } else {
                System.err.println("WARNING: Папка с нативными библиотеками не найдена: " + nativesDirPath.toAbsolutePath());
            }

            command.add("-cp");
            command.add(classpath);

            String mainClass;
            List<String> gameArguments = new ArrayList<>();

            // A mainClass in the JSON always wins; the fallbacks apply only when the JSON has
            // none, and with a Forge version the tweak class arguments are put first in
            // gameArguments.
            if (versionDetails.has("mainClass")) {
                mainClass = versionDetails.get("mainClass").getAsString();
            } else {
                mainClass = "net.minecraft.client.main.Main";
                if (forgeFullVersion != null && !forgeFullVersion.isEmpty()) {
                    mainClass = "net.minecraft.launchwrapper.Launch";
                    gameArguments.add("--tweakClass");
                    gameArguments.add("net.minecraftforge.fml.common.launcher.FMLTweaker");
                }
            }
            command.add(mainClass);

            // Supports both JSON layouts: "arguments" as an object whose "game" array is used, or
            // as a plain array, and otherwise the older space-separated "minecraftArguments"
            // string.
            if (versionDetails.has("arguments")) {
                JsonElement argsElement = versionDetails.get("arguments");
                if (argsElement.isJsonObject()) { // Новый формат: {"game": [...], "jvm": [...]}
                    argsElement = argsElement.getAsJsonObject().get("game");
                }
                if (argsElement != null && argsElement.isJsonArray()) {
                    for (JsonElement arg : argsElement.getAsJsonArray()) {
                        // Object entries, which hold rule-guarded arguments, are skipped entirely
                        // rather than evaluated.
                        if (arg.isJsonObject()) continue;
                        // The asset index id is read for each argument; a JSON without
                        // "assetIndex" makes getAsJsonObject return null and this line throws into
                        // the outer catch.
                        gameArguments.add(replacePlaceholders(arg.getAsString(), minecraftCoreVersion, forgeFullVersion, gameDir.toAbsolutePath().toString(), versionDetails.getAsJsonObject("assetIndex").get("id").getAsString(), loggedInUsername, loggedInUUID));
                    }
                }
            } else if (versionDetails.has("minecraftArguments")) {
                String mcArgs = versionDetails.get("minecraftArguments").getAsString();
                // Splits on single spaces, so "--username ${auth_player_name} --version
                // ${version_name}" becomes four tokens, each passed through replacePlaceholders.
                String[] argsArray = mcArgs.split(" ");
                for (String arg : argsArray) {
                    gameArguments.add(replacePlaceholders(arg, minecraftCoreVersion, forgeFullVersion, gameDir.toAbsolutePath().toString(), versionDetails.getAsJsonObject("assetIndex").get("id").getAsString(), loggedInUsername, loggedInUUID));
                }
            }

            // Each default is appended only if its flag is not already an exact list element, so
            // flags taken from the JSON are not repeated; values already present are not checked.
            if (!gameArguments.contains("--username")) gameArguments.addAll(List.of("--username", loggedInUsername));
            if (!gameArguments.contains("--uuid")) gameArguments.addAll(List.of("--uuid", loggedInUUID));
            if (!gameArguments.contains("--version")) gameArguments.addAll(List.of("--version", minecraftCoreVersion));
            if (!gameArguments.contains("--gameDir")) gameArguments.addAll(List.of("--gameDir", gameDir.toAbsolutePath().toString()));
            if (!gameArguments.contains("--assetsDir")) gameArguments.addAll(List.of("--assetsDir", gameDir.resolve("assets").toAbsolutePath().toString()));
            if (!gameArguments.contains("--assetIndex")) gameArguments.addAll(List.of("--assetIndex", versionDetails.getAsJsonObject("assetIndex").get("id").getAsString()));
            // Without a flag from the JSON, the access token passed is the literal "0".
            if (!gameArguments.contains("--accessToken")) gameArguments.addAll(List.of("--accessToken", "0"));
            if (!gameArguments.contains("--userType")) gameArguments.addAll(List.of("--userType", "mojang"));
            if (!gameArguments.contains("--versionType")) gameArguments.addAll(List.of("--versionType", "release"));

            command.addAll(gameArguments);

            builder.command(command);
            // The game runs with the game folder as its working directory, so relative paths
            // inside it resolve there.
            builder.directory(gameDir.toFile());
            // Stderr is merged into stdout, so the single reader thread below sees all output of
            // the child.
            builder.redirectErrorStream(true);

            System.out.println("INFO: Запуск команды: " + String.join(" ", command));

            updateManager.setStatus("Запуск игры...");
            updateManager.setProgress(98);

            Process process = builder.start();

            // Output is drained on its own thread so the child cannot block on a full pipe while
            // this thread waits in waitFor; the reader ends when the process closes its output.
            new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        System.out.println("[Minecraft]: " + line);
                    }
                } catch (IOException readException) {
                    System.err.println("ERROR: Ошибка чтения потока Minecraft: " + readException.getMessage());
                }
            }).start();

            // Blocks the calling thread until the game exits, so the return value only reflects
            // how the game process ended.
            int exitCode = process.waitFor();
            System.out.println("INFO: Minecraft завершил работу с кодом: " + exitCode);

            // A non-zero exit still updates status to done and hides the bar, but the method then
            // returns false.
            if (exitCode != 0) {
                JOptionPane.showMessageDialog(mainFrame,
                        "Minecraft завершил работу с ошибкой. Код выхода: " + exitCode + "\nПроверьте консоль для получения подробной информации.",
                        "Ошибка запуска Minecraft", JOptionPane.ERROR_MESSAGE);
            }

            updateManager.setStatus("Готово.");
            updateManager.setProgress(100);

            if (progressBar != null) {
                progressBar.setVisible(false);
            }
            return exitCode == 0;

        } catch (Exception e) {
            System.err.println("FATAL ERROR: Не удалось запустить Minecraft: " + e.getMessage());
            e.printStackTrace();
            JOptionPane.showMessageDialog(mainFrame, "Критическая ошибка при запуске Minecraft:\n" + e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
            updateManager.setStatus("Ошибка запуска.");
            updateManager.setProgress(0);
            if (progressBar != null) {
                progressBar.setVisible(false);
            }
        }
        // Reached only after the catch block; every other path has already returned.
        return false;
    }

    /**
     * Picks the OS-specific folder by substring of os.name: "win" uses %APPDATA%\.minecraft, "mac"
     * uses Library/Application Support/minecraft under home, anything else uses ~/.minecraft. On
     * Windows an unset APPDATA makes Paths.get throw a NullPointerException.
     */
    public static Path getDefaultGameDirectory() {
        String os = System.getProperty("os.name").toLowerCase();
        String homeDir = System.getProperty("user.home");
        Path gameDir;

        if (os.contains("win")) {
            gameDir = Paths.get(System.getenv("APPDATA"), ".minecraft");
        } else if (os.contains("mac")) {
            gameDir = Paths.get(homeDir, "Library", "Application Support", "minecraft");
        } else {
            gameDir = Paths.get(homeDir, ".minecraft");
        }
        System.out.println("DEBUG: Определена стандартная папка игры: " + gameDir.toAbsolutePath());
        return gameDir;
    }

    /**
     * Returns the first existing Java binary in this order: runtime/jdk21u/bin, jre/bin and
     * java/bin under the working directory, then java.home/bin, then the first line printed by
     * "where java" or "which java". Returns null if all of them fail.
     */
    private String findJavaExecutable() {
        String javaExecutable = null;
        String os = System.getProperty("os.name").toLowerCase();

        System.out.println("DEBUG: Поиск исполняемого файла Java...");

        Path launcherDir = Paths.get(System.getProperty("user.dir"));
        System.out.println("DEBUG: Директория запуска лаунчера: " + launcherDir.toAbsolutePath());

        // On Windows the windowless javaw.exe is looked for in the local folders; other systems
        // use "java".
        String exeName = os.contains("win") ? "javaw.exe" : "java";
        Path runtimeJdkBinPath = launcherDir.resolve("runtime").resolve("jdk21u").resolve("bin").resolve(exeName);

        if (Files.exists(runtimeJdkBinPath)) {
            javaExecutable = runtimeJdkBinPath.toAbsolutePath().toString();
            System.out.println("INFO: Найден исполняемый файл Java в 'runtime/jdk21u/bin': " + javaExecutable);
            return javaExecutable;
        }

        try {
            Path jrePath = launcherDir.resolve("jre");
            Path javaPath = launcherDir.resolve("java");

            Path jreBinExe = jrePath.resolve("bin").resolve(exeName);
            if (Files.exists(jreBinExe)) {
                javaExecutable = jreBinExe.toAbsolutePath().toString();
                System.out.println("INFO: Найден исполняемый файл Java в локальной папке 'jre': " + javaExecutable);
                return javaExecutable;
            }

            Path javaBinExe = javaPath.resolve("bin").resolve(exeName);
            if (Files.exists(javaBinExe)) {
                javaExecutable = javaBinExe.toAbsolutePath().toString();
                System.out.println("INFO: Найден исполняемый файл Java в локальной папке 'java': " + javaExecutable);
                return javaExecutable;
            }
        } catch (Exception e) {
            System.err.println("WARNING: Ошибка при поиске Java в локальных папках (jre/java): " + e.getMessage());
        }

        String javaHome = System.getProperty("java.home");
        System.out.println("DEBUG: java.home: " + javaHome);
        // On Windows javaw.exe in java.home is preferred, with java.exe as the fallback; other
        // systems check only bin/java.
        if (os.contains("win")) {
            Path javawPath = Paths.get(javaHome, "bin", "javaw.exe");
            if (Files.exists(javawPath)) {
                javaExecutable = javawPath.toAbsolutePath().toString();
                System.out.println("INFO: Найден исполняемый файл Java (javaw.exe) из java.home: " + javaExecutable);
            } else {
                Path javaPath = Paths.get(javaHome, "bin", "java.exe");
                if (Files.exists(javaPath)) {
                    javaExecutable = javaPath.toAbsolutePath().toString();
                    System.out.println("INFO: Найден исполняемый файл Java (java.exe) из java.home: " + javaExecutable);
                }
            }
        } else {
            Path javaPath = Paths.get(javaHome, "bin", "java");
            if (Files.exists(javaPath)) {
                javaExecutable = javaPath.toAbsolutePath().toString();
                System.out.println("INFO: Найден исполняемый файл Java из java.home: " + javaExecutable);
            }
        }

        if (javaExecutable != null) {
            return javaExecutable;
        }

        // Takes only the first line of the command output, so when several installations are on
        // PATH the first one listed is used; a failing command is logged and null is returned.
        System.out.println("DEBUG: Поиск Java в системном PATH...");
        if (os.contains("win")) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("where java").getInputStream()))) {
                String line = reader.readLine();
                if (line != null && !line.trim().isEmpty()) {
                    javaExecutable = line.trim();
                    System.out.println("INFO: Найден исполняемый файл Java в PATH: " + javaExecutable);
                    return javaExecutable;
                }
            } catch (IOException e) {
                System.err.println("WARNING: Не удалось выполнить 'where java': " + e.getMessage());
            }
        } else {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("which java").getInputStream()))) {
                String line = reader.readLine();
                if (line != null && !line.trim().isEmpty()) {
                    javaExecutable = line.trim();
                    System.out.println("INFO: Найден исполняемый файл Java в PATH: " + javaExecutable);
                    return javaExecutable;
                }
            } catch (IOException e) {
                System.err.println("WARNING: Не удалось выполнить 'which java': " + e.getMessage());
            }
        }

        if (javaExecutable == null) {
            System.err.println("ERROR: Исполняемый файл Java не найден ни в локальных папках, ни в java.home, ни в системном PATH.");
        }

        return javaExecutable;
    }

    /**
     * The helpers below forward to updateManager, converting Path arguments to File where its
     * methods take files.
     */
    private JsonObject downloadJsonFromUrl(String urlString) throws IOException {
        return updateManager.fetchUrlContentAsJson(urlString);
    }

    private void downloadFile(String url, Path destination, String expectedSha1, String description) throws IOException, NoSuchAlgorithmException {
        updateManager.downloadFile(url, destination, expectedSha1, description);
    }

    private void downloadLibraries(JsonArray librariesElement, Path gameDir, Path specificVersionDir) throws IOException, NoSuchAlgorithmException {
        updateManager.downloadMinecraftLibraries(librariesElement, gameDir.toFile(), specificVersionDir.toFile());
    }

    private void downloadAssets(String assetIndexId, String assetIndexUrl, Path gameDir, String assetIndexSha1) throws IOException, NoSuchAlgorithmException {
        updateManager.downloadMinecraftAssets(assetIndexId, assetIndexUrl, gameDir.toFile(), assetIndexSha1);
    }

    private void installForge(String minecraftCoreVersion, String forgeFullVersion, Path gameDir, Path specificVersionDir) throws IOException, NoSuchAlgorithmException {
        updateManager.installForge(minecraftCoreVersion, forgeFullVersion, gameDir.toFile(), specificVersionDir.toFile());
    }

    private void downloadCustomFiles(String customManifestUrl, Path gameDir) throws IOException, NoSuchAlgorithmException {
        updateManager.downloadCustomFiles(customManifestUrl, gameDir.toFile());
    }

    /**
     * Applies version-JSON library rules: no rules means download, a matching disallow returns
     * false at once, and otherwise the result is true only if some matching allow was seen. For
     * rules [{"action":"allow"},{"action":"disallow","os":{"name":"osx"}}], macOS gives false and
     * Linux gives true.
     */
    public static boolean shouldDownloadLibrary(JsonArray rulesElement) {
        if (rulesElement == null || rulesElement.isEmpty()) {
            return true;
        }

        String osName = System.getProperty("os.name").toLowerCase();
        // os.name is lowercased first, e.g. "windows 10" or "linux", so rule names such as
        // "windows" and "linux" match by substring.
        if (osName.contains("mac")) {
            osName = "osx"; // В правилах Mojang macOS называется "osx"
        }
        boolean allow = false;

        for (JsonElement ruleElement : rulesElement) {
            JsonObject rule = ruleElement.getAsJsonObject();
            // Every rule must be an object with an "action" string; a rule without one makes get
            // return null and this line throws.
            String action = rule.get("action").getAsString();

            boolean osMatch = true;
            if (rule.has("os")) {
                JsonObject osRule = rule.getAsJsonObject("os");
                String name = osRule.has("name") ? osRule.get("name").getAsString() : null;
                String arch = osRule.has("arch") ? osRule.get("arch").getAsString() : null;

                if (name != null && !osName.contains(name)) {
                    osMatch = false;
                }
                // Architecture is judged only by substrings of os.arch: "x86" needs "32" and "x64"
                // needs "64", so "amd64" fails an x86 rule and any other arch value is not
                // checked.
                if (arch != null) {
                    if (arch.equals("x86") && !System.getProperty("os.arch").contains("32")) {
                        osMatch = false;
                    } else if (arch.equals("x64") && !System.getProperty("os.arch").contains("64")) {
                        osMatch = false;
                    }
                }
            }

            // A rule with a non-matching os clause is ignored, neither allowing nor disallowing.
            if (osMatch) {
                if (action.equals("allow")) {
                    allow = true;
                } else if (action.equals("disallow")) {
                    return false;
                }
            }
        }
        return allow;
    }

    /**
     * Builds a path-separator-joined classpath from jars that exist on disk, in this order: the
     * Forge universal jar if a Forge version is given, the version jar, the JSON library
     * artifacts, then any other jars sitting directly in a library folder named by this version.
     * addedJars keeps each absolute path only once.
     */
    private String buildClasspath(String minecraftCoreVersion, String forgeFullVersion, Path gameDir,
                                  Path specificVersionDir, JsonObject versionDetails) throws IOException {
        StringBuilder classpathBuilder = new StringBuilder();
        Set<String> addedJars = new HashSet<>();

        Path mainJarPath;
        if (forgeFullVersion != null && !forgeFullVersion.isEmpty()) {
            mainJarPath = specificVersionDir.resolve(minecraftCoreVersion + ".jar");
            // With core "1.12.2" and forge "X" this resolves
            // libraries/net/minecraftforge/forge/1.12.2-X/forge-1.12.2-X-universal.jar; the full
            // forge string is used here, unlike the shortened folder name.
            Path forgeLibJar = gameDir.resolve("libraries").resolve("net/minecraftforge/forge/" + minecraftCoreVersion + "-" + forgeFullVersion + "/forge-" + minecraftCoreVersion + "-" + forgeFullVersion + "-universal.jar");
            if (Files.exists(forgeLibJar)) {
                String path = forgeLibJar.toAbsolutePath().toString();
                if (addedJars.add(path)) {
                    if (classpathBuilder.length() > 0) classpathBuilder.append(File.pathSeparator);
                    classpathBuilder.append(path);
                }
            } else {
                System.err.println("WARNING: Forge Universal JAR не найден для classpath: " + forgeLibJar.toAbsolutePath());
            }
        } else {
            mainJarPath = specificVersionDir.resolve(minecraftCoreVersion + ".jar");
        }

        // A missing main jar only logs a warning; the classpath is still returned without it.
        if (Files.exists(mainJarPath)) {
            String path = mainJarPath.toAbsolutePath().toString();
            if (addedJars.add(path)) {
                if (classpathBuilder.length() > 0) classpathBuilder.append(File.pathSeparator);
                classpathBuilder.append(path);
            }
        } else {
            System.err.println("WARNING: Основной JAR (" + mainJarPath.getFileName() + ") не найден для classpath.");
        }

        Set<Path> versionLibraryDirs = new HashSet<>(); // Папки библиотек этой версии: группа/имя/версия
        if (versionDetails.has("libraries")) {
            for (JsonElement libElement : versionDetails.getAsJsonArray("libraries")) {
                JsonObject libObject = libElement.getAsJsonObject();
                // A name such as "org.lwjgl:lwjgl:3.2.2" maps to libraries/org/lwjgl/lwjgl/3.2.2;
                // a name with fewer than three colon-separated parts throws an index error.
                String[] coordinates = libObject.get("name").getAsString().split(":");
                versionLibraryDirs.add(gameDir.resolve("libraries").resolve(coordinates[0].replace('.', '/')).resolve(coordinates[1]).resolve(coordinates[2]));
                // Only libraries with a downloads.artifact entry contribute a path here; the
                // others are covered only by the directory walk below.
                if (libObject.has("downloads") && libObject.getAsJsonObject("downloads").has("artifact")) {
                    JsonObject artifact = libObject.getAsJsonObject("downloads").getAsJsonObject("artifact");
                    String path = artifact.get("path").getAsString();
                    Path libPath = gameDir.resolve("libraries").resolve(path);
                    if (Files.exists(libPath)) {
                        String absolutePath = libPath.toAbsolutePath().toString();
                        if (addedJars.add(absolutePath)) {
                            if (classpathBuilder.length() > 0) classpathBuilder.append(File.pathSeparator);
                            classpathBuilder.append(absolutePath);
                        }
                    } else {
                        System.err.println("WARNING: Библиотека из JSON-файла не найдена: " + libPath.toAbsolutePath());
                    }
                }
            }
        }

        // Adds jars that the artifact paths missed, e.g. classifier jars in the same folder. A jar
        // counts only if its parent is exactly one of the folders collected above, so subfolders
        // and other versions' folders are left out.
        Path librariesDir = gameDir.resolve("libraries");
        if (Files.exists(librariesDir) && Files.isDirectory(librariesDir)) {
            try (Stream<Path> libraryFiles = Files.walk(librariesDir)) {
                libraryFiles
                    .filter(Files::isRegularFile)
                    .filter(p -> p.toString().endsWith(".jar"))
                    .filter(p -> versionLibraryDirs.contains(p.getParent())) // Без библиотек других версий
                    .forEach(p -> {
                        String path = p.toAbsolutePath().toString();
                        if (addedJars.add(path)) {
                            if (classpathBuilder.length() > 0) classpathBuilder.append(File.pathSeparator);
                            classpathBuilder.append(path);
                        }
                    });
            }
        }

        System.out.println("DEBUG: Сформированный Classpath:\n" + classpathBuilder);
        return classpathBuilder.toString();
    }

    /**
     * Substitutes known ${...} tokens in one argument with plain string replacement; unknown
     * tokens are left as they are. The version name uses the same shortening as the folder name,
     * and username and uuid must be non-null or replace throws.
     */
    private String replacePlaceholders(String arg, String minecraftCoreVersion, String forgeFullVersion, String gameDir, String assetIndexId, String username, String uuid) {
        return arg.replace("${auth_player_name}", username)
                .replace("${version_name}", minecraftCoreVersion + (forgeFullVersion != null && !forgeFullVersion.isEmpty() ? "-forge-" + forgeFullVersion.substring(forgeFullVersion.lastIndexOf('-') + 1) : ""))
                .replace("${game_directory}", gameDir)
                .replace("${assets_root}", getDefaultGameDirectory().resolve("assets").toAbsolutePath().toString())
                .replace("${assets_index_name}", assetIndexId)
                .replace("${auth_uuid}", uuid)
                .replace("${auth_access_token}", "your_access_token")
                .replace("${user_type}", "mojang")
                .replace("${version_type}", "release");
    }

    /**
     * Debug entry point: builds a small frame with a progress bar and a label on the Swing thread,
     * wires them into a launcher and sets a fixed test user.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            LauncherWrapper launcher = new LauncherWrapper();

            JFrame tempFrame = new JFrame("Launcher Debug");
            tempFrame.setSize(300, 200);
            tempFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            tempFrame.setLocationRelativeTo(null);
            tempFrame.setVisible(true);

            JProgressBar tempProgressBar = new JProgressBar(0, 100);
            tempProgressBar.setStringPainted(true);
            tempFrame.add(tempProgressBar, BorderLayout.NORTH);
            JLabel tempStatusLabel = new JLabel("Ожидание...", JLabel.CENTER);
            tempFrame.add(tempStatusLabel, BorderLayout.SOUTH);

            launcher.setMainFrame(tempFrame);
            launcher.setProgressBar(tempProgressBar);
            launcher.setStatusLabel(tempStatusLabel);

            launcher.setLoggedInUser("TestUser", "12345678-abcd-efgh-ijkl-1234567890ab"); // Пример UUID

            // The test user was set just above, so this check passes and server selection opens.
            if (launcher.getLoggedInUsername() != null && launcher.getLoggedInUUID() != null) {
                launcher.startServerSelection();
            } else {
                launcher.startLogin();
            }
        });
    }
}
