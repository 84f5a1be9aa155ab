// Заглушка игры (stand-in): замещает главный класс Forge/LaunchWrapper; кладется в universal jar заглушки Forge.
package net.minecraft.launchwrapper;

import java.io.IOException;

public class Launch {

    public static void main(String[] args) throws IOException {
        net.minecraft.client.main.Main.report("net.minecraft.launchwrapper.Launch", args);
    }
}
