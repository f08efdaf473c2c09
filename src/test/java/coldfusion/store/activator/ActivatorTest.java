package coldfusion.store.activator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.StandIns.run;

import coldfusion.store.S3StoreService;
import coldfusion.tagext.io.FileTag;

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

    @Test
    void aManagerWhoseInitFailedIsNotKept() throws Exception
    {
        StandIns.example();
        // A fresh manager is built; on the tests' flat class path the context class loader lists
        // the bundle's own vfs-providers.xml again, and init fails. The next call builds another.
        S3StoreService store = new S3StoreService() {{ s3fsManager = null; }};
        assertThrows(FileTag.SingleFileOperationException.class, () -> store.isSchemeSupported("s3"));
        assertEquals("exists false, type folder, s3 true", run("info s3://AKIDEXAMPLE:s@kept"));
    }
}
