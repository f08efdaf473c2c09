// Stand-in for the host server's class of the same name: only the error of a failed file operation.
package coldfusion.tagext.io;

public class FileTag
{
    public static class SingleFileOperationException extends RuntimeException
    {
        public SingleFileOperationException(String operation, Exception cause, String file)
        {
            super("The " + operation + " file operation failed on '" + file + "': " + cause.getMessage(), cause);
        }
    }
}
