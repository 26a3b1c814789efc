/*
 * Lists status codes for token operations, each pairing a unique int with a message equal to its
 * constant name. The codes run from -41 to 0 without gaps, and UNDEFINED sits apart at -9999. The
 * two static lookups translate between code and message by a linear scan of values() and fall back
 * to a fixed value when nothing matches.
 */
package ro.ixravo.tokenlib;

public enum ErrorCode {
    PUBLIC_KEY_MODIFY_ID_ATRRIBUTE_MODIFY_ERROR (-41, "PUBLIC_KEY_MODIFY_ID_ATRRIBUTE_MODIFY_ERROR"),
    PUBLIC_KEY_MODIFY_ID_FIND (-40, "PUBLIC_KEY_MODIFY_ID_FIND"),
    PUBLIC_KEY_MODIFY_ID_FIND_INIT (-39, "PUBLIC_KEY_MODIFY_ID_FIND_INIT"),

    PRIVATE_KEY_MODIFY_ID_ATRRIBUTE_MODIFY_ERROR (-38, "PRIVATE_KEY_MODIFY_ID_ATRRIBUTE_MODIFY_ERROR"),
    PRIVATE_KEY_MODIFY_ID_FIND (-37, "PRIVATE_KEY_MODIFY_ID_FIND"),
    PRIVATE_KEY_MODIFY_ID_FIND_INIT (-36, "PRIVATE_KEY_MODIFY_ID_FIND_INIT"),

    CREATE_OLDSTARTKEY (-35, "CREATE_OLDSTARTKEY"),
    CREATE_NEWSTARTKEY (-34, "CREATE_NEWSTARTKEY"),

    SIGN_FIND_SIZE (-33, "SIGN_FIND_SIZE"),
    SIGN_FIND_OBJECTS_RETURNED_NONE (-32, "SIGN_FIND_OBJECTS_RETURNED_NONE"),
    SIGN_FIND_OBJECTS (-31, "SIGN_FIND_OBJECTS"),
    SIGN (-30, "SIGN"),
    SIGN_INIT (-29, "SIGN_INIT"),

    FIND_OBJECTS_FINAL (-28, "FIND_OBJECTS_FINAL"),
    CERTIFICATE_ALREADY_EXISTS (-27, "CERTIFICATE_ALREADY_EXISTS"),
    FIND_CERTIFICATE_FIND_OBJECTS (-26, "FIND_CERTIFICATE_FIND_OBJECTS"),
    FIND_CERTIFICATE_OBJECTS_INIT (-25, "FIND_CERTIFICATE_OBJECTS_INIT"),

    FIND_PUBLIC_MODULUS (-24, "FIND_PUBLIC_MODULUS"),
    FIND_PUBLIC_MODULUS_NO_OBJECTS_FOUND (-23, "FIND_PUBLIC_MODULUS_NO_OBJECTS_FOUND"),
    FIND_PUBLIC_MODULUS_FIND_OBJECTS (-22, "FIND_PUBLIC_MODULUS_FIND_OBJECTS"),
    FIND_PUBLIC_MODULUS_OBJECTS_INIT (-21, "FIND_PUBLIC_MODULUS_OBJECTS_INIT"),

    CREATEOBJECT_CERTIFICATE(-20, "CREATEOBJECT_CERTIFICATE"),
    MODULUS (-19, "MODULUS"),
    MODULUS_SIZE (-18, "MODULUS_SIZE"),
    GENERATEKEYPAIR (-17, "GENERATEKEYPAIR"),

    LOGIN (-16, "LOGIN"),
    OPEN_SESSION (-15, "OPEN_SESSION"),
    ETC_INITTOKENFINAL (-14, "ETC_INITTOKENFINAL"),
    ETC_INITPIN (-13, "ETC_INITPIN"),
    CREATEOBJECT_PIN (-12, "CREATEOBJECT_PIN"),
    CREATEOBJECT_TOKEN (-11, "CREATEOBJECT_TOKEN"),
    ETC_INITTOKEINIT (-10, "ETC_INITTOKEINIT"),

    GETSLOTINFO (-9, "GETSLOTINFO"),
    ZERO_ACTIVE_SLOTS (-8, "ZERO_ACTIVE_SLOTS"),
    GETSLOTLIST (-7, "GETSLOTLIST"),
    INITIALIZE (-6, "INITIALIZE"),
    GETFUNCTIONLIST (-5, "GETFUNCTIONLIST"),
    GETFUNCTIONLISTEXT (-4, "GETFUNCTIONLISTEXT"),
    NOT_INITIALIZED (-3, "NOT_INITIALIZED"),
    LOAD_LIBRARY (-2, "LOAD_LIBRARY"),
    MALLOC (-1, "MALLOC"),
    OK (0, "OK"),

    /**
     * Sentinel returned by getErrorCode for unknown messages; it is not part of the contiguous
     * range.
     */
    UNDEFINED (-9999, "UNDEFINED");

    private final int code;

    private final String message;


    private ErrorCode(int c, String s) {
        code = c;
        message = s;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Codes are unique, so at most one constant can match; getMessage(-16) returns "LOGIN", while
     * getMessage(5) returns the fallback text rather than null.
     */
    public static String getMessage(int code) {
        for (ErrorCode e : values()) {
            if (e.getCode() == code) {
                return e.getMessage();
            }
        }
        return "NO SUCH ERROR CODE";
    }

    /**
     * Exact, case-sensitive match; a null argument matches nothing and yields -9999, which is also
     * the result for "UNDEFINED" itself, so callers cannot tell the two apart.
     */
    public static int getErrorCode(String message){
        for(ErrorCode e : values()){
            if(e.getMessage().equals(message)){
                return e.getCode();
            }
        }

        return UNDEFINED.code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // LOGIN prints as "-16 : LOGIN".
        return code + " : " + message;
    }

 }
