// Заглушка (stand-in) серверов, которых здесь нет, на одном HTTP-сервере на 127.0.0.1 (только JDK):
//  - сервер входа игры: POST /api/auth, пользователи и пароли из stubs/users.txt;
//  - серверы загрузки Mojang: /mc/ (манифест версий v2 и JSON версий 1.21 и 1.7.10), /libraries/, /assets/;
//  - maven Forge: /forge/ (universal jar Forge 1.7.10-forge-10.13.4.1614, он же 10.13.4.1614, с version.json и заглушкой Launch).
// Все, что она отдает, собирается при старте в stubs/build/www (папка в .gitignore) из классов stubs/game,
// с настоящими SHA-1, размерами и адресами на том порту, который она слушает.
// Запуск: stubs/start.sh [порт]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {
    static final Path WWW = Paths.get("build", "www").toAbsolutePath();
    static final Path CLASSES = Paths.get("build", "classes");
    static final String FORGE = "1.7.10-forge-10.13.4.1614";
    static String base;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8765");
        base = "http://127.0.0.1:" + port;
        Map<String, String> users = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get("users.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                users.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1));
            }
        }
        buildFiles();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/auth", exchange -> handleAuth(exchange, users));
        server.createContext("/", StubServer::serveFile);
        server.start();
        System.out.println("INFO: Заглушки слушают " + base + ". Настройки лаунчера:");
        System.out.println("  -Dlauncher.authUrl=" + base + "/api/auth -Dlauncher.manifestUrl=" + base + "/mc/version_manifest_v2.json"
                + " -Dlauncher.assetsUrl=" + base + "/assets/objects/ -Dlauncher.forgeMavenUrl=" + base + "/forge/");
    }

    // --- Сервер входа ---

    static void handleAuth(HttpExchange exchange, Map<String, String> users) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "text/plain", "Метод не поддерживается".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String username = field(body, "username");
        String password = field(body, "password");
        String answer;
        if (username != null && !username.isEmpty() && password != null && password.equals(users.get(username))) {
            String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString();
            answer = "{\"success\":true,\"message\":\"Добро пожаловать\",\"username\":\"" + username + "\",\"uuid\":\"" + uuid + "\"}";
            System.out.println("INFO: Вход выполнен: " + username);
        } else {
            answer = "{\"success\":false,\"message\":\"Неверный логин или пароль\"}";
            System.out.println("INFO: Вход отклонен: " + username);
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    // Строковое поле из JSON-запроса лаунчера (Gson экранирует спецсимволы как \\uXXXX)
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        Matcher escape = Pattern.compile("\\\\(u([0-9a-fA-F]{4})|.)").matcher(m.group(1));
        StringBuilder value = new StringBuilder();
        while (escape.find()) {
            String replacement = escape.group(2) != null ? String.valueOf((char) Integer.parseInt(escape.group(2), 16)) : escape.group(1);
            escape.appendReplacement(value, Matcher.quoteReplacement(replacement));
        }
        escape.appendTail(value);
        return value.toString();
    }

    // --- Файлы серверов загрузки ---

    static void serveFile(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, "text/plain", "Метод не поддерживается".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = WWW.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(WWW) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Не найдено".getBytes(StandardCharsets.UTF_8));
            return;
        }
        System.out.println("DEBUG: Отдается " + exchange.getRequestURI().getPath());
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    static void buildFiles() throws Exception {
        String artifact = library("stub/libs/common-lib/1.0/common-lib-1.0.jar", jar(Map.of("stub/common.txt", text("Общая библиотека"))));
        String otherOs = library("stub/libs/osx-only/1.0/osx-only-1.0.jar", jar(Map.of("stub/osx.txt", text("Только для macOS"))));
        StringBuilder classifiers = new StringBuilder();
        for (String os : new String[]{"linux", "windows", "osx"}) {
            byte[] natives = jar(Map.of("libstub-" + os + ".so", text("Нативная библиотека для " + os), "META-INF/MANIFEST.MF", text("Manifest-Version: 1.0\n")));
            classifiers.append(classifiers.length() > 0 ? "," : "").append("\"natives-").append(os).append("\":")
                    .append(library("stub/libs/natives-lib/1.0/natives-lib-1.0-natives-" + os + ".jar", natives));
        }
        String libraries = "[{\"name\":\"stub.libs:common-lib:1.0\",\"downloads\":{\"artifact\":" + artifact + "}},"
                + "{\"name\":\"stub.libs:osx-only:1.0\",\"downloads\":{\"artifact\":" + otherOs + "},\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]},"
                + "{\"name\":\"stub.libs:natives-lib:1.0\",\"downloads\":{\"classifiers\":{" + classifiers + "}},"
                + "\"natives\":{\"linux\":\"natives-linux\",\"windows\":\"natives-windows\",\"osx\":\"natives-osx\"},\"extract\":{\"exclude\":[\"META-INF/\"]}}]";

        byte[] client = jar(Map.of("net/minecraft/client/main/Main.class", Files.readAllBytes(CLASSES.resolve("net/minecraft/client/main/Main.class"))));
        String args = "--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory} --assetsDir ${assets_root}"
                + " --assetIndex ${assets_index_name} --uuid ${auth_uuid} --accessToken ${auth_access_token} --userProperties {} --userType ${user_type}";
        StringBuilder versions = new StringBuilder();
        // 1.21 — новый формат аргументов (arguments.game с правилами), 1.7.10 — старый (minecraftArguments)
        String newArgs = ",\"arguments\":{\"game\":[\"" + args.replace(" ", "\",\"") + "\",{\"rules\":[{\"action\":\"allow\",\"features\":{\"is_demo_user\":true}}],"
                + "\"value\":\"--demo\"}],\"jvm\":[\"-cp\",\"${classpath}\"]}";
        for (String[] version : new String[][]{{"1.21", "17", newArgs}, {"1.7.10", "1.7.10", ",\"minecraftArguments\":\"" + args + "\""}}) {
            // Each version JSON carries only id, type, mainClass, arguments, assets, assetIndex,
            // the client download and three made-up libraries, whereas Mojang's version JSONs also
            // carry fields such as time and releaseTime and list the game's real libraries; the
            // client jar here holds only the test game's Main class.
            String json = "{\"id\":\"" + version[0] + "\",\"type\":\"release\",\"mainClass\":\"net.minecraft.client.main.Main\"" + version[2]
                    + ",\"assets\":\"" + version[1] + "\",\"assetIndex\":" + assetIndex(version[1])
                    + ",\"downloads\":{\"client\":" + put("mc/client/" + version[0] + ".jar", client) + "},\"libraries\":" + libraries + "}";
            String entry = put("mc/versions/" + version[0] + ".json", text(json));
            versions.append(versions.length() > 0 ? "," : "").append("{\"id\":\"").append(version[0])
                    .append("\",\"type\":\"release\",").append(entry, 1, entry.length());
        }
        // The manifest's latest names only a release, while Mojang's version_manifest_v2.json also
        // names a snapshot, and its entries here lack the time and releaseTime fields the real
        // entries have.
        put("mc/version_manifest_v2.json", text("{\"latest\":{\"release\":\"1.21\"},\"versions\":[" + versions + "]}"));

        // Forge: universal jar по тому пути, который строит UpdateManager.installForge, и его библиотека
        put("libraries/stub/libs/forge-lib/1.0/forge-lib-1.0.jar", jar(Map.of("stub/forge.txt", text("Библиотека Forge"))));
        String profile = "{\"id\":\"" + FORGE + "\",\"inheritsFrom\":\"1.7.10\",\"mainClass\":\"net.minecraft.launchwrapper.Launch\","
                + "\"minecraftArguments\":\"" + args + " --tweakClass cpw.mods.fml.common.launcher.FMLTweaker\","
                + "\"libraries\":[{\"name\":\"stub.libs:forge-lib:1.0\",\"url\":\"" + base + "/libraries/\"}]}";
        byte[] universal = jar(Map.of("version.json", text(profile),
                "net/minecraft/launchwrapper/Launch.class", Files.readAllBytes(CLASSES.resolve("net/minecraft/launchwrapper/Launch.class"))));
        // Версия Forge задается с приставкой игры (1.7.10-forge-10.13.4.1614) или без нее (10.13.4.1614)
        for (String forge : new String[]{"1.7.10-" + FORGE, "1.7.10-10.13.4.1614"}) {
            put("forge/net/minecraftforge/forge/" + forge + "/forge-" + forge + "-universal.jar", universal);
        }
    }

    static String assetIndex(String id) throws Exception {
        Map<String, String> assets = Map.of("minecraft/lang/ru_ru.json", "{\"menu.singleplayer\":\"Одиночная игра\"}",
                "minecraft/sounds.json", "{}", "pack.mcmeta", "{\"pack\":{\"description\":\"Заглушка ресурсов\"}}");
        StringBuilder objects = new StringBuilder();
        long totalSize = 0;
        for (Map.Entry<String, String> asset : assets.entrySet()) {
            byte[] data = text(asset.getValue());
            String hash = sha1(data);
            put("assets/objects/" + hash.substring(0, 2) + "/" + hash, data);
            objects.append(objects.length() > 0 ? "," : "").append("\"").append(asset.getKey())
                    .append("\":{\"hash\":\"").append(hash).append("\",\"size\":").append(data.length).append("}");
            totalSize += data.length;
        }
        String entry = put("assets/indexes/" + id + ".json", text("{\"objects\":{" + objects + "}}"));
        return "{\"id\":\"" + id + "\",\"totalSize\":" + totalSize + "," + entry.substring(1);
    }

    static String library(String path, byte[] data) throws Exception {
        return "{\"path\":\"" + path + "\"," + put("libraries/" + path, data).substring(1);
    }

    // Кладет файл в build/www и возвращает {"sha1","size","url"} для JSON
    static String put(String path, byte[] data) throws Exception {
        Path file = WWW.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, data);
        return "{\"sha1\":\"" + sha1(data) + "\",\"size\":" + data.length + ",\"url\":\"" + base + "/" + path + "\"}";
    }

    static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    static String sha1(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
