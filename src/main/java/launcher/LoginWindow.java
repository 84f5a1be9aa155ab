/*
 * Shows the sign-in frame and, after a confirmed login, passes the player name and id to
 * LauncherWrapper and opens ServerSelector. The constructor builds a background panel with an
 * optional logo and a centred form, then reads any saved session to fill in the name and preset
 * the wrapper's user. Pressing the button disables it and runs AuthClient.authenticate in a
 * SwingWorker, off the event thread. done() then reads name and UUID from the returned JSON on the
 * event thread and stores them in the wrapper and in UserSessionManager. It shows a welcome
 * dialog, opens the server selector and disposes this frame. Each failure path reports through the
 * status label and a dialog, and the button is enabled again.
 */
package launcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import launcher.auth.AuthClient;
import launcher.auth.UserSessionManager;
import launcher.update.ServerSelector;

public class LoginWindow extends JFrame {
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JButton loginButton;
    private JLabel statusLabel;

    /**
     * Used from the worker thread for authenticate, then from done() on the event thread to read
     * the parsed fields and the last message.
     */
    private AuthClient authClient;
    /**
     * Supplied by the caller and handed on to ServerSelector; it receives the user both from a
     * saved session and after each successful login.
     */
    private LauncherWrapper launcherWrapper;
    private UserSessionManager sessionManager;

    // Внутренний класс для панели с фоновым изображением
    class BackgroundPanel extends JPanel {
        private Image backgroundImage;
        private Image logoImage; // Логотип

        public BackgroundPanel() {
            setLayout(new GridBagLayout()); // Устанавливаем Layout для центрирования компонентов
            // Both images load in one try, so if the logo fails after the background loaded, both
            // are set back to null and the dark layer is lost too. Only IOException is caught: a
            // resource missing from the classpath makes getResource return null and requireNonNull
            // throws a NullPointerException out of the constructor.
            try {
                // Попытка загрузить фоновое изображение
                backgroundImage = ImageIO.read(Objects.requireNonNull(getClass().getResource("/images/background.png")));
                // Попытка загрузить логотип
                logoImage = ImageIO.read(Objects.requireNonNull(getClass().getResource("/images/logo.png")));
            } catch (IOException e) {
                System.err.println("ERROR: Не удалось загрузить фоновое изображение или логотип: " + e.getMessage());
                e.printStackTrace();
                backgroundImage = null; // Убедимся, что изображение null если произошла ошибка
                logoImage = null;
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            // super.paintComponent clears the area first; with no background image the panel shows
            // only its default fill and no dark layer.
            super.paintComponent(g);

            if (backgroundImage != null) {
                // Рисуем фоновое изображение, чтобы оно заполнило всю панель
                g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
                // Полупрозрачный слой для лучшей читаемости текста
                Graphics2D g2d = (Graphics2D) g.create();
                // An alpha of 150 covers the image about 59 percent black.
                g2d.setColor(new Color(0, 0, 0, 150)); // Черный с альфой 150 из 255
                g2d.fillRect(0, 0, getWidth(), getHeight());
                g2d.dispose();
            }
        }

        // Геттер для изображения логотипа, чтобы можно было использовать в LoginWindow
        public Image getLogoImage() {
            return logoImage;
        }
    }

