/*
 * Keeps a username and uuid between launcher runs in session.dat, stored as two Base64 lines. The
 * constructor fixes the file path and creates its directory, saveSession overwrites the file,
 * loadSession decodes it into a two-element array or returns null, and clearSession deletes it. A
 * file that cannot be read or decoded is deleted during loading, so the next run starts with no
 * session.
 */
package launcher.auth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Управляет сохранением и загрузкой учетных данных пользователя.
 * Данные хранятся в Base64, без шифрования.
 */
public class UserSessionManager {

    private static final String SESSION_FILE_NAME = "session.dat";
    private static final String APP_DIR_NAME = ".limeuscraftlauncher";
    /**
     * Resolved once in the constructor; every later method reads and writes this exact file.
     */
    private Path sessionFilePath;

    public UserSessionManager() {
        // APPDATA is normally set only on Windows; elsewhere the home directory is used instead.
        String appDataPath = System.getenv("APPDATA");
        if (appDataPath == null) {
            appDataPath = System.getProperty("user.home");
        }
        Path appDirPath = Paths.get(appDataPath, APP_DIR_NAME);
        this.sessionFilePath = appDirPath.resolve(SESSION_FILE_NAME);

        try {
            // An existing directory is not an error; if creation fails it is only logged, and
            // later saves then fail with a logged IOException.
            Files.createDirectories(appDirPath);
        } catch (IOException e) {
            System.err.println("Ошибка при создании директории сессии: " + e.getMessage());
        }
    }

    /**
     * Сохраняет учетные данные пользователя.
     * @param username Имя пользователя.
     * @param uuid UUID пользователя.
     */
    public void saveSession(String username, String uuid) {
        // Default open options create the file or truncate it, so each save replaces the previous
        // session completely.
        try (BufferedWriter writer = Files.newBufferedWriter(sessionFilePath, StandardCharsets.UTF_8)) {
            // Base64 keeps each value on a single line even if it contains a newline, for example
            // "Steve" becomes "U3RldmU="; a null argument throws NullPointerException, which this
            // handler does not catch.
            String encodedUsername = Base64.getEncoder().encodeToString(username.getBytes(StandardCharsets.UTF_8));
            String encodedUuid = Base64.getEncoder().encodeToString(uuid.getBytes(StandardCharsets.UTF_8));

            writer.write(encodedUsername);
            writer.newLine();
            writer.write(encodedUuid);
            System.out.println("Сессия сохранена.");
        } catch (IOException e) {
            System.err.println("Ошибка при сохранении сессии: " + e.getMessage());
        }
    }

    /**
     * Загружает учетные данные пользователя.
     * @return Массив Strings: [username, uuid], или null, если сессия не найдена или повреждена.
     */
    public String[] loadSession() {
        if (!Files.exists(sessionFilePath)) {
            return null;
        }
        try (BufferedReader reader = Files.newBufferedReader(sessionFilePath, StandardCharsets.UTF_8)) {
            String encodedUsername = reader.readLine();
            String encodedUuid = reader.readLine();
            // A file with fewer than two lines returns null but is left on disk, unlike the
            // decoding failure below.
            if (encodedUsername != null && encodedUuid != null) {
                String username = new String(Base64.getDecoder().decode(encodedUsername), StandardCharsets.UTF_8);
                String uuid = new String(Base64.getDecoder().decode(encodedUuid), StandardCharsets.UTF_8);
                System.out.println("Сессия загружена для пользователя: " + username);
                return new String[]{username, uuid};
            }
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Ошибка при загрузке или декодировании сессии: " + e.getMessage());
            clearSession(); // Сброс поврежденной сессии
        }
        return null;
    }

    /**
     * Очищает файл сессии.
     */
    public void clearSession() {
        try {
            // Checking existence first avoids the NoSuchFileException that Files.delete throws for
            // a missing file.
            if (Files.exists(sessionFilePath)) {
                Files.delete(sessionFilePath);
                System.out.println("Сессия успешно очищена.");
            } else {
                System.out.println("Файл сессии не существует, очистка не требуется.");
            }
        } catch (IOException e) {
            System.err.println("Ошибка при очистке сессии: " + e.getMessage());
        }
    }
}
