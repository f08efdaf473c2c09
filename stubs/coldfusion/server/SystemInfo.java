// Stand-in for the host server's class of the same name: the platform, from os.name.
package coldfusion.server;

public class SystemInfo
{
    private static String osName()
    {
        return System.getProperty("os.name").toLowerCase();
    }

    public static boolean isWindows()
    {
        return osName().startsWith("windows");
    }

    public static boolean isLinux()
    {
        return osName().startsWith("linux");
    }

    public static boolean isMac()
    {
        return osName().startsWith("mac");
    }
}
