/*
 * Drives the launcher's Swing windows end to end: the login window on startup, sign-in success and
 * refusal, choosing a server card, switching account, and the play flow that downloads a version
 * and runs the test game. Fields and helpers such as home, gameDir, authAnswer, dialogMessages,
 * serveVersion, waitFor, showing and find come from LauncherTestBase. Windows are built and
 * clicked inside SwingUtilities.invokeAndWait so that Swing state is touched on the event dispatch
 * thread, while work that finishes later is awaited with waitFor before asserting.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import launcher.auth.UserSessionManager;
import launcher.update.ServerCard;
import launcher.update.ServerSelector;

// Работа окон лаунчера; запускается под Xvfb (xvfb-run)
class WindowsTest extends LauncherTestBase {

    @Test
    void startOpensLoginWindowWithImagesAndSavedUsername() throws Exception {
        // A session is saved before startup so the login window can prefill the username from it;
        // the field check below skips JPasswordField because it is itself a JTextField.
        new UserSessionManager().saveSession("Steve", "uuid-1");
        Main.main(new String[0]);
        waitFor(() -> showing(LoginWindow.class) != null, "окно входа");
        LoginWindow login = showing(LoginWindow.class);
        assertNotNull(find(login, JLabel.class, label -> label.getIcon() != null), "логотип");
        assertEquals("Steve", find(login, JTextField.class, field -> !(field instanceof JPasswordField)).getText());
    }

    @Test
    void signInOpensServerSelectorAndSavesSession() throws Exception {
        authAnswer = "{\"success\":true,\"message\":\"ok\",\"username\":\"Steve\",\"uuid\":\"uuid-1\"}";
        LoginWindow login = signIn();
        waitFor(() -> showing(ServerSelector.class) != null, "выбор сервера");
        // isDisplayable turns false only once the window has been disposed, so this proves the
        // login window was closed, not merely hidden.
        assertFalse(login.isDisplayable());
        assertTrue(Files.exists(home.resolve(".limeuscraftlauncher/session.dat")));
    }

    @Test
    void refusedSignInKeepsLoginWindowWithServerMessage() throws Exception {
        authAnswer = "{\"success\":false,\"message\":\"Неверный логин или пароль\"}";
        LoginWindow login = signIn();
        // The refusal is handled after the click returns, so the test waits for the server's text
        // among the shown messages; the same text must also stay in a label of the still-open
        // login window.
        waitFor(() -> dialogMessages.stream().anyMatch(m -> m.contains("Неверный логин или пароль")), "сообщение об ошибке");
        assertTrue(login.isShowing());
        assertNotNull(find(login, JLabel.class, label -> String.valueOf(label.getText()).contains("Неверный логин или пароль")));
        assertNull(showing(ServerSelector.class));
    }

    @Test
    void clickingTheCardEnablesPlay() throws Exception {
        ServerSelector selector = openSelector();
        // Clicking the card selects server Vanilla, which both the enabled Играть button and the
        // status label must show.
        clickCard(selector);
        assertTrue(button(selector, "Играть").isEnabled());
        assertNotNull(find(selector, JLabel.class, label -> String.valueOf(label.getText()).startsWith("Выбран сервер: Vanilla")));
    }

    @Test
    void switchingAccountRemovesSessionAndShowsLoginWindow() throws Exception {
        new UserSessionManager().saveSession("Steve", "uuid-1");
        ServerSelector selector = openSelector();
        // doClick runs the button's listeners before invokeAndWait returns, so the session file
        // and windows can be checked right away without waitFor.
        SwingUtilities.invokeAndWait(() -> button(selector, "Сменить аккаунт").doClick());
        assertFalse(Files.exists(home.resolve(".limeuscraftlauncher/session.dat")));
        assertNotNull(showing(LoginWindow.class));
        assertFalse(selector.isDisplayable());
    }

    @Test
    void playDownloadsWithProgressAndStartsTheGame() throws Exception {
        // Version 1.21 is served here so the download can succeed, unlike
        // failedPlayShowsTheErrorAndNoSuccess, where nothing is served.
        serveVersion("1.21", "");
        ServerSelector selector = openSelector();
        clickCard(selector);
        SwingUtilities.invokeAndWait(() -> button(selector, "Играть").doClick());
        waitFor(() -> dialogMessages.contains("Игра успешно запущена!"), "запуск игры");
        // After a successful run the progress bar must stand at its full value of 100.
        assertEquals(100, find(selector, JProgressBar.class, bar -> true).getValue());
        // The test game's Main writes game-args.txt into its working directory, so finding it
        // under gameDir shows the game was started there, with --username Steve as the first
        // arguments.
        Path args = gameDir.resolve("game-args.txt");
        assertTrue(Files.readString(args).startsWith("--username\nSteve\n"));
    }

    @Test
    void failedPlayShowsTheErrorAndNoSuccess() throws Exception {
        ServerSelector selector = openSelector(); // версия не раздается: манифест отвечает 404
        clickCard(selector);
        SwingUtilities.invokeAndWait(() -> button(selector, "Играть").doClick());
        // The failed run counts as finished once the account button is enabled again and no dialog
        // is showing; only then are the collected messages checked for the critical error and the
        // absence of success.
        waitFor(() -> button(selector, "Сменить аккаунт").isEnabled() && showing(JDialog.class) == null, "конец запуска");
        assertTrue(dialogMessages.stream().anyMatch(m -> m.startsWith("Критическая ошибка")), dialogMessages.toString());
        assertFalse(dialogMessages.contains("Игра успешно запущена!"), dialogMessages.toString());
    }

    @Test
    void debugStartOpensServerSelectorForTestUser() throws Exception {
        // Starting through LauncherWrapper.main must reach the server selector with no sign-in
        // step.
        LauncherWrapper.main(new String[0]);
        waitFor(() -> showing(ServerSelector.class) != null, "выбор сервера");
    }

    /**
     * Builds the login window with a fresh LauncherWrapper, fills Steve and secret, and clicks
     * Войти in one EDT task; the AtomicReference carries the window out of the lambda, which can
     * only capture effectively final locals.
     */
    private LoginWindow signIn() throws Exception {
        AtomicReference<LoginWindow> login = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            login.set(new LoginWindow(new LauncherWrapper()));
            login.get().setVisible(true);
            find(login.get(), JTextField.class, field -> !(field instanceof JPasswordField)).setText("Steve");
            find(login.get(), JPasswordField.class, field -> true).setText("secret");
            button(login.get(), "Войти").doClick();
        });
        return login.get();
    }

    /**
     * Opens the selector already logged in as Steve through setLoggedInUser, skipping the login
     * window.
     */
    private ServerSelector openSelector() throws Exception {
        AtomicReference<ServerSelector> selector = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            LauncherWrapper wrapper = new LauncherWrapper();
            wrapper.setLoggedInUser("Steve", "uuid-1");
            selector.set(new ServerSelector(wrapper, null));
            selector.get().setVisible(true);
        });
        return selector.get();
    }

    private static void clickCard(ServerSelector selector) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // A synthetic MOUSE_CLICKED at (10, 10) with click count 1 is dispatched straight to
            // the first card found, so the card's mouse listeners fire without real input.
            ServerCard card = find(selector, ServerCard.class, c -> true);
            card.dispatchEvent(new MouseEvent(card, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 10, 10, 1, false));
        });
    }

    private static JButton button(java.awt.Component root, String text) {
        return find(root, JButton.class, button -> button.getText().equals(text));
    }
}
