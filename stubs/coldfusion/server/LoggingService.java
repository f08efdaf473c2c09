// Stand-in for the host server's logging service: hands out named loggers.
package coldfusion.server;

import coldfusion.log.Logger;

public class LoggingService
{
    public Logger getLogger(String name)
    {
        return new Logger(name);
    }
}
