package standin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The tests' server: the S3 and credentials-endpoint stand-ins and the example, started once.
 */
public class StandIns
{
    public static final String SESSION_KEY = "AKIDSESSION";
    public static CredentialsStandIn credentials;
    private static Example example;

    public static synchronized Example example() throws Exception
    {
        if (example == null) {
            credentials = new CredentialsStandIn(0, SESSION_KEY);
            Example.useS3(new S3StandIn(0, "AKIDEXAMPLE", "AKIDOTHER", SESSION_KEY).getPort());
            example = new Example();
        }
        return example;
    }

    /**
     * Runs one command of the example and gives what it prints.
     */
    public static String run(String command) throws Exception
    {
        return example().run(command);
    }

    /**
     * The lines that a command prints, in any order (ACL grants come in no set order).
     */
    public static Set<String> lines(String command) throws Exception
    {
        return new HashSet<>(Arrays.asList(run(command).split("\n")));
    }
}
