// Stand-in for libbox's Libbox (sing-box's mobile binding): setup, locale and the command server that runs the engine.
package io.nekohasekai.libbox;

public final class Libbox {
    public static SetupOptions lastOptions;
    public static String locale;

    public static void setup(SetupOptions options) {
        lastOptions = options;
    }

    public static void setLocale(String languageTag) {
        locale = languageTag;
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }
}
