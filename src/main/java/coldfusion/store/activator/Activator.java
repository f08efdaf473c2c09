/*
 * When the OSGi bundle starts, registers an S3StoreService under the StoreService interface name
 * and keeps the registration, so that stop can pass it back to FelixUtil.stopBundle with the same
 * bundle name.
 */
package coldfusion.store.activator;

import coldfusion.server.StoreService;
import coldfusion.server.felix.FelixUtil;
import coldfusion.store.S3StoreService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator
{
	private ServiceRegistration serviceReg;

	private String bundleName = "awss3legacy";

	public void start(BundleContext context)
	{
		serviceReg = FelixUtil.startBundle(context, bundleName, StoreService.class.getName(), new S3StoreService(), null);
	}

	public void stop(BundleContext context)
	{
		FelixUtil.stopBundle(bundleName, context, serviceReg);
	}

}
