package launcher;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Main {

    public static void main(String[] args) {

        // Запускаем все UI-компоненты в потоке обработки событий Swing
        SwingUtilities.invokeLater(() -> {
            // A placeholder frame gives the wrapper a main frame before LoginWindow is constructed
            // with that wrapper; the setMainFrame call after construction replaces it with the
            // login window.
            JFrame dummyFrameForWrapper = new JFrame();
            // 1. Создаем LauncherWrapper
            LauncherWrapper launcherWrapper = new LauncherWrapper();

            // Временный mainFrame до создания окна входа
            launcherWrapper.setMainFrame(dummyFrameForWrapper);

            // 2. Создаем LoginWindow, передавая launcherWrapper
            LoginWindow loginWindow = new LoginWindow(launcherWrapper);

            // 3. Теперь устанавливаем реальный mainFrame (loginWindow) в launcherWrapper
            launcherWrapper.setMainFrame(loginWindow);

            // 4. Передаем ProgressBar окна входа в LauncherWrapper
            launcherWrapper.setProgressBar(loginWindow.getProgressBar());

            // Shown only after the progress bar is handed to the wrapper.
            loginWindow.setVisible(true);
        });
    }
}