    public LoginWindow(LauncherWrapper launcherWrapper) {
        this.launcherWrapper = launcherWrapper;
        this.authClient = new AuthClient();
        this.sessionManager = new UserSessionManager();

        setTitle("LimeusCraft Launcher - Вход");
        setSize(700, 580);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(false);

        // Closing the window ends the whole JVM, through both EXIT_ON_CLOSE and this listener's
        // System.exit, so no code runs after the window closes.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });

        // Используем наш кастомный BackgroundPanel
        BackgroundPanel mainPanel = new BackgroundPanel();
        setContentPane(mainPanel); // Устанавливаем новую панель как content pane

        // --- Панель для логотипа и формы ---
        // Используем GridBagLayout для главной панели, чтобы центрировать компоненты
        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is used for both rows: the insets stay 10 on every side, and any
        // field the form row does not set again keeps its value from the logo row.
        gbc.insets = new Insets(10, 10, 10, 10); // Отступы

        // Добавляем логотип
        if (mainPanel.getLogoImage() != null) {
            ImageIcon logoIcon = new ImageIcon(mainPanel.getLogoImage());
            JLabel logoLabel = new JLabel(logoIcon);
            logoLabel.setHorizontalAlignment(SwingConstants.CENTER); // Центрируем логотип
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.weighty = 0.3; // Отдаем часть вертикального пространства
            gbc.anchor = GridBagConstraints.CENTER; // Выравнивание по центру
            mainPanel.add(logoLabel, gbc);
        } else {
            System.err.println("WARN: Логотип не был загружен, не будет отображен.");
        }

        // --- Панель для формы входа ---
        JPanel contentPanel = new JPanel();
        contentPanel.setOpaque(false); // Делаем панель прозрачной, чтобы был виден фон из BackgroundPanel
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBorder(new EmptyBorder(20, 50, 20, 50)); // Добавим отступы для формы

        // Общие стили для меток
        Font labelFont = new Font("Arial", Font.BOLD, 16);
        Color labelColor = Color.WHITE;

        // Общие стили и preferred size для полей ввода
        Dimension fieldPreferredSize = new Dimension(280, 40); // Фиксированная ширина для полей ввода

        // Контейнер для поля "Логин"
        JPanel usernamePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        usernamePanel.setOpaque(false);
        // BoxLayout stretches children up to their maximum size, so this limit of 430 by 50
        // (280+150, 40+10) stops the row spreading across the panel. It still fits the row: 10
        // gap, 80 label, 10 gap, 280 field, 10 gap, 390 pixels in all.
        usernamePanel.setMaximumSize(new Dimension(fieldPreferredSize.width + 150, fieldPreferredSize.height + 10)); // Ограничиваем максимальный размер

        JLabel usernameLabel = new JLabel("Логин:");
        usernameLabel.setForeground(labelColor);
        usernameLabel.setFont(labelFont);
        usernameLabel.setPreferredSize(new Dimension(80, fieldPreferredSize.height)); // Фиксированный размер для метки
        usernameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        usernamePanel.add(usernameLabel);

        usernameField = new JTextField();
        customizeTextField(usernameField);
        usernameField.setPreferredSize(fieldPreferredSize);
        usernamePanel.add(usernameField);
        contentPanel.add(usernamePanel);
        contentPanel.add(Box.createVerticalStrut(15));

        // Контейнер для поля "Пароль"
        JPanel passwordPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        passwordPanel.setOpaque(false);
        // Same limit and layout as the name row, so both fields line up.
        passwordPanel.setMaximumSize(new Dimension(fieldPreferredSize.width + 150, fieldPreferredSize.height + 10)); // Ограничиваем максимальный размер

        JLabel passwordLabel = new JLabel("Пароль:");
        passwordLabel.setForeground(labelColor);
        passwordLabel.setFont(labelFont);
        passwordLabel.setPreferredSize(new Dimension(80, fieldPreferredSize.height)); // Фиксированный размер для метки
        passwordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        passwordPanel.add(passwordLabel);

        passwordField = new JPasswordField();
        customizeTextField(passwordField);
        passwordField.setPreferredSize(fieldPreferredSize);
        passwordPanel.add(passwordField);
        contentPanel.add(passwordPanel);

        contentPanel.add(Box.createVerticalStrut(30));

        loginButton = new JButton("Войти");
        customizeButton(loginButton);
        loginButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        contentPanel.add(loginButton);

        contentPanel.add(Box.createVerticalStrut(20));

        statusLabel = new JLabel("Введите свои данные", SwingConstants.CENTER);
        statusLabel.setForeground(labelColor);
        statusLabel.setFont(labelFont);
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        contentPanel.add(statusLabel);

        // Добавляем contentPanel на mainPanel
        gbc.gridx = 0;
        gbc.gridy = 1; // Размещаем ниже логотипа
        // With the logo row at 0.3, spare vertical space is split 3 to 7; if the logo failed to
        // load, the form is the only row and receives all of it.
        gbc.weighty = 0.7; // Отдаем основную часть вертикального пространства
        gbc.fill = GridBagConstraints.NONE; // Не заполняем, центрируем
        mainPanel.add(contentPanel, gbc);

        // --- Загрузка сохраненной сессии ---
        String[] savedSession = sessionManager.loadSession();
        // Saved data is used only when it is exactly two non-null entries, name then UUID;
        // anything else is ignored and the form starts empty. When it is used, the wrapper holds
        // that user before any authentication has run in this session.
        if (savedSession != null && savedSession.length == 2 && savedSession[0] != null && savedSession[1] != null) {
            usernameField.setText(savedSession[0]);
            launcherWrapper.setLoggedInUser(savedSession[0], savedSession[1]); // Сохраняем в LauncherWrapper
            // The button still calls authenticate with whatever password is typed, so saved data
            // only fills in the form and does not skip the server check.
            statusLabel.setText("Найдены сохраненные данные. Введите пароль или нажмите Войти.");
        }

        // Обработчик кнопки "Войти"
        loginButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both values are read here on the event thread and captured by the worker, so the
                // background thread never reads Swing components.
                String username = usernameField.getText();
                String password = new String(passwordField.getPassword());

                statusLabel.setText("Попытка входа...");
                // Disabling the button stops a second attempt from starting while one is running;
                // the finally block in done() enables it again on every outcome.
                loginButton.setEnabled(false); // Отключаем кнопку, пока идет аутентификация

                // Запускаем аутентификацию в отдельном потоке, чтобы UI не зависал
                new SwingWorker<String, Void>() {
                    @Override
                    protected String doInBackground() throws Exception {
                        // Вызываем метод аутентификации
                        return authClient.authenticate(username, password);
                    }

                    @Override
                    protected void done() {
                        try {
                            String loggedInUserDataJson = get(); // Получаем результат из doInBackground

                            // A null result means failure, and the reason is read from
                            // getLastMessage rather than from the result.
                            if (loggedInUserDataJson != null) {
                                String obtainedUsername = authClient.getLoggedInUsername(loggedInUserDataJson);
                                String obtainedUUID = authClient.getLoggedInUUID(loggedInUserDataJson);

                                // Both fields must be parsed; a response with only one of them
                                // counts as a failure and nothing is stored.
                                if (obtainedUsername != null && obtainedUUID != null) {
                                    // Сохраняем логин и UUID в LauncherWrapper
                                    launcherWrapper.setLoggedInUser(obtainedUsername, obtainedUUID);

                                    // Only name and UUID are written, after the wrapper is
                                    // updated, so the next start can fill in the form from them.
                                    sessionManager.saveSession(obtainedUsername, obtainedUUID); // Сохраняем только username и UUID
                                    statusLabel.setText("Вход выполнен успешно!");
                                    // The welcome dialog is modal, so the server selector opens
                                    // only after the player closes it.
                                    JOptionPane.showMessageDialog(LoginWindow.this, "Добро пожаловать, " + obtainedUsername + "!", "Успех", JOptionPane.INFORMATION_MESSAGE);

                                    // Переход к выбору сервера
                                    ServerSelector serverSelector = new ServerSelector(launcherWrapper, LoginWindow.this);
                                    serverSelector.setVisible(true);
                                    // dispose does not fire windowClosing, so the System.exit
                                    // listener does not run and the process continues with the
                                    // selector.
                                    LoginWindow.this.dispose(); // Закрываем окно входа
                                } else {
                                    statusLabel.setText("Ошибка: Не удалось получить имя пользователя или UUID из ответа сервера.");
                                    JOptionPane.showMessageDialog(LoginWindow.this, "Ошибка: Не удалось получить имя пользователя или UUID из ответа сервера.", "Ошибка", JOptionPane.ERROR_MESSAGE);
                                }
                            } else {
                                statusLabel.setText("Ошибка: " + authClient.getLastMessage());
                                JOptionPane.showMessageDialog(LoginWindow.this, "Ошибка входа:\n" + authClient.getLastMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                            }
                        } catch (Exception ex) {
                            statusLabel.setText("Произошла ошибка: " + ex.getMessage());
                            JOptionPane.showMessageDialog(LoginWindow.this, "Произошла непредвиденная ошибка:\n" + ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                            ex.printStackTrace();
                        } finally {
                            // This also runs after success, but by then the frame is disposed, so
                            // it only has an effect on the failure paths.
                            loginButton.setEnabled(true); // Включаем кнопку обратно
                        }
                    }
                }.execute();
            }
        });
    }

