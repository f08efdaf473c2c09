package coldfusion.store.activator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.StandIns.run;

import org.junit.jupiter.api.Test;

import standin.Example;
import standin.StandIns;

class ActivatorTest
{
    @Test
    void stopWithdrawsTheStoreServiceThatStartRegistered() throws Exception
    {
        Example example = StandIns.example();
        assertEquals("true", run("scheme s3"));
        try {
            assertEquals("registered false", run("stop"));
        } finally {
            example.start();
        }
        assertEquals("true", run("scheme s3"));
    }

    @Test
    void s3IsASupportedSchemeAndFtpIsNot() throws Exception
    {
        assertEquals("true", run("scheme s3"));
        assertEquals("false", run("scheme ftp"));
    }
}
