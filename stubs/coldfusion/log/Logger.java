// Stand-in for the host server's class of the same name: a named logger that writes to stderr.
package coldfusion.log;

public class Logger
{
    private final String name;

    public Logger(String name)
    {
        this.name = name;
    }

    public void info(String message)
    {
        System.err.println("[" + name + "] " + message);
    }
}
