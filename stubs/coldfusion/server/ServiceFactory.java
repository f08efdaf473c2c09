// Stand-in for the host server's class of the same name: only the logging service.
package coldfusion.server;

public class ServiceFactory
{
    private static final LoggingService loggingService = new LoggingService();

    public static LoggingService getLoggingService()
    {
        return loggingService;
    }
}
