package launcher.update;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ServerCard extends JPanel {
    private String serverName; // Имя сервера
    private String displayVersion; // Отображаемая версия
    private String minecraftCoreVersion; // Версия ядра Minecraft
    private String forgeFullVersion; // Полная версия Forge
    private String imagePath; // Путь к изображению обложки сервера
    private Image serverImage; // Загруженное изображение
    private boolean isSelected = false;

    // Подсвечиваем рамку зеленым, когда сервер выбран
    private static final Border SELECTED_BORDER = BorderFactory.createLineBorder(new Color(0, 255, 4), 3); // Зеленый
    private static final Border HOVER_BORDER = BorderFactory.createLineBorder(new Color(100, 100, 100), 2); // Серый при наведении
    private static final Border DEFAULT_BORDER = BorderFactory.createLineBorder(new Color(50, 50, 50), 1); // Простая серая граница по умолчанию

    private ServerSelector parentSelector; // Ссылка на ServerSelector для уведомлений

    public ServerCard(String serverName, String displayVersion, String minecraftCoreVersion, String forgeFullVersion, String imagePath, ServerSelector parentSelector) {
        this.serverName = serverName;
        this.displayVersion = displayVersion;
        this.minecraftCoreVersion = minecraftCoreVersion;
        this.forgeFullVersion = forgeFullVersion;
        this.imagePath = imagePath;
        this.parentSelector = parentSelector;

        System.out.println("DEBUG: Создание ServerCard: " + serverName + " (" + displayVersion + "), Core MC: " + minecraftCoreVersion + ", Forge: " + forgeFullVersion + ", Image: " + imagePath);

        setLayout(new BorderLayout(5, 5));

        // The preferred size is 200x180 for the whole card, and the image and text panels share
        // this height.
        setPreferredSize(new Dimension(200, 180)); // Ширина и высота карточки
        setBackground(new Color(35, 35, 35)); // Цвет фона карточки
        setBorder(DEFAULT_BORDER); // Устанавливаем стандартную границу
        setCursor(new Cursor(Cursor.HAND_CURSOR)); // Курсор в виде руки

        loadServerImage(); // Загружаем изображение обложки
        setupComponents(); // Добавляем элементы (имя, версию)
        addMouseListeners(); // Добавляем слушателей мыши
        System.out.println("DEBUG: ServerCard " + serverName + " создан успешно.");
    }

    // Метод для загрузки изображения обложки сервера
    private void loadServerImage() {
        System.out.println("DEBUG: Попытка загрузки изображения для ServerCard: " + imagePath);
        try {
            // getResource returns null for a missing resource, and requireNonNull turns that into
            // a NullPointerException so the catch below handles it like a read failure. A path
            // without a leading "/" is resolved relative to this class's package.
            serverImage = ImageIO.read(Objects.requireNonNull(getClass().getResource(imagePath), "Изображение сервера не найдено: " + imagePath));
            System.out.println("DEBUG: Изображение " + imagePath + " успешно загружено.");
        } catch (IOException | NullPointerException e) {
            System.err.println("ERROR: Не удалось загрузить изображение сервера '" + imagePath + "': " + e.getMessage());
            e.printStackTrace();
            // The fallback is a transparent 1x1 image, so a missing file shows an empty area
            // rather than the "no image" placeholder. It is scaled up to fill the panel.
            serverImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB); // Пустое изображение 1x1
        }
    }

    // Метод для настройки компонентов внутри карточки (изображение и текст)
    private void setupComponents() {
        // Панель для изображения обложки (размещается в центре BorderLayout)
        JPanel imagePanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // This is null only when ImageIO.read returns null, which happens when no
                // registered reader recognises the resource's format.
                if (serverImage != null) {
                    // Масштабирование изображения, чтобы поместиться внутри панели (с сохранением пропорций)
                    int imgWidth = serverImage.getWidth(this);
                    int imgHeight = serverImage.getHeight(this);
                    int panelWidth = getWidth();
                    int panelHeight = getHeight(); // Учитываем, что нет отступов для текста внутри imagePanel

                    // Рассчитываем новые размеры для сохранения пропорций
                    double scale = Math.min((double) panelWidth / imgWidth, (double) panelHeight / imgHeight);
                    int scaledWidth = (int) (imgWidth * scale);
                    int scaledHeight = (int) (imgHeight * scale);

                    // Центрируем изображение
                    int x = (panelWidth - scaledWidth) / 2;
                    // Continuing the example, y = (100 - 90) / 2 = 5, which leaves an equal 5px
                    // gap above and below.
                    int y = (panelHeight - scaledHeight) / 2;

                    g.drawImage(serverImage, x, y, scaledWidth, scaledHeight, this);
                } else {
                    // Если изображения нет, рисуем заполнитель
                    g.setColor(Color.DARK_GRAY);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setColor(Color.LIGHT_GRAY);
                    FontMetrics fm = g.getFontMetrics();
                    String noImageText = "Нет изображения";
                    int textWidth = fm.stringWidth(noImageText);
                    int textHeight = fm.getHeight();
                    int xText = (getWidth() - textWidth) / 2;
                    // drawString takes the baseline, so adding the ascent to the top of the
                    // centred text box centres the glyphs vertically.
                    int yText = (getHeight() - textHeight) / 2 + fm.getAscent();
                    g.drawString(noImageText, xText, yText);
                }
            }
        };
        // Without this, the panel's own default background would cover the card's dark fill.
        imagePanel.setOpaque(false); // Делаем прозрачной, чтобы был виден фон ServerCard
        // Устанавливаем предпочтительный размер для panel, это поможет BorderLayout рассчитать
        imagePanel.setPreferredSize(new Dimension(180, 100)); // Например, 100px по высоте для миниатюры

        add(imagePanel, BorderLayout.CENTER); // Изображение в центре карточки

        // Панель для текста (имя сервера и версия), размещается снизу BorderLayout
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS)); // Вертикальное расположение
        textPanel.setOpaque(false); // Прозрачность
        textPanel.setBorder(new EmptyBorder(5, 10, 10, 10)); // Отступы для текста

        // Имя сервера
        JLabel nameLabel = new JLabel(serverName);
        nameLabel.setFont(new Font("Arial", Font.BOLD, 16));
        nameLabel.setForeground(Color.WHITE);
        nameLabel.setAlignmentX(Component.CENTER_ALIGNMENT); // Выравнивание по центру

        // Версия сервера
        JLabel versionLabel = new JLabel("Версия: " + displayVersion);
        versionLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        versionLabel.setForeground(Color.LIGHT_GRAY);
        versionLabel.setAlignmentX(Component.CENTER_ALIGNMENT); // Выравнивание по центру

        textPanel.add(nameLabel);
        textPanel.add(versionLabel);

        add(textPanel, BorderLayout.SOUTH); // Текстовая панель в нижней части карточки
    }

    // Добавляем слушателей событий мыши для карточки
    private void addMouseListeners() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks on a disabled card are ignored, but the hover handlers below still change
                // its border.
                if (parentSelector != null && isEnabled()) { // Во время запуска игры карточки отключены
                    System.out.println("DEBUG: ServerCard " + serverName + " кликнута. Уведомление ServerSelector.");
                    parentSelector.selectCard(ServerCard.this); // Уведомляем ServerSelector об активации этой карточки
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // The selected border always takes priority over the hover border.
                if (!isSelected) { // Если выделена, не меняем рамку при наведении
                    setBorder(HOVER_BORDER); // Меняем рамку при наведении
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (!isSelected) { // Возвращаем рамку к исходной, если карточка не выделена
                    setBorder(DEFAULT_BORDER);
                }
            }
        });
    }

    // Установка состояния выбора (выделена/не выделена)
    public void setSelected(boolean selected) {
        // The flag must be set before the border changes, because the hover handlers read it.
        // Deselecting always restores the default border, even while the pointer is still over the
        // card.
        this.isSelected = selected;
        if (selected) {
            setBorder(SELECTED_BORDER); // Выделенная рамка
            System.out.println("DEBUG: ServerCard " + serverName + " установлена как выбранная.");
        } else {
            setBorder(DEFAULT_BORDER); // Возвращаем стандартную
            System.out.println("DEBUG: ServerCard " + serverName + " снято выделение.");
        }
        // setBorder already triggers a repaint, so this call is redundant but harmless.
        repaint(); // Перерисовываем, чтобы обновить граничный цвет
    }

    // --- Геттеры ---
    public String getServerName() {
        return serverName;
    }


    public String getMinecraftCoreVersion() {
        return minecraftCoreVersion;
    }

    public String getForgeFullVersion() {
        return forgeFullVersion;
    }

    public String getDisplayVersion() {
        return displayVersion;
    }
}
