package launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Общая часть тестов: локальный HTTP-сервер на 127.0.0.1 с файлами, которые делает тест,
 * user.home во временной папке и закрытие модальных диалогов, чтобы ни один тест не завис.
 */
abstract class LauncherTestBase {
    static final List<String> dialogMessages = Collections.synchronizedList(new ArrayList<>());

    static {
        Thread closer = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window window : Window.getWindows()) {
                            if (window instanceof JDialog && window.isShowing()) {
                                JOptionPane pane = find(window, JOptionPane.class, p -> true);
                                dialogMessages.add(pane != null ? String.valueOf(pane.getMessage()) : "");
                                window.dispose();
                            }
                        }
                    });
                } catch (Exception e) {
                    return;
                }
            }
        });
        closer.setDaemon(true);
        closer.start();
    }

    @TempDir
    Path home;
    Path gameDir;
    HttpServer server;
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final List<String> versions = new ArrayList<>();
    volatile int authCode = 200;
    volatile String authAnswer;
    volatile String authRequest;

    @BeforeEach
    void startServer() throws IOException {
        System.setProperty("user.home", home.toString());
        gameDir = home.resolve(".minecraft");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("launcher.authUrl", url("/api/auth"));
        System.setProperty("launcher.manifestUrl", url("/mc/manifest.json"));
        System.setProperty("launcher.assetsUrl", url("/assets/"));
        System.setProperty("launcher.forgeMavenUrl", url("/forge/"));
        dialogMessages.clear();
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop(0);
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        if (path.equals("/api/auth")) {
            authRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            code = authCode;
            body = authAnswer.getBytes(StandardCharsets.UTF_8);
        } else {
            requests.add(path);
            body = files.get(path);
            if (body == null) {
                code = 404;
                body = new byte[0];
            }
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // Кладет файл на сервер и возвращает {"sha1","url"} для JSON
    String put(String path, byte[] data) {
        files.put(path, data);
        return "{\"sha1\":\"" + sha1(data) + "\",\"url\":\"" + url(path) + "\"}";
    }

    String library(String name, String path, byte[] data, String extra) {
        return "{\"name\":\"" + name + "\",\"downloads\":{\"artifact\":{\"path\":\"" + path + "\"," + put("/libraries/" + path, data).substring(1) + "}" + extra + "}";
    }

    /**
     * Раздает версию Minecraft в формате Mojang: клиент с игрой теста, обычную библиотеку, библиотеку только для macOS,
     * нативную библиотеку старого формата и индекс с одним ресурсом; обновляет манифест версий.
     */
    void serveVersion(String id, String extra) throws IOException {
        byte[] natives = jar(Map.of("libtest.so", bytes("native"), "META-INF/MANIFEST.MF", bytes("Manifest-Version: 1.0\n")));
        StringBuilder classifiers = new StringBuilder();
        for (String os : new String[]{"linux", "windows", "osx"}) {
            String path = "org/test/natives/1.0/natives-1.0-natives-" + os + "-64.jar";
            classifiers.append(classifiers.length() > 0 ? "," : "").append("\"natives-").append(os).append("-64\":{\"path\":\"")
                    .append(path).append("\",").append(put("/libraries/" + path, natives).substring(1));
        }
        String libraries = "[" + library("org.test:plain:1.0", "org/test/plain/1.0/plain-1.0.jar", jar(Map.of("plain.txt", bytes("plain"))), "")
                + "," + library("org.test:osx:1.0", "org/test/osx/1.0/osx-1.0.jar", bytes("osx"), ",\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]")
                + ",{\"name\":\"org.test:natives:1.0\",\"natives\":{\"linux\":\"natives-linux-${arch}\",\"windows\":\"natives-windows-${arch}\",\"osx\":\"natives-osx-${arch}\"},"
                + "\"downloads\":{\"classifiers\":{" + classifiers + "}}}]";
        byte[] asset = bytes("{\"menu.singleplayer\":\"Одиночная игра\"}");
        String hash = sha1(asset);
        files.put("/assets/" + hash.substring(0, 2) + "/" + hash, asset);
        String index = put("/mc/index-" + id + ".json", bytes("{\"objects\":{\"minecraft/lang/ru_ru.json\":{\"hash\":\"" + hash + "\",\"size\":" + asset.length + "}}}"));
        String client = put("/mc/" + id + ".jar", jar(Map.of("net/minecraft/client/main/Main.class", classBytes(net.minecraft.client.main.Main.class))));
        String json = "{\"id\":\"" + id + "\",\"mainClass\":\"net.minecraft.client.main.Main\"" + extra + ",\"downloads\":{\"client\":" + client
                + "},\"assetIndex\":{\"id\":\"" + id + "\"," + index.substring(1) + ",\"libraries\":" + libraries + "}";
        versions.add("{\"id\":\"" + id + "\"," + put("/mc/" + id + ".json", bytes(json)).substring(1));
        files.put("/mc/manifest.json", bytes("{\"versions\":[" + String.join(",", versions) + "]}"));
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] classBytes(Class<?> type) throws IOException {
        try (InputStream in = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return out.toByteArray();
    }

    static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> T find(Component root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends Window> T showing(Class<T> type) {
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return type.cast(window);
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Не дождались: " + what);
        }
    }
}
