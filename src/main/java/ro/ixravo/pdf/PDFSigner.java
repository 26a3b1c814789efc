/*
 * Signs a PDF with the private key, provider and certificate chain of the Token singleton, writing
 * a detached CMS signature into a copy of the file. signWithTSA picks the output path through
 * Swing dialogs, builds the label text from certificate subject fields, optionally places a
 * visible box from getCoordinates, then calls MakeSignature.signDetached. The public static fields
 * are settings that callers set before each call. Failures are logged and shown in an error
 * dialog, not thrown.
 */
package ro.ixravo.pdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Calendar;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import ro.ixravo.helpers.CertificateUtil;
import ro.ixravo.helpers.TimeStampUtil;
import ro.ixravo.signer.MyLog;
import ro.ixravo.token.Token;

public class PDFSigner {

    /**
     * Box size and distance from the page edges, in PDF points, used only by getCoordinates.
     */
    static final float labelWidth = 120f;
    static final float labelHeight = 50f;
    static final float padding = 20f;

    /**
     * When set, an IxravoTSAClient is passed to signDetached and the signature gets a timestamp
     * token.
     */
    public static boolean isTimestampEnabled = false;
    public static boolean isVisibleSignatureEnabled = false;
    /**
     * Used by getCoordinates: 1 to 3 mean top left, centre and right; 4 to 6 the same along the
     * bottom.
     */
    public static int visibleSignaturePosition = 1;
    /**
     * Page for the visible box: 0 first, 1 last, and any other value falls back to the first page.
     */
    public static int visibleSignatureDocumentPosition = 0;

    /**
     * Whether the subject's T, OU and O fields join the label; empty values are skipped
     * regardless.
     */
    public static boolean hasT = false;
    public static boolean hasOU = false;
    public static boolean hasO = false;
    /**
     * Empty means unset; neither may be null, since equals is called on them. A non-empty scope
     * replaces the default reason, and each is appended to the label when non-empty.
     */
    public static String place = "";
    public static String scope = "";

