package launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import launcher.auth.AuthClient;
import launcher.auth.UserSessionManager;

class AuthTest extends LauncherTestBase {

    @Test
    void acceptedSignInYieldsUsernameAndUuid() {
        authAnswer = "{\"success\":true,\"message\":\"ok\",\"username\":\"Steve\",\"uuid\":\"uuid-1\"}";
        AuthClient client = new AuthClient();
        String answer = client.authenticate("Steve", "secret");
        assertTrue(authRequest.contains("\"username\":\"Steve\"") && authRequest.contains("\"password\":\"secret\""), authRequest);
        assertEquals("Steve", client.getLoggedInUsername(answer));
        assertEquals("uuid-1", client.getLoggedInUUID(answer));
    }

    @Test
    void refusedSignInReturnsNullWithServerMessage() {
        authAnswer = "{\"success\":false,\"message\":\"Неверный логин или пароль\"}";
        AuthClient client = new AuthClient();
        assertNull(client.authenticate("Steve", "wrong"));
        assertTrue(client.getLastMessage().contains("Неверный логин или пароль"), client.getLastMessage());
    }

    @Test
    void errorStatusReturnsNull() {
        authCode = 500;
        authAnswer = "{\"success\":true,\"message\":\"ok\",\"username\":\"Steve\",\"uuid\":\"uuid-1\"}";
        AuthClient client = new AuthClient();
        assertNull(client.authenticate("Steve", "secret"));
        assertTrue(client.getLastMessage().startsWith("Ошибка аутентификации"), client.getLastMessage());
    }

    @Test
    void savedSessionLoadsBackAndDamagedOneIsRemoved() throws Exception {
        new UserSessionManager().saveSession("Steve", "uuid-1");
        assertArrayEquals(new String[]{"Steve", "uuid-1"}, new UserSessionManager().loadSession());

        Path session = home.resolve(".limeuscraftlauncher/session.dat");
        Files.writeString(session, "не base64!\nещё строка");
        assertNull(new UserSessionManager().loadSession());
        assertFalse(Files.exists(session));
    }
}
