/*
 * Stand-in for the Windows trusted root store "ROOT" of SunMSCAPI: the certificates of
 * $DIGISIGNER_PROFILE/certs/Root/.
 */
package standin.mscapi;

public class WindowsRoot extends WindowsMy {
	public WindowsRoot() {
		super("Root");
	}
}
