package net.minecraft.launchwrapper;

// Главный класс Forge в тесте: отмечает, что запущен он, и передает аргументы игре теста
public class Launch {
    public static void main(String[] args) throws Exception {
        String[] marked = new String[args.length + 1];
        // "Launch" goes first, so the written arguments show the Forge main class ran.
        marked[0] = "Launch";
        System.arraycopy(args, 0, marked, 1, args.length);
        net.minecraft.client.main.Main.main(marked);
    }
}
