/*
 * Identifies which CMS structure a blob holds by reading only the content-type OID at the head of
 * its ContentInfo. The byte-array and stream overloads start a streaming ASN.1 parser, take the
 * first object as a sequence and pass it to the sequence overload, which does the OID comparison.
 * Every failure path yields UNKNOWN instead of an exception.
 */
package ro.ixravo.signer;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfoParser;

/**
 *
 * Parses the CMS data and return its content type
 */
public enum GenericContentType {

    UNKNOWN, DATA, SIGNEDDATA, ENVELOPEDDATA, SIGNEDANDENVELOPEDDATA, DIGESTEDDATA, ENCRYPTEDDATA, COMPRESSEDDATA;

    /**
     * Maps the ContentInfo content type OID to a constant. Any other OID, no parser, a first element
     * that is not an OID, or an IOException while reading it, gives UNKNOWN.
     */
    public static GenericContentType getContentType(ASN1SequenceParser sequenceParser) {
        GenericContentType contentType = UNKNOWN;
        try {

            ContentInfoParser contentInfoParser = new ContentInfoParser(sequenceParser);
            DERObjectIdentifier derContentType = contentInfoParser.getContentType();
            // The OIDs are the distinct standard CMS types, so at most one branch matches, and an
            // OID matching none of them leaves UNKNOWN.
            if (CMSObjectIdentifiers.data.equals(derContentType)) {
                contentType = DATA;
            } else if (CMSObjectIdentifiers.signedData.equals(derContentType)) {
                contentType = SIGNEDDATA;
            } else if (CMSObjectIdentifiers.envelopedData.equals(derContentType)) {
                contentType = ENVELOPEDDATA;
            } else if (CMSObjectIdentifiers.signedAndEnvelopedData.equals(derContentType)) {
                contentType = SIGNEDANDENVELOPEDDATA;
            } else if (CMSObjectIdentifiers.digestedData.equals(derContentType)) {
                contentType = DIGESTEDDATA;
            } else if (CMSObjectIdentifiers.encryptedData.equals(derContentType)) {
                contentType = ENCRYPTEDDATA;
            } else if (CMSObjectIdentifiers.compressedData.equals(derContentType)) {
                contentType = COMPRESSEDDATA;
            }
        } catch (IOException | ClassCastException | NullPointerException ex) {
            // MyLog sets the logger to FINE, so this finest record is dropped unless that level is
            // lowered.
            MyLog.get().finest("IOException retrieving CMS content type");
        }
        return contentType;

    }

    /**
     * Bytes that do not start with a DER or BER sequence give UNKNOWN.
     */
    public static GenericContentType getContentType(byte[] data) {
        GenericContentType contentType = UNKNOWN;
        try {

            ASN1StreamParser streamParser = new ASN1StreamParser(data);
            // The cast throws ClassCastException when the outermost element is not a sequence, for
            // example a bare OCTET STRING, and the catch below turns that into UNKNOWN.
            ASN1SequenceParser sequenceParser = (ASN1SequenceParser) streamParser.readObject();
            contentType = getContentType(sequenceParser);

        } catch (IOException | ClassCastException ex) {
            MyLog.get().finer("IOException retrieving CMS content type");
        }
        return contentType;
    }

    /**
     * Reads from the stream's current position and leaves it advanced past what was parsed, so a
     * caller that needs the data afterwards must reopen or reset the stream.
     */
    public static GenericContentType getContentType(InputStream input) {
        GenericContentType contentType = UNKNOWN;
        try {

            ASN1StreamParser streamParser = new ASN1StreamParser(input);
            Object object = streamParser.readObject();
            // instanceof is false for null too, so if readObject returns null, as at end of input,
            // the else branch logs and UNKNOWN is kept without an exception.
            if (object instanceof ASN1SequenceParser) {
                ASN1SequenceParser sequenceParser = (ASN1SequenceParser) object;
                contentType = getContentType(sequenceParser);
            } else {
                MyLog.get().fine("Object is not a ASN1SequenceParser.");
            }
        } catch (IOException ex) {
            MyLog.get().finer("IOException retrieving CMS content type");
        }
        return contentType;
    }
}