    /**
     * With multi set, the call is one file of a batch: an existing output is confirmed by a yes/no
     * prompt instead of a save dialog, and success is not announced.
     */
    public static void signWithTSA(String source, boolean multi) {
        Token token = Token.getInstance();
        token.getKeyManagers();
        PrivateKey pk = token.getKeyPair().getPrivate();
        Provider provider = token.getProvider();
        Certificate[] chain = token.getCertChain();

        // C:/docs/a.pdf becomes C:/docs/a_signed.pdf; a source without a dot makes substring throw
        // before the try, so that exception reaches the caller.
        String dest = source.substring(0, source.lastIndexOf('.')) + "_signed" + source.substring(source.lastIndexOf('.'), source.length());

        MakeSignature.CryptoStandard subfilter = MakeSignature.CryptoStandard.CMS;
        String reason = "DigiSigner";
        OcspClient ocspClient = null;
        TSAClient tsaClient = null;
        String tsaUser = null;
        String tsaPass = null;

        int estimatedSize = 0;

        PdfReader reader = null;
        FileOutputStream os = null;
        try {
            reader = new PdfReader(source);

            //handle overwriting
            File f = new File(dest);
            // Ends with f set to the file to write, or returns when a prompt is closed or the save
            // dialog cancelled. Single mode always opens a save dialog preselecting dest first; an
            // existing choice needs a yes, and a no reopens the dialog. Batch mode exits at once
            // when dest is new, otherwise asks and opens the dialog only after a no.
            boolean first = true;
            while (true) {
                if (!f.exists() && (!first || multi)) {
                    break;
                }
                int ret;
                if (multi) {
                    ret = JOptionPane.showConfirmDialog(null, "Fisierul " + dest + " exista deja pe disk. Doriti sa suprascrieti ?", " Fisierul Exista Deja!", JOptionPane.YES_NO_OPTION);
                    if (ret == JOptionPane.YES_OPTION) {
                        break;
                    }
                    if (ret == JOptionPane.CLOSED_OPTION) {
                        return;
                    }

                }
                first = false;
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogTitle("Salvare " + source);
                jfc.setSelectedFile(f);
                if (jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                    f = jfc.getSelectedFile();
                    if (f.exists() && !multi) {
                        ret = JOptionPane.showConfirmDialog(null, "Fisierul " + f.getPath() + " exista deja pe disk. Doriti sa suprascrieti ?", " Fisierul Exista Deja!", JOptionPane.YES_NO_OPTION);
                        if (ret == JOptionPane.YES_OPTION) {
                            break;
                        }
                        if (ret == JOptionPane.CLOSED_OPTION) {
                            return;
                        }

                    }
                } else {
                    return;
                }
            }
            // Opening the stream truncates the file, so it happens only once the loop has settled
            // on one.
            os = new FileOutputStream(f);

            // append true writes an incremental update, so earlier revisions and signatures stay
            // intact; '\0' keeps the source PDF version.
            PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0', null, true);

            int num_pages = stamper.getReader().getNumberOfPages();

            // the signature appearance
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();

            if (!scope.equals("")) {
                appearance.setReason(scope);
            } else {
                appearance.setReason(reason);
            }

            if (!place.equals("")) {
                appearance.setLocation(place);
            } else {
                appearance.setLocation(place);
            }
            String tmp = "";
            // Label order: issuer CN, then subject CN, SERIALNUMBER, optional T, OU, O, and C. The
            // Subiect line starts only with a subject CN, so without one the other fields trail
            // the issuer, as in Emis de catre: X, SERIALNUMBER=123, C=RO.
            String text = "Emis de catre: " + CertificateUtil.getFieldFromPrincipal(CertificateUtil.CN, Token.getInstance().getCertificate().getIssuerDN().getName());

            tmp = CertificateUtil.getFieldFromPrincipal(CertificateUtil.CN, Token.getInstance().getCertificate().getSubjectDN().getName());
            if (!tmp.equals("")) {
                text += "\nSubiect: " + "CN=" + tmp;
            }
            tmp = CertificateUtil.getFieldFromPrincipal(CertificateUtil.SERIALNUMBER, Token.getInstance().getCertificate().getSubjectDN().getName());
            if (!tmp.equals("")) {
                text += ", " + "SERIALNUMBER=" + tmp;
            }
            if (hasT) {
                tmp = CertificateUtil.getFieldFromPrincipal(CertificateUtil.T, Token.getInstance().getCertificate().getSubjectDN().getName());
                if (!tmp.equals("")) {
                    text += ", " + "T=" + tmp;
                }
            }
            if (hasOU) {
                tmp = CertificateUtil.getFieldFromPrincipal(CertificateUtil.OU, Token.getInstance().getCertificate().getSubjectDN().getName());
                if (!tmp.equals("")) {
                    text += ", " + "OU=" + tmp;
                }
            }
            if (hasO) {
                tmp = CertificateUtil.getFieldFromPrincipal(CertificateUtil.O, Token.getInstance().getCertificate().getSubjectDN().getName());
                if (!tmp.equals("")) {
                    text += ", " + "O=" + tmp;
                }
            }
            tmp = CertificateUtil.getFieldFromPrincipal(CertificateUtil.C, Token.getInstance().getCertificate().getSubjectDN().getName());
            if (!tmp.equals("")) {
                text += ", " + "C=" + tmp;
            }

            text += "\nData Semnarii: " + Calendar.getInstance().getTime();

            if (!scope.equals("")) {
                text += "\nMotivul Semnarii: " + scope;
            }
            if (!place.equals("")) {
                text += "\nLocul Semnarii: " + place;
            }

            // Cp1250, a Central European code page, lets diacritics in the label be encoded with
            // the built-in Times-Roman font.
            BaseFont bf = BaseFont.createFont("Times-Roman", "Cp1250", true);

            Font font = new Font(bf);
            appearance.setLayer2Font(font);

            appearance.setLayer2Text(text);

            if (isVisibleSignatureEnabled) {
                // The box position is computed from page 1's size, whichever page receives the
                // box.
                Rectangle pageSize = reader.getPageSize(1);
                float width = pageSize.getWidth();
                float height = pageSize.getHeight();
                // The millisecond time in the name gives each signing run a new field name.
                String sig_name = "sig" + Calendar.getInstance().getTimeInMillis();

                float[] coordinates = getCoordinates(visibleSignaturePosition, width, height);

                Rectangle rectangle = new Rectangle(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);

                if (visibleSignatureDocumentPosition == 0) {// first
                    appearance.setVisibleSignature(rectangle, 1, sig_name);
                } else if (visibleSignatureDocumentPosition == 1) {// last
                    appearance.setVisibleSignature(rectangle, num_pages, sig_name);
                } else {
                    appearance.setVisibleSignature(rectangle, 1, sig_name);
                }
            }
            // SHA-256 signing runs through the token's provider, named here, so the key is used
            // through that provider.
            ExternalSignature pks = new PrivateKeySignature(pk, "SHA-256", provider.getName());
            ExternalDigest digest = new BouncyCastleDigest();

            ocspClient = new OcspClientBouncyCastle();

            // Bytes reserved for the signature container; if the CMS with any timestamp token is
            // larger, signDetached throws an IOException that the catch below reports.
            int maxClientSize = 65535;
            if (isTimestampEnabled) {
                // RFC3161 timestamp built with Bouncycastle
                tsaClient = new IxravoTSAClient(token.getKeyManagers(), estimatedSize, TimeStampUtil.getProperties().getProperty("pdf_tsa_url"));
            }

            // Hashes the byte ranges outside the reserved space, signs them, fills the reserved
            // space and finishes writing the signed file.
            MakeSignature.signDetached(
                    appearance,
                    digest,
                    pks,
                    chain,
                    null,
                    ocspClient,
                    tsaClient,
                    maxClientSize,
                    subfilter);

            if (!multi) {
                JOptionPane.showMessageDialog(null, "Fisierul a fost semnat");
            }
        } catch (IOException e) {
            MyLog.exception(e);
            JOptionPane.showMessageDialog(null, "Eroare semnare fisier " + source + "!", "Error", JOptionPane.ERROR_MESSAGE);
        } catch (DocumentException e) {
            MyLog.exception(e);
            JOptionPane.showMessageDialog(null, "Eroare semnare fisier " + source + "!", "Error", JOptionPane.ERROR_MESSAGE);
        } catch (GeneralSecurityException e) {
            MyLog.exception(e);
            JOptionPane.showMessageDialog(null, "Eroare semnare fisier " + source + "!", "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            MyLog.exception(e);
            JOptionPane.showMessageDialog(null, "Eroare semnare fisier " + source + "!", "Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs after an early return from the overwrite loop too; close failures are ignored
            // so they cannot mask the outcome already reported.
            try {
                if (null != reader) {
                    reader.close();
                }
                if (null != os) {
                    os.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns {llx, lly, urx, ury} with the origin at the bottom left. On an A4 page of 595 by
     * 842, button 3 gives 595 - 140 = 455, 842 - 70 = 772, 575 and 822. A button outside 1 to 6
     * leaves all four at zero, an empty box at the origin.
     */
    private static float[] getCoordinates(int button, float width, float height) {
        float[] coordinates = new float[]{0, 0, 0, 0};
        float x1 = 0;
        float y1 = 0;
        float x2 = 0;
        float y2 = 0;

        switch (button) {
            case 1:
                x1 = padding;
                y1 = height - (labelHeight + padding);
                x2 = padding + labelWidth;
                y2 = height - padding;
                break;
            case 2:
                x1 = width / 2 - labelWidth / 2;
                y1 = height - (labelHeight + padding);
                x2 = width / 2 + labelWidth / 2;
                y2 = height - padding;
                break;
            case 3:
                x1 = width - (labelWidth + padding);
                y1 = height - (labelHeight + padding);
                x2 = width - padding;
                y2 = height - padding;
                break;
            case 4:
                x1 = padding;
                y1 = padding;
                x2 = padding + labelWidth;
                y2 = padding + labelHeight;
                break;
            case 5:
                x1 = width / 2 - labelWidth / 2;
                y1 = padding;
                x2 = width / 2 + labelWidth / 2;
                y2 = padding + labelHeight;
                break;
            case 6:
                x1 = width - (labelWidth + padding);
                y1 = padding;
                x2 = width - padding;
                y2 = padding + labelHeight;
                break;
        }
        coordinates[0] = x1;
        coordinates[1] = y1;
        coordinates[2] = x2;
        coordinates[3] = y2;
        return coordinates;
    }
}
