// Stand-in for the host server's class of the same name: the unchecked base of its application errors.
package coldfusion.runtime;

public class ApplicationException extends RuntimeException
{
}
