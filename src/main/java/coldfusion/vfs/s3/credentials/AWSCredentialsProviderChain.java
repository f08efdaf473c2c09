package coldfusion.vfs.s3.credentials;

import coldfusion.log.Logger;
import coldfusion.server.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jets3t.service.security.AWSCredentials;

/**
 * Tries providers in the order given and stops at the first that supplies credentials.
 */
public final class AWSCredentialsProviderChain implements AWSCredentialsProvider{

	/** The awsS3Legacy logger */
	private final Logger logger;

	{
		this.logger = ServiceFactory.getLoggingService().getLogger("awsS3Legacy");
	}

	/**
	 * The list of credentials providers to consider in the chain; may be empty, but never null
	 */
	private final List<AWSCredentialsProvider> credentialsProviders;

	private AWSCredentialsProviderChain(BuilderImpl builder) {
		// Wraps the builder's list rather than copying it, so a later add on the same builder also
		// changes this chain.
		this.credentialsProviders = Collections.unmodifiableList(builder.credentialsProviders);
	}

	public static Builder builder() {
		return new BuilderImpl();
	}

	/**
	 * Factory method for a credentials provider chain with the specified
	 * providers.
	 *
	 */
	public static AWSCredentialsProviderChain of(AWSCredentialsProvider... awsCredentialsProviders) {
		return builder().credentialsProviders(awsCredentialsProviders).build();
	}

	/**
	 * Attempt to load credentials from each provider in the chain and return
	 * the first non-null result. A runtime exception thrown by a provider is
	 * logged and the next provider is tried. Returns null if no provider
	 * supplies credentials.
	 */
	@Override
	public AWSCredentials loadCredentials() {
		// Order matters: an earlier provider that returns credentials hides all later ones.
		for (AWSCredentialsProvider provider : credentialsProviders) {
			try {
				AWSCredentials credentials = provider.loadCredentials();
				if (credentials == null) {
					continue;
				}
				return credentials;
			} catch (RuntimeException re) {
				// Only runtime exceptions are caught and only their message is logged. Errors
				// propagate to the caller.
				logger.info(re.getMessage());
			}
		}

		logger.info("Unable to load credentials from any of the credential providers in the chain.");
		return null;
	}

	/**
	 * Builder for {@link AWSCredentialsProviderChain}.
	 */
	public interface Builder {

		Builder credentialsProviders(Collection<? extends AWSCredentialsProvider> credentialsProviders);

		Builder credentialsProviders(AWSCredentialsProvider... credentialsProviders);

		Builder addCredentialsProvider(AWSCredentialsProvider credentialsProvider);

		AWSCredentialsProviderChain build();
	}

	private static final class BuilderImpl implements Builder {

		private List<AWSCredentialsProvider> credentialsProviders = new ArrayList<>();

		@Override
		public Builder credentialsProviders(Collection<? extends AWSCredentialsProvider> providers) {
			// Replaces any providers added before, and copies the collection so later changes to
			// it do not reach the chain.
			this.credentialsProviders = new ArrayList<>(providers);
			return this;
		}

		@Override
		public Builder credentialsProviders(AWSCredentialsProvider... credentialsProviders) {
			// Goes through the collection form, so it also replaces earlier providers.
			return this.credentialsProviders(Arrays.asList(credentialsProviders));
		}

		@Override
		public Builder addCredentialsProvider(AWSCredentialsProvider provider) {
			// Appends after any providers already set, keeping their order.
			this.credentialsProviders.add(provider);
			return this;
		}

		@Override
		public AWSCredentialsProviderChain build() {
			return new AWSCredentialsProviderChain(this);
		}
	}
}
