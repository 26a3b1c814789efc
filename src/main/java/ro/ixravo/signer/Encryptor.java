/*
 * Builds and opens CMS enveloped-data messages for files with Bouncy Castle. Both encrypt
 * overloads make one content encryptor for the chosen algorithm. They attach a key-transport
 * recipient for each certificate, so each holder's public key wraps the same content key, then
 * return the encoded envelope of the named file. decrypt parses such an envelope from a file and
 * tries its key-transport recipients in turn with a private key. It unwraps the key in the
 * provider that Token supplies and decrypts the content with BC, logging failures through MyLog
 * instead of throwing them.
 */
package ro.ixravo.signer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.OutputEncryptor;

import ro.ixravo.token.Token;

public class Encryptor {
    
   /**
    * Encrypts the file once for several recipients: every certificate in certs gets its own
    * recipient info wrapping the same content key, so any one matching private key can open the
    * result, and the algorithm OID picks the symmetric cipher.
    */
   public static byte[] encrypt (
      String          fileName,
      X509Certificate[]  certs,
      ASN1ObjectIdentifier algorithm)
      throws CertificateEncodingException, CMSException, IOException

   {

      CMSEnvelopedDataGenerator              fact = new CMSEnvelopedDataGenerator();
      // The provider named BC must already be registered with the JCA or building fails; the
      // encryptor holds the content key that every recipient generator below wraps.
      OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(algorithm).setProvider("BC").build();
        for (X509Certificate c: certs){
            // Each generator wraps the content key with the public key of its certificate and
            // names the recipient by that certificate's issuer and serial number, which decrypt
            // later logs.
            RecipientInfoGenerator  ig = new JceKeyTransRecipientInfoGenerator(c).setProvider("BC");
            ig.generate(encryptor.getKey());
            fact.addRecipientInfoGenerator(ig);            
        }
      // CMSProcessableFile reads the file while generate runs, so a missing or unreadable fileName
      // shows up here as an exception, after the recipients are set up.
      CMSEnvelopedData            envData = fact.generate(new CMSProcessableFile(new File(fileName)),encryptor );
       
      return envData.getEncoded();
   }
   
   /**
    * Single-recipient form of the method above, making the same calls in a different order, so it
    * gives the same kind of envelope as passing a one-element array.
    */
   public static byte[] encrypt (
      String          fileName,
      X509Certificate  cert,
      ASN1ObjectIdentifier algorithm)
      throws CertificateEncodingException, CMSException, IOException

   {
      OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(algorithm).setProvider("BC").build();
      RecipientInfoGenerator  ig = new JceKeyTransRecipientInfoGenerator(cert).setProvider("BC");

      CMSEnvelopedDataGenerator              fact = new CMSEnvelopedDataGenerator();
      ig.generate(encryptor.getKey());
      fact.addRecipientInfoGenerator(ig);            
      CMSEnvelopedData            envData = fact.generate(new CMSProcessableFile(new File(fileName)),encryptor );
       
      return envData.getEncoded();
   }
   
   /**
    * Returns the content opened by the first key-transport recipient that privateKey can unwrap.
    * Returns null when the file cannot be opened or the envelope could not be parsed. Returns an
    * empty array when no recipient could be opened.
    */
   public static byte[] decrypt (
      String          fileName, PrivateKey privateKey)
      {
    
    // Opening the stream separately lets a missing file be reported with null before any parsing
    // starts.
    FileInputStream fileInputStream = null;
    try {
        fileInputStream = new FileInputStream(fileName);
    } catch (FileNotFoundException ex) {
        MyLog.get().severe(ex.getMessage());
        return null;
    }
    
    CMSEnvelopedData            enveloped = null;
    // try-with-resources closes the stream whether or not parsing succeeds; on a parse failure
    // enveloped stays null and the next step turns that into a null return.
    try (FileInputStream in = fileInputStream) {
        enveloped = new CMSEnvelopedData(in);
    } catch (CMSException | IOException ex) {
        MyLog.get().severe(ex.getMessage());
    }
      
    Collection                  recipients;
    try {
    // With enveloped still null this call throws, and the catch maps that to null, so a file that
    // exists but does not parse returns null just like a missing one.
    recipients = enveloped.getRecipientInfos().getRecipients();
} catch (NullPointerException ex) {
    MyLog.get().finest("Invalid encrypted file");
    return null;
}
    Iterator                    it = recipients.iterator();
            
    // Starting with an empty array means an envelope with no recipients, or none that can be
    // opened, returns length zero rather than null, which lets callers tell it from a parse
    // failure.
    byte[] decoded = new byte[0];
    
    while (it.hasNext())
    {
        RecipientInformation        recipient = (RecipientInformation)it.next();
        
        RecipientId rid = recipient.getRID();
        // Only key-transport recipients are tried; recipients of any other type go to default and
        // are skipped.
        switch (rid.getType())
        {
            
            case RecipientId.keyTrans:
                KeyTransRecipientId krid = (KeyTransRecipientId) rid;
                MyLog.get().finest("Issuer [" + krid.getIssuer().toString() + "] serial: " + krid.getSerialNumber());
                try {
                    // The key unwrap runs in the provider supplied by Token while the content
                    // itself is decrypted with BC; the first recipient that succeeds wins and its
                    // content is returned at once.
                    decoded = recipient.getContent(new JceKeyTransEnvelopedRecipient(
                            privateKey).setProvider(Token.getInstance().getProvider()).setContentProvider("BC"));
                    return decoded;
                } catch (CMSException ex) {
                    // A CMSException, for example when privateKey does not match this recipient's
                    // public key, is only logged so the loop can try the next recipient.
                    MyLog.get().severe(ex.getMessage());
                }
                break;
            default:
                break;
        }
            
    }
    
    return decoded;
    
   }
  
}
