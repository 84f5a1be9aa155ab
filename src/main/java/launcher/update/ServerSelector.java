/*
 * Shows a fixed-size window where the user picks a server card and starts the game, or switches
 * account by going back to a login window. The constructor builds a darkened background, a
 * scrolling row of cards, a button row, and a status label and progress bar that it hands to
 * LauncherWrapper. selectCard keeps one card selected and enables Play. Play calls launchGame,
 * which disables the controls and runs the launch on a single background thread. Every result and
 * the re-enabling of the controls are posted back to the Swing event thread.
 */
package launcher.update;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import launcher.LauncherWrapper;
import launcher.LoginWindow;
import launcher.auth.UserSessionManager;

public class ServerSelector extends JFrame {

    private LauncherWrapper launcherWrapper;
    private LoginWindow loginWindow;
    private UserSessionManager sessionManager;

    private JButton playButton;
    private JButton logoutButton;

    private JPanel cardsPanel;
    private JScrollPane scrollPane;

    /**
     * Null until selectCard first runs. Both the Play handler and setUIEnabled check it to decide
     * whether Play may be enabled.
     */
    private ServerCard selectedServerCard;

    private JProgressBar downloadProgressBar;
    private JLabel statusLabel;

    /**
     * A single thread runs launches one at a time, in submission order. Play is disabled while a
     * launch runs, so normally only one task is queued. The executor is shut down only by the
     * logout handler, just before the window is disposed.
     */
    private ExecutorService gameLaunchExecutor = Executors.newSingleThreadExecutor();

    /**
     * Loads the image once, in the constructor. If loading fails, the image stays null and the
     * panel paints like a plain JPanel, with no picture and no dark overlay.
     */
    class BackgroundPanel extends JPanel {
        private Image backgroundImage;

        public BackgroundPanel() {
            setLayout(new BorderLayout());
            System.out.println("DEBUG: Попытка загрузки фонового изображения для ServerSelector: /images/background.png");
            try {
                // requireNonNull turns a missing resource into a NullPointerException carrying a
                // message. It is caught together with IOException, so a missing file is only
                // logged and does not stop the window from opening.
                backgroundImage = ImageIO.read(Objects.requireNonNull(getClass().getResource("/images/background.png"), "Фоновое изображение /images/background.png не найдено."));
                System.out.println("DEBUG: Фоновое изображение для ServerSelector успешно загружено.");
            } catch (IOException | NullPointerException e) {
                System.err.println("ERROR: Не удалось загрузить фоновое изображение для ServerSelector: " + e.getMessage());
                e.printStackTrace();
                backgroundImage = null;
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
                // Paints on a copy of the Graphics so the translucent colour does not carry over
                // to the children painted afterwards. The copy is disposed once the fill is done.
                Graphics2D g2d = (Graphics2D) g.create();
                // Alpha 150 of 255 covers the picture with black at about 59% opacity, which keeps
                // the white title and status text readable.
                g2d.setColor(new Color(0, 0, 0, 150));
                g2d.fillRect(0, 0, getWidth(), getHeight());
                g2d.dispose();
            }
        }
    }

    public ServerSelector(LauncherWrapper launcherWrapper, LoginWindow loginWindow) {
        this.launcherWrapper = launcherWrapper;
        this.loginWindow = loginWindow;
        this.sessionManager = new UserSessionManager();

        System.out.println("DEBUG: Инициализация ServerSelector.");

        setTitle("LimeusCraft Launcher - Выбор сервера");
        setSize(1000, 700);
        // Closing this window ends the whole JVM. The logout button, by contrast, only disposes
        // this window.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(false);

        BackgroundPanel mainPanel = new BackgroundPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);

        JLabel titleLabel = new JLabel("Выберите сервер", JLabel.CENTER);
        titleLabel.setFont(new Font("Arial", Font.BOLD, 30));
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setBorder(new EmptyBorder(20, 0, 20, 0));
        mainPanel.add(titleLabel, BorderLayout.NORTH);

