// Stand-in for the host server's class of the same name: registers and withdraws a bundle's
// service in the OSGi framework that the server runs.
package coldfusion.server.felix;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FelixUtil
{
    /** The context that started bundles registered in, where the server looks services up. */
    public static BundleContext context;

    public static ServiceRegistration startBundle(BundleContext context, String bundleName, String serviceName,
            Object service, Dictionary properties)
    {
        FelixUtil.context = context;
        return context.registerService(serviceName, service, properties);
    }

    public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration registration)
    {
        registration.unregister();
    }
}
