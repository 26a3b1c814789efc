/*
 * Lets iText obtain an RFC 3161 timestamp token for a signature through the TSAClient interface.
 * During signing iText calls getMessageDigest to hash the signature bytes, then passes the
 * resulting imprint to getTimeStampToken and embeds the encoded token it gets back. Until a token
 * has been built, getTokenSizeEstimate returns whatever the constructor received.
 */
package ro.ixravo.pdf;

import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.TSAClient;

import java.io.IOException;
import java.net.ProtocolException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;

import org.bouncycastle.tsp.TimeStampToken;

import ro.ixravo.helpers.TimeStampUtil;

/**
 * Supplies iText with a timestamp token built locally by TimeStampUtil.buildTimeStamp from the
 * imprint. iText hashes the signature with SHA-256 into the imprint, which is sent as it is.
 */
public class IxravoTSAClient implements TSAClient {

    private int tokenSizeEstimate;
    private String digestAlgorithm = "SHA-256";
    private String tsaUrl;
    private KeyManager[] kms;

    @Override
    public int getTokenSizeEstimate() {
        return this.tokenSizeEstimate;
    }

    public IxravoTSAClient(KeyManager[] kms, int size, String url) {
        this.kms = kms;
        this.tokenSizeEstimate = size;
        this.tsaUrl = url;
    }

    @Override
    public MessageDigest getMessageDigest() throws GeneralSecurityException {
        BouncyCastleDigest bc = new BouncyCastleDigest();
        return bc.getMessageDigest(digestAlgorithm);
    }

    @Override
    public byte[] getTimeStampToken(byte[] imprint) throws ProtocolException {

        TimeStampToken tt = TimeStampUtil.buildTimeStamp(imprint, true);
        byte[] encoded = null;
        try {
            encoded = tt.getEncoded();
        } catch (IOException ex) {
            Logger.getLogger(IxravoTSAClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The estimate then becomes the real encoded length plus 32 bytes of margin, so a
        // 4000-byte token makes later calls to getTokenSizeEstimate return 4032.
        this.tokenSizeEstimate = encoded.length + 32;

        return encoded;
    }
}
