/*
 * Names the Windows registry keys and value names used by the signer. Machine-wide settings sit
 * under one HKLM key, and per-user settings under the same key path in HKCU. RegistryUtility reads
 * the context value from the HKLM key and creates the per-user values with defaults.
 */
package ro.ixravo.signer;

public interface RegistryConfiguration {
	/**
	 * Hive names are short strings such as "HKLM" that are passed as they stand to the Registry
	 * native calls.
	 */
	public static final String DIGISIGNER_HIVE_NAME = "HKLM";
	public static final String DIGISIGNER_KEY_NAME = "Software\\DigiSigner";
	public static final String CURRENT_VERSION_VALUE_NAME = "current_version";
	public static final String INSTALL_DIR_VALUE_NAME = "install_path";
	public static final String START_MENU_VALUE_NAME = "start_menu";
	public static final String UPDATE_DAYS_INTERVAL_VALUE_NAME = "update_interval";
	public static final String UPDATE_SERVER_URL_VALUE_NAME = "update_server_url";
	public static final String LAST_UPDATE_VALUE_NAME = "last_update_check";
	public static final String PROXY_HOST_VALUE_NAME = "proxy_host";
	public static final String PROXY_PORT_VALUE_NAME = "proxy_port";
	public static final String CERTIFICATE_DOWNLOAD_URL_VALUE_NAME = "cert_download_url";
    public static final String EXE_VALUE_NAME = "exe_name";
    public static final String ELEVATED_EXE_VALUE_NAME = "elevated_exe_name";
    /**
     * updateWindowsRegistry reads this value and uses its data as the hive for every HKCR entry.
     */
    public static final String CONTEXT_VALUE_NAME = "context_name";
    
    //user specific values
	public static final String USER_DIGISIGNER_HIVE_NAME = "HKCU";
	/**
	 * Same key path as the machine key, so per-user value names such as proxy_host can match
	 * machine ones without clashing.
	 */
	public static final String USER_DIGISIGNER_KEY_NAME = "Software\\DigiSigner";
	public static final String USER_PROXY_HOST_VALUE_NAME = "proxy_host";
	public static final String USER_PROXY_PORT_VALUE_NAME = "proxy_port";
	public static final String USER_UPDATE_DAYS_INTERVAL_VALUE_NAME = "update_interval";
	public static final String USER_LAST_UPDATE_VALUE_NAME = "last_update_check";
	public static final String USER_PDF_WATERMARK_VALUE_NAME = "pdf_watermark";
	public static final String USER_PDF_BOX_PAGE_VALUE_NAME = "pdf_box_page";
	public static final String USER_PDF_BOX_DOC_VALUE_NAME = "pdf_box_doc";	
	/**
	 * These three are kept as they are; initializeUserSpecificValues gives each of them the
	 * default "0".
	 */
	public static final String USER_PDF_O = "pdf_o";
	public static final String USER_PDF_OU = "pdf_ou";
	public static final String USER_PDF_T = "pdf_t";

	/**
	 * Older machine key location, under Software\Classes of HKLM.
	 */
	public static final String DIGISIGNER_HIVE_NAME_OLD = "HKLM";
	public static final String DIGISIGNER_KEY_NAME_OLD = "Software\\Classes\\DigiSigner";

}