        cardsPanel = new JPanel();
        // The cards panel, the scroll pane and its viewport are all made non-opaque. If any one of
        // them were opaque, it would paint over the background image.
        cardsPanel.setOpaque(false);
        cardsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 20));

        // Добавление карточки для Vanilla сервера 1.21
        System.out.println("DEBUG: Добавление карточки сервера: Vanilla 1.21.");
        ServerCard server121Card = new ServerCard("Vanilla", "1.21 Vanilla", "1.21", null, "/images/server_121.png", this);
        cardsPanel.add(server121Card);

        scrollPane = new JScrollPane(cardsPanel);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        JPanel bottomContainerPanel = new JPanel();
        bottomContainerPanel.setOpaque(false);
        bottomContainerPanel.setLayout(new BoxLayout(bottomContainerPanel, BoxLayout.Y_AXIS));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(new EmptyBorder(10, 20, 20, 20));

        playButton = new JButton("Играть");
        customizePlayButton(playButton);
        // Play starts disabled and is first enabled by selectCard.
        playButton.setEnabled(false);
        playButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Guards the case where Play is somehow clicked with no card selected: a warning
                // dialog is shown instead of starting a launch.
                if (selectedServerCard != null) {
                    System.out.println("INFO: Нажата кнопка 'Играть'. Запускаем Minecraft для " + selectedServerCard.getServerName());
                    // Передаем нужные параметры в launchGame
                    launchGame(selectedServerCard.getServerName(),
                            selectedServerCard.getMinecraftCoreVersion(),
                            selectedServerCard.getForgeFullVersion());
                } else {
                    System.out.println("WARNING: Кнопка 'Играть' нажата, но ни один сервер не выбран.");
                    JOptionPane.showMessageDialog(ServerSelector.this,
                            "Пожалуйста, выберите сервер перед началом игры.",
                            "Ошибка",
                            JOptionPane.WARNING_MESSAGE);
                }
            }
        });
        buttonPanel.add(playButton);

        logoutButton = new JButton("Сменить аккаунт");
        customizeSmallButton(logoutButton);
        logoutButton.addActionListener(e -> {
            System.out.println("INFO: Нажата кнопка 'Сменить аккаунт'.");
            // Clears the saved session first, then stops the launch thread and disposes this
            // window, and only then shows a login window. shutdown lets a launch that is already
            // running finish; it does not interrupt it.
            sessionManager.clearSession();
            gameLaunchExecutor.shutdown(); // Окно закрывается насовсем: его поток запуска больше не нужен
            dispose();
            // Reuses the login window this selector was opened from if one was given. Otherwise a
            // new one is built around the same wrapper.
            if (loginWindow != null) {
                loginWindow.setVisible(true);
            } else {
                new LoginWindow(launcherWrapper).setVisible(true);
            }
        });
        buttonPanel.add(logoutButton);

        bottomContainerPanel.add(buttonPanel);

        JPanel statusProgressBarPanel = new JPanel();
        statusProgressBarPanel.setOpaque(false);
        statusProgressBarPanel.setLayout(new BoxLayout(statusProgressBarPanel, BoxLayout.Y_AXIS));
        statusProgressBarPanel.setBorder(new EmptyBorder(0, 20, 10, 20));

        statusLabel = new JLabel("Выберите сервер и нажмите 'Играть'.");
        statusLabel.setForeground(Color.WHITE);
        statusLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        downloadProgressBar = new JProgressBar(0, 100);
        downloadProgressBar.setStringPainted(true);
        downloadProgressBar.setForeground(new Color(70, 130, 180));
        downloadProgressBar.setBackground(new Color(45, 48, 50));
        downloadProgressBar.setBorder(BorderFactory.createLineBorder(new Color(70, 130, 180), 1));
        downloadProgressBar.setFont(new Font("Arial", Font.PLAIN, 14));
        // Hidden until launchGame shows it, and hidden again when the launch task ends.
        downloadProgressBar.setVisible(false);
        downloadProgressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        // BoxLayout stretches children up to their maximum size. Setting the maximum as well as
        // the preferred size keeps the bar at 800 by 25 instead of letting it fill the panel
        // width.
        downloadProgressBar.setPreferredSize(new Dimension(800, 25));
        downloadProgressBar.setMaximumSize(new Dimension(800, 25));

        statusProgressBarPanel.add(statusLabel);
        statusProgressBarPanel.add(Box.createVerticalStrut(10));
        statusProgressBarPanel.add(downloadProgressBar);

        bottomContainerPanel.add(statusProgressBarPanel);

        mainPanel.add(bottomContainerPanel, BorderLayout.SOUTH);

        // Прогресс и статус загрузки показываются в этом окне
        launcherWrapper.setProgressBar(downloadProgressBar);
        launcherWrapper.setStatusLabel(statusLabel);

        System.out.println("DEBUG: ServerSelector инициализирован.");
    }

    /**
     * Selection is single: a previously selected card is cleared only when it differs from the new
     * one. For example, with A selected, choosing B sets A to false and B to true; choosing A
     * again keeps A selected and just refreshes the label. A null card throws on the first line.
     */
    public void selectCard(ServerCard card) {
        System.out.println("DEBUG: Метод selectCard вызван для: " + card.getServerName());
        if (selectedServerCard != null && selectedServerCard != card) {
            selectedServerCard.setSelected(false);
        }
        selectedServerCard = card;
        selectedServerCard.setSelected(true);
        playButton.setEnabled(true);
        // Обновляем статус, отображая displayVersion из ServerCard
        statusLabel.setText("Выбран сервер: " + card.getServerName() +
                " (" + card.getDisplayVersion() + "). Нажмите 'Играть'.");
        System.out.println("INFO: Выбран сервер: " + card.getServerName() + " (Версия: " + card.getDisplayVersion() + "). Кнопка 'Играть' активирована.");
    }

    private void customizePlayButton(JButton button) {
        button.setBackground(new Color(0, 152, 2));
        button.setForeground(Color.WHITE);
        button.setFont(new Font("Arial", Font.BOLD, 24));
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0, 152, 2), 3),
                new EmptyBorder(15, 60, 15, 60)
        ));
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        button.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent evt) {
                // The hover colour is applied only while the button is enabled, so a disabled Play
                // button does not light up under the mouse.
                if (button.isEnabled()) {
                    button.setBackground(new Color(0, 180, 50));
                }
            }
            public void mouseExited(MouseEvent evt) {
                if (button.isEnabled()) {
                    button.setBackground(new Color(0, 152, 2));
                }
            }
        });
    }

    private void customizeSmallButton(JButton button) {
        button.setBackground(new Color(214, 8, 24));
        button.setForeground(Color.WHITE);
        button.setFont(new Font("Arial", Font.PLAIN, 14));
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(214, 8, 24), 1),
                new EmptyBorder(8, 15, 8, 15)
        ));
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        button.addMouseListener(new MouseAdapter() {
            // Unlike Play, this hover does not check whether the button is enabled.
            public void mouseEntered(MouseEvent evt) {
                button.setBackground(new Color(255, 50, 50));
            }
            public void mouseExited(MouseEvent evt) {
                button.setBackground(new Color(214, 8, 24));
            }
        });
    }

    /**
     * Runs on the event thread. The label, the progress bar and the disabled controls change
     * immediately, and the blocking launch runs on gameLaunchExecutor. Everything the task changes
     * in the UI goes through invokeLater, because Swing components must be touched only on the
     * event thread.
     */
    private void launchGame(String serverDisplayName, String minecraftCoreVersion, String forgeFullVersion) {
        statusLabel.setText("Подготовка к запуску " + serverDisplayName + "...");
        downloadProgressBar.setVisible(true);
        setUIEnabled(false); // Отключаем UI на время запуска игры

        gameLaunchExecutor.submit(() -> {
            try {
                // Вызываем launchMinecraft с Vanilla или Forge версией, в зависимости от выбранного сервера
                if (!launcherWrapper.launchMinecraft(minecraftCoreVersion, forgeFullVersion)) {
                    // Returning here still runs the finally block, so a failed launch restores the
                    // controls just as a successful one does.
                    return; // Об ошибке уже сообщил LauncherWrapper
                }
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Игра запущена. Можете закрыть лаунчер или свернуть его.");
                    JOptionPane.showMessageDialog(ServerSelector.this, "Игра успешно запущена!", "Запуск", JOptionPane.INFORMATION_MESSAGE);
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Ошибка запуска: " + ex.getMessage());
                    JOptionPane.showMessageDialog(ServerSelector.this,
                            "Ошибка при запуске игры:\n" + ex.getMessage(),
                            "Ошибка", JOptionPane.ERROR_MESSAGE);
                });
                ex.printStackTrace();
            } finally {
                // Queued after the success or error runnable, so it runs after them on the event
                // thread. A modal dialog opened by those runnables keeps dispatching events, so
                // this reset can run while the dialog is still open and overwrite their status
                // text.
                SwingUtilities.invokeLater(() -> {
                    downloadProgressBar.setVisible(false);
                    statusLabel.setText("Выберите сервер для игры.");
                    setUIEnabled(true);
                    if (selectedServerCard != null) {
                        playButton.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Toggles every control a launch must not disturb: Play, logout, and each ServerCard in the
     * cards panel along with its cursor. Play is enabled only when a card is selected, so calling
     * this with true after a launch with no selection leaves Play off.
     */
    private void setUIEnabled(boolean enabled) {
        if (selectedServerCard != null) {
            playButton.setEnabled(enabled);
        } else {
            playButton.setEnabled(false);
        }
        logoutButton.setEnabled(enabled);

        for (Component comp : cardsPanel.getComponents()) {
            if (comp instanceof ServerCard) {
                comp.setEnabled(enabled);
                comp.setCursor(enabled ? new Cursor(Cursor.HAND_CURSOR) : new Cursor(Cursor.DEFAULT_CURSOR));
            }
        }
        // Only the highlight changes; selectedServerCard itself is kept. With a card selected,
        // disabling clears its highlight and enabling sets it again, so the same card stays chosen
        // after the launch.
        if (!enabled && selectedServerCard != null) {
            selectedServerCard.setSelected(false);
        } else if (enabled && selectedServerCard != null) {
            selectedServerCard.setSelected(true);
        }
    }
}
