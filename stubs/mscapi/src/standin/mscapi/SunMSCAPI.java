/*
 * Stand-in for the Windows provider "SunMSCAPI": gives KeyStore "Windows-MY", the
 * Windows personal certificate store, kept in $DIGISIGNER_PROFILE/certs/MY/ (see WindowsMy), and
 * "Windows-ROOT", the trusted root store in certs/Root/.
 */
package standin.mscapi;

import java.security.Provider;

public class SunMSCAPI extends Provider {
	public SunMSCAPI() {
		super("SunMSCAPI", "1.0", "Stand-in Windows certificate store");
		put("KeyStore.Windows-MY", WindowsMy.class.getName());
		put("KeyStore.Windows-ROOT", WindowsRoot.class.getName());
	}
}