    // Вспомогательный метод для кастомизации текстовых полей
    private void customizeTextField(JTextField field) {
        field.setBackground(new Color(45, 48, 50));
        field.setForeground(Color.WHITE);
        field.setCaretColor(Color.WHITE);
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(70, 130, 180), 2), // Синяя рамка
                new EmptyBorder(7, 12, 7, 12) // Внутренние отступы
        ));
        field.setFont(new Font("Arial", Font.PLAIN, 17));
    }

    // Вспомогательный метод для кастомизации кнопки
    private void customizeButton(JButton button) {
        button.setBackground(new Color(70, 130, 180));
        button.setForeground(Color.WHITE);
        button.setFont(new Font("Arial", Font.BOLD, 18));
        // The empty border replaces the look-and-feel outline with plain padding.
        button.setFocusPainted(false);
        button.setBorder(new EmptyBorder(12, 30, 12, 30));
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Hover switches to a darker blue and exit restores the base colour; that base colour also
        // appears in setBackground above, so both places must change together.
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                button.setBackground(new Color(50, 100, 150));
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                button.setBackground(new Color(70, 130, 180));
            }
        });
    }

    // Индикатора прогресса в этом окне нет
    public JProgressBar getProgressBar() {
        // Always returns null, so a caller that handles windows in the same way must check for
        // null before updating progress.
        return null;
    }
}
