/*
 * Sends a username and password as a JSON POST to an authentication endpoint and returns the
 * server's raw response body only when the HTTP call succeeds and the JSON carries success=true
 * along with a message. Every failure returns null and stores a readable reason in lastMessage,
 * which callers fetch through getLastMessage from the same instance afterwards. The returned
 * string is then passed to getLoggedInUUID and getLoggedInUsername, which each parse it again to
 * pull one top-level field. One static Gson and one OkHttpClient are shared by all instances,
 * while lastMessage belongs to each instance.
 */
package launcher.auth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AuthClient {
    private static final Gson gson = new Gson();
    /**
     * Shared across instances so connections are reused; each phase of a call gives up after 10
     * seconds and surfaces as an IOException in authenticate.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    /**
     * Returned by getLastMessage if it is called before any authenticate call has set a reason.
     */
    private String lastMessage = "Неизвестная ошибка аутентификации.";

    // Endpoint, на который AuthClient будет отправлять запросы
    private static final String AUTH_API_ENDPOINT = "https://game-server.example/api/auth";

    /**
     * Выполняет аутентификацию через веб-сервер.
     * @param username Логин пользователя.
     * @param password Пароль пользователя.
     * @return JSON-строка с данными пользователя в случае успеха,
     * или null в случае неудачи. Возвращает полный JSON, пришедший с сервера.
     */
    public String authenticate(String username, String password) {
        // The launcher.authUrl system property, when set, replaces the built-in endpoint for this
        // call only.
        String authEndpoint = System.getProperty("launcher.authUrl", AUTH_API_ENDPOINT);
        System.out.println("INFO: Попытка аутентификации пользователя: " + username + " на сервере: " + authEndpoint);
        try {
            JsonObject requestPayload = new JsonObject();
            requestPayload.addProperty("username", username);
            requestPayload.addProperty("password", password);
            System.out.println("DEBUG: Запрос аутентификации: " + username);

            // Gson serialises the payload as {"username":...,"password":...} with an
            // application/json content type.
            Request request = new Request.Builder()
                    .url(authEndpoint)
                    .post(RequestBody.create(gson.toJson(requestPayload), MediaType.parse("application/json")))
                    .build();

            // Try-with-resources closes the response and releases its connection on every return
            // path below.
            try (Response response = httpClient.newCall(request).execute()) {
                // The body can be read only once, so it is kept as a string for logging, the error
                // text and the return value; a missing body becomes "".
                String responseBody = response.body() != null ? response.body().string() : "";
                System.out.println("DEBUG: HTTP Status Code: " + response.code());
                System.out.println("DEBUG: HTTP Response Body: " + responseBody);

                // Any non-2xx status, for example 401, yields a message built from the status text
                // plus the body, if the body is non-empty.
                if (!response.isSuccessful()) {
                    System.err.println("ERROR: Ошибка аутентификации HTTP: " + response.code() + " " + response.message() + " Body: " + responseBody);
                    setLastMessage("Ошибка аутентификации: " + response.message() + (responseBody.isEmpty() ? "" : " " + responseBody));
                    return null;
                }

                System.out.println("DEBUG: Ответ API аутентификации (УСПЕХ): " + responseBody);
                try {
                    // An empty body parses to JSON null, and a non-object such as an array also
                    // fails getAsJsonObject; both throw into the catch below.
                    JsonObject authResponse = JsonParser.parseString(responseBody).getAsJsonObject();

                    // Проверяем, содержит ли ответ поле 'success' и 'message'
                    if (authResponse.has("success") && authResponse.has("message")) {
                        // A success or message value that is not a primitive makes these getters
                        // throw, which is handled as a parse failure below.
                        boolean success = authResponse.get("success").getAsBoolean();
                        String message = authResponse.get("message").getAsString();

                        // The whole body is returned, so the uuid and username fields must sit at
                        // the top level of this same object for the getters to find them.
                        if (success) {
                            setLastMessage("Вход успешно.");
                            System.out.println("INFO: Аутентификация успешна через сервер.");
                            // Возвращаем полный JSON-ответ сервера.
                            return responseBody;
                        } else {
                            setLastMessage("Ошибка входа: " + message);
                            System.err.println("WARNING: Ошибка входа по данным сервера: " + message);
                            return null;
                        }
                    } else {
                        setLastMessage("Ошибка: Ответ сервера не содержит 'success' или 'message'.");
                        System.err.println("ERROR: Неполный ответ от сервера аутентификации: " + responseBody);
                        return null;
                    }
                } catch (Exception e) {
                    setLastMessage("Ошибка: Не удалось разобрать ответ сервера как JSON. " + e.getMessage());
                    System.err.println("ERROR: Ошибка парсинга JSON ответа сервера: " + responseBody + " - " + e.getMessage());
                    e.printStackTrace();
                    return null;
                }
            }
        } catch (IOException e) {
            System.err.println("ERROR: Исключение при аутентификации (проблема с сетью или URL): " + e.getMessage());
            e.printStackTrace();
            setLastMessage("Ошибка подключения к серверу: " + e.getMessage());
            return null;
        } catch (Exception e) {
            System.err.println("ERROR: Неизвестное исключение при аутентификации: " + e.getMessage());
            e.printStackTrace();
            setLastMessage("Неизвестная ошибка: " + e.getMessage());
            return null;
        }
    }

    /**
     * Извлекает UUID из JSON-данных аутентификации.
     * @param jsonUserData JSON-строка, полученная от authenticate().
     * @return UUID пользователя, или null, если UUID отсутствует или некорректен.
     */
    public String getLoggedInUUID(String jsonUserData) {
        // A null or empty input, which is what a failed authenticate produces, gives null rather
        // than an exception.
        if (jsonUserData == null || jsonUserData.isEmpty()) {
            System.err.println("ERROR: getLoggedInUUID: Передан пустой JSON.");
            return null;
        }
        try {
            System.out.println("DEBUG: getLoggedInUUID: Парсинг JSON для UUID: " + jsonUserData);
            JsonObject userData = JsonParser.parseString(jsonUserData).getAsJsonObject();
            // Checking isJsonNull separates an explicit "uuid": null from a missing key; both give
            // null, while non-string primitives are converted to their string form.
            if (userData.has("uuid") && !userData.get("uuid").isJsonNull()) {
                String uuid = userData.get("uuid").getAsString();
                System.out.println("DEBUG: getLoggedInUUID: Найден UUID: " + uuid);
                return uuid;
            }
            System.err.println("ERROR: getLoggedInUUID: JSON данных пользователя не содержит поля 'uuid' или оно null.");
            return null;
        } catch (Exception e) {
            System.err.println("ERROR: getLoggedInUUID: Ошибка при получении UUID из JSON: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Извлекает имя пользователя из JSON-данных аутентификации.
     * @param jsonUserData JSON-строка, полученная от authenticate().
     * @return Имя пользователя, или "Unknown", если имя отсутствует.
     */
    public String getLoggedInUsername(String jsonUserData) {
        // Unlike getLoggedInUUID, every failure path here returns the placeholder "Unknown", never
        // null.
        if (jsonUserData == null || jsonUserData.isEmpty()) {
            System.err.println("ERROR: getLoggedInUsername: Передан пустой JSON.");
            return "Unknown";
        }
        try {
            System.out.println("DEBUG: getLoggedInUsername: Парсинг JSON для Username: " + jsonUserData);
            JsonObject userData = JsonParser.parseString(jsonUserData).getAsJsonObject();
            if (userData.has("username") && !userData.get("username").isJsonNull()) {
                String username = userData.get("username").getAsString();
                System.out.println("DEBUG: getLoggedInUsername: Найден Username: " + username);
                return username;
            }
            System.err.println("WARNING: getLoggedInUsername: JSON данных пользователя не содержит поля 'username' или оно null. Возвращается 'Unknown'.");
            return "Unknown";
        } catch (Exception e) {
            System.err.println("ERROR: getLoggedInUsername: Ошибка при получении имени пользователя из JSON: " + e.getMessage());
            e.printStackTrace();
            return "Unknown";
        }
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * Only authenticate writes the message, so it reflects the most recent authenticate call on
     * this instance.
     */
    private void setLastMessage(String message) {
        this.lastMessage = message;
    }
}
