/*
 * Catalogue of application error codes, each pairing a number with a message meant for the user,
 * in Romanian apart from the two sentinels. Callers read getMessage for dialog text, as PostUpdate
 * does with JOptionPane, and getCode or toString when the number should appear too. Codes fall in
 * bands: 1xxxx for start-up setup, 2xxxx for locating the program and its properties, 3xxx and
 * 300xx for the token, files, keystores and certificate checks, 301xx for renewal replies and
 * 4xxxx for update steps. Many constants share one message, so only the code tells those failures
 * apart.
 */
package ro.ixravo.signer;

public enum ErrorCode {

    /**
     * ALPHA and OMEGA carry their own names as messages and sit outside the bands at 0 and 9999,
     * first and last in declaration order.
     */
    ALPHA(0, "ALPHA"),

    SecurityAddBCProvider(10001, "Eroare interna."),
    SetLookAndFeel(10002, "Eroare interna."),
    CannotBuildProgrammPath(20001, "Locatia programului nu a fost gasita."),
    PropertiesFileNotFind(20002, "Fisierul de proprietati nu a fost gasit"),
   
    CertificateVerificationException(3001, "Certificatul de pe token nu a putut fi validat."),
    NotOurCertificate(3002, "Certificatul de pe token nu este emis de IxraVo!"),
    NoCertificateOnDevice(30003, "Nu am gasit certificate pe dispozitivul criptografic."),
    NoDevice(30004, "Dispozitivul criptografic nu este instalat."),
    /**
     * Messages may contain newline escapes so a message dialog shows them on separate lines.
     */
    DeviceUnrecheable(30005, "Dispozitivul criptografic nu poate fi accesat.\nVerificati daca este introdus in slotul USB al calculatorului.\nIntroduceti PIN-ul corect."),
    CannotAccessP7MFile(30006, "Fisierul nu poate fi accesat "),
    CannotAccessP7SFile(30007, "Fisierul nu poate fi accesat "),
    CannotReadP7SFile(30008, "Fisierul nu poate fi accesat "),

    FileCannotBeSelected(30009, "Eroare la selectare fisier"),
    CannotSaveOriginalFile(30010, "Eroare la salvarea fisierului original"),
    
    CannotSaveFile(30011, "Eroare la salvarea fisierului!"),
    CertificateReplacementError(30012, "Eroare la inlocuirea certificatului de pe token."),
    CannotAccessTimeServer(30013, "Serviciul Marca Temporala nu poate fi contactat!"),
    CannotCreateTimeStamp(30014, "Eroare la creare marca temporala"),
    CannotAddTimeStamp(30015, "Eroare la adaugarea marcaii temporale"),
    CannotCreateSignature(30016, "Eroare la crearea semnaturii"), 
    CannotCreateCounterSignature(30017, "Eroare la crearea semnaturii"), 
    CannotAddCounterSignature(30018, "Eroare la crearea semnaturii"),

    /**
     * The six KeyStore constants share one message and differ only in code, one per kind of
     * keystore failure, so logs must record the code to keep them apart.
     */
    KeyStoreNoSuchProvider(30019, "Eroare la citirea lantului de incredere"),
    KeyStoreNoSuchAlgorithm(30020, "Eroare la citirea lantului de incredere"),
    KeyStoreDeleteEntry(30021, "Eroare la citirea lantului de incredere"),
    KeyStoreIO(30022, "Eroare la citirea lantului de incredere"),
    KeyStoreCertificate(30023, "Eroare la citirea lantului de incredere"),
    KeyStore(30024, "Eroare la citirea lantului de incredere"),

    KeyManagerUnrecoverableKey(30025, "Eroare la accesarea dispozitivului"),
    KeyManagerNoSuchAlgorithm(30026, "Eroare la accesarea dispozitivului"),
    /**
     * Codes are not in declaration order: 30040 and 30041 come before 30027, so ordinal() or the
     * order of values() cannot be used to derive or sort codes.
     */
    KeyManagerKeyStore(30040, "Eroare la accesarea dispozitivului"),

    VerifyCertificateCertPathBuilder(30041, "Eroare la verificare lantului de incredere"),
    VerifyCertificateCertificateVerification(30027, "Eroare la verificare lantului de incredere"),
    VerifyCertificateCertificateException(30028, "Eroare la verificare lantului de incredere"),
    VerifyCertificateNoSuchAlgorithm(30029, "Eroare la verificare lantului de incredere"),
    VerifyCertificateNoSuchProvider(30030, "Eroare la verificare lantului de incredere"),
    VerifyCertificateGeneralSecurityException(30031, "Eroare la verificare lantului de incredere"),
    
    CertificateNotSelfSigned(30032, "Certificatul nu este autosemnat"),
    CannotOpenFile(30033, "Fisierul nu poate fi accesat"),
    NotACertificate(30034, "Fisierul nu este de tip Certificat"),
    NoCertificateInKeystore(30035, "Keystore-ul este gol"),
    CertificateSelfSigned(30036, "Certificatul este autosemnat. Folositi un certificatul emis de IxraVo!"),
    KeyPairUnrecheable(30037, "Dispozitivul criptografic nu poate fi accesat."),
    CannotSetRegistryValues(30038, "Eroare la accesare Windows Registry."),
    PathIsDirectory(30039, "Calea selectata este un director"),
    
    RenewMissingStatusHeader(30100, "Raspuns invalid de la server"),
    RenewInvalidRequest(30101, "Serverul nu a acceptat cererea"),
    RenewAuthError(30102, "Eroare la autentificare pe server"),
    RenewNotFound(30103, "Cererea de reinnoire nu a putut fi gasita"),
    RenewNotIssued(30104, "Certificatul nu a fost emis"),
    RenewGenericError(30105, "Eroare generica la reinnoire"),
    
    /**
     * Read by PostUpdate and PostUpdateSuper for their dialogs; UpdateComplete is a success notice
     * even though it sits in this catalogue.
     */
    UpdateApplicationFailedToClose(40001, "Aplicatia nu si-a putut finaliza Update-ul !\nInchideti procesele DigiSigner si rulati aplicatia din nou !"),
    UpdateNeedsAdminRights(40002, "Aplicatia trebuie pornita ca Administrator pentru a finaliza operatia de update !"),
    UpdateComplete(40003, "Operatia de Update s-a terminat cu success.\nPuteti reporni DigiSigner."),

    
    OMEGA(9999, "OMEGA");
    

    
    
    /**
     * Both fields are final and set once by the constructor, so a constant's code and text are
     * fixed for the life of the program.
     */
    private final int code;
    private final String message;
   
    private ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
    
    /**
     * Formats as code, space, colon, space, message; CannotSaveFile prints as 30011 : Eroare la
     * salvarea fisierului! with the int turned to text by concatenation onto an empty string.
     */
    public String toString() {
      return ""+code + " : "+message;
  }
           

}
