/*
 * Opens a file either as a CMS signed-data (PKCS#7) structure or as plain content, then lets a
 * user add signatures and counter-signatures made with the key and certificate held by Token,
 * optionally stamping each with a timestamp token as an unsigned attribute. The constructor fixes
 * the shared state: sData, the signed content, the encapsulation flags and the suggested .p7s/.p7m
 * output paths. parse and buildSignerInfoTree mirror the signer nesting as a Swing tree.
 * addCounterSignature depends on that tree, so parse must run first: it walks the tree to rebuild
 * the changed signer chain. save then re-encodes sData and writes it out.
 */
package ro.ixravo.signer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.x509.NoSuchStoreException;
import org.bouncycastle.x509.X509CertStoreSelector;
import org.bouncycastle.x509.X509Store;

import ro.ixravo.helpers.TimeStampUtil;
import ro.ixravo.token.Token;

/**
 * Implements TreeParser so a caller can fill a tree with one node per signer, counter-signers
 * nested under the signer they sign.
 */
public class SignatureFile implements TreeParser {

    /**
     * Canonical path of the signed data: the chosen original for a detached signature, otherwise
     * the name with its four-character extension stripped or the plain file's path.
     */
    private String signedFilePath;
    /**
     * Suggested output paths: the signed file's name plus .p7s or .p7m, placed beside the resolved
     * original file.
     */
    private File signatureFile;
    private File envelopeFile;
    /**
     * Default target path for saveOriginalFile; it is replaced by the canonical path the user
     * finally picks there.
     */
    private String originalFileName;
    private List<File> files;
    private List<SignatureFile> signatureFiles;

    /**
     * Current CMS structure; null for a plain file until addSignature creates one, so parse and
     * getEncoded yield nothing before that.
     */
    private CMSSignedData sData;
    /**
     * The data that is signed: the encapsulated content, or a CMSProcessableFile over the
     * original; it is cast to CMSTypedData every time sData is regenerated.
     */
    private CMSProcessable content;
    /**
     * Raw encapsulated bytes, filled only when the loaded signature carries its content;
     * saveOriginalFile writes exactly these bytes.
     */
    private byte[] contentB;
    /**
     * Set by addSignature and addCounterSignature, and cleared only by a successful save.
     */
    private boolean changed;
    /**
     * Chooses whether addSignature and addCounterSignature embed the content; save chooses by
     * isDetached instead.
     */
    private boolean encapsulate;
    public boolean isDirectory;
    public boolean isSignature;
    public boolean isDetached;
    /**
     * lastDetached and lastSaveFileType record the state of the most recent successful save.
     */
    public boolean lastDetached;

    public enum FileType {

        /**
         * Each constant pairs a numeric type with the file extension used to recognise and name
         * signature files.
         */
        P7S(0, ".p7s"), P7M(1, ".p7m");
        private int type;
        private String extension;

        FileType(int type, String extension) {
            this.type = type;
            this.extension = extension;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getExtension() {
            return extension;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }
    }
    private FileType saveFileType;
    public FileType lastSaveFileType;

    /**
     * When normalFile is false, the file is first parsed as CMS signed data; if parsing fails or
     * the embedded content cannot be read as bytes, it falls through to plain-file handling. Any
     * missing path or unresolvable canonical path ends the process with exit code 1.
     */
    public SignatureFile(String signatureFileName, boolean normalFile) {
        saveFileType = FileType.P7S;

        File inputFile = new File(signatureFileName);

        if (!inputFile.exists()){
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotOpenFile.toString()+" '" + signatureFileName+"'",ErrorLoggingUtility.getActionDetails());
            System.exit(1);
        }
        
        isDirectory = inputFile.isDirectory();

        // A directory cannot be a signature, so the signature path aborts here, while the
        // plain-file path below still accepts it.
        if (!normalFile) { //se asteapta fisier de semnatura 
            if (isDirectory) {
                CustomDialog.showMessageDialog(null, "Error", ErrorCode.PathIsDirectory.toString(), ErrorLoggingUtility.getActionDetails());
                System.exit(1);
            }

            try {
                FileInputStream signatureStream = new FileInputStream(inputFile);
                try {
                    sData = new CMSSignedData(signatureStream);
                } finally {
                    signatureStream.close();
                }
                isSignature = true;

                content = sData.getSignedContent();
                if (content == null) {
                    MyLog.get().info("Signed Content not present");
                    encapsulate = false;
                } else {
                    MyLog.get().info("Signed Content present");
                    encapsulate = true;
                    try {
                        // The cast to byte[] throws when the content is not a byte array; the
                        // catch then treats the input as plain content to be signed.
                        contentB = (byte[]) content.getContent();
                        
                    } catch (Exception e) { //daca fisierul semnat nu poate fi luat din incapsulare
                        MyLog.get().info("Signed Content malformed");
                        encapsulate = false;
                        normalFile = true;
                    }                    
                }

                // Reached only for a well-formed signature; normalFile is true here only after the
                // content-read failure above, and then control falls through to the plain-file
                // tail.
                if (!normalFile) {
                    String signedFileName = signatureFileName;

                    // strip the 4-character extension
                    if (signatureFileName.toLowerCase().endsWith(FileType.P7S.getExtension())) {
                        saveFileType = FileType.P7S;
                        lastSaveFileType = saveFileType;
                        signedFileName = signatureFileName.substring(0, signatureFileName.length() - 4);
                    } else {
                        saveFileType = FileType.P7M;
                        lastSaveFileType = saveFileType;
                        signedFileName = signatureFileName.substring(0, signatureFileName.length() - 4);
                    }

                    signatureFile = new File(signedFileName + ".p7s");
                    envelopeFile = new File(signedFileName + ".p7m");

                    // A detached signature needs the original data. When the stripped name does
                    // not exist, the user is asked for the file, and cancelling either dialog
                    // exits.
                    if (!encapsulate) {
                        File signedFile = new File(signedFileName);

                        if (!signedFile.exists()) {
                            int status = JOptionPane.showConfirmDialog(null, "Fisierul original '" + signedFileName + "'"
                                    + " nu a fost gasit in directorul curent. "
                                    + "Introduceti calea catre fisier.", "Eroare", JOptionPane.OK_CANCEL_OPTION);

                            if (status != JOptionPane.OK_OPTION) {
                                System.exit(1);
                            }

                            JFileChooser fc = new JFileChooser(signatureFile.getAbsolutePath());
                            fc.setCurrentDirectory(new File("."));

                            status = fc.showOpenDialog(null);

                            if (status != JFileChooser.APPROVE_OPTION) {
                                System.exit(1);
                            }

                            signedFile = fc.getSelectedFile();

                        }

                        // The signature is parsed again, this time with the external file as
                        // content, so the signer digests can be checked against those bytes. The
                        // original stream is already closed by this point.
                        content = new CMSProcessableFile(signedFile);
                        signatureStream = new FileInputStream(inputFile);
                        try {
                            sData = new CMSSignedData(content, signatureStream);
                        } finally {
                            signatureStream.close();
                        }

                        try {
                            signedFileName = signedFile.getCanonicalPath();
                        } catch (IOException e) {
                            MyLog.exception(e);
                            CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotReadP7SFile.toString(), ErrorLoggingUtility.getActionDetails());
                            System.exit(1);
                        }

                        // The output paths are recomputed from the user-chosen file, so new
                        // signatures are saved beside the real original and not beside the
                        // signature file.
                        signatureFile = new File(signedFileName + ".p7s");
                        envelopeFile = new File(signedFileName + ".p7m");
                        isDetached = true;
                    } else {
                        isDetached = false;
                    }

                    signedFilePath = signedFileName;
                    originalFileName = signedFilePath;
                    // Returning here skips the plain-file tail, which would overwrite sData and
                    // content.
                    return;
                }
                
            } catch (Exception e) {
                // Any parse or I/O failure demotes the input to a plain file handled below,
                // instead of aborting.
                MyLog.exception(e);
                encapsulate = false;
                isDirectory = false;
                isSignature = false;
            }
        }

        //se trateaza ca fisier normal

        MyLog.get().info("Fisierul nu este de tip semnatura");
        saveFileType = FileType.P7S;
        lastSaveFileType = saveFileType;
        // A plain file is signed with its content embedded by default, and sData stays null until
        // the first signature is added.
        encapsulate = true;
        signatureFile = new File(signatureFileName + ".p7s");
        envelopeFile = new File(signatureFileName + ".p7m");

        try {
            signedFilePath = inputFile.getCanonicalPath();
        } catch (IOException exc) {
            MyLog.exception(exc);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotReadP7SFile.toString(), ErrorLoggingUtility.getActionDetails());
            System.exit(1);
        }
        content = new CMSProcessableFile(inputFile);
        sData = null;
        lastSaveFileType = saveFileType;
        changed = false;
    }

    public File getSignatureFile() {
        return signatureFile;
    }
    
    public File getEnvelopeFile() {
        return envelopeFile;
    }

    public List<SignatureFile> getSignatureFiles() {
        return signatureFiles;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean getEncapsulate() {
        return encapsulate;
    }

    public void setEncapsulate(boolean encapsulate) {
        this.encapsulate = encapsulate;
    }

    public String getSignedFilePath() {
        return signedFilePath;
    }

    public FileType getSaveFileType() {
        return saveFileType;
    }

    public void setSaveFileType(FileType saveFileType) {
        this.saveFileType = saveFileType;
    }

    /**
     * Writes the extracted content bytes to a user-chosen file. If the default name exists, the
     * loop repeats until the user agrees to overwrite or picks a name that does not exist;
     * cancelling the save dialog returns without writing.
     */
    public void saveOriginalFile() {
        JFileChooser fc = new JFileChooser(signatureFile.getAbsolutePath());
        File outFile = new File(originalFileName);


        fc.setDialogTitle("Alegeti fisier");
        fc.setSelectedFile(outFile);

        while (outFile.exists()) {
            int ret = JOptionPane.showConfirmDialog(null, "Fisierul " + outFile.getAbsolutePath() + " exista deja. "
                    + "Doriti sa-l suprascrieti?", "Atentie!", JOptionPane.YES_NO_OPTION);

            if (ret == JOptionPane.YES_OPTION) {
                break;
            }
            fc.setCurrentDirectory(new File("."));

            if (fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            outFile = fc.getSelectedFile();
        }

        try {
            // The path is read from the chooser. On the overwrite-accepted path this is the file
            // preselected above, otherwise the last file picked in the loop.
            originalFileName = fc.getSelectedFile().getCanonicalPath();
        } catch (IOException e) {
            MyLog.get().info(ErrorCode.FileCannotBeSelected.getMessage());
            MyLog.exception(e);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.FileCannotBeSelected.toString(), ErrorLoggingUtility.getActionDetails());
            return;
        }

        try {
            FileOutputStream originalFile = new FileOutputStream(originalFileName);
            try {
                originalFile.write(contentB);
            } finally {
                originalFile.close();
            }

            JOptionPane.showMessageDialog(null, "Fisier " + originalFileName + " salvat cu succes !", "Succes", JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception e) {
            MyLog.get().info(ErrorCode.CannotSaveOriginalFile.getMessage());
            MyLog.exception(e);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotSaveOriginalFile.toString(), ErrorLoggingUtility.getActionDetails());
        }
    }

    /**
     * Rebuilds sData from the existing signers and certificates around content, then writes its
     * DER encoding. Embedding is decided by isDetached, so a detached load stays detached unless
     * setDetached changes it. On failure the error is logged and shown, and changed stays as it
     * was.
     */
    public void save(File outFile) {
        FileOutputStream out;
                    
        MyLog.get().finest("SignatureFile.Save file: " + outFile);

        try {
            MyLog.get().info("Saving to: " + outFile.getAbsolutePath());
            System.out.println("Saving to: " + outFile.getAbsolutePath());
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            if (sData != null) {
                gen.addSigners(sData.getSignerInfos());
                gen.addCertificates(sData.getCertificates());
            }

            if (isDetached) {
                // false leaves the content out of the output, which yields a detached signature.
                sData = gen.generate((CMSTypedData) content, false);                

            } else {
                sData = gen.generate((CMSTypedData) content, true);

            }

            out = new FileOutputStream(outFile);
            out.write(sData.getEncoded());
            out.close();

            changed = false;
            lastSaveFileType = saveFileType;
            lastDetached = isDetached;
            
        } catch (Exception exc) {
            MyLog.get().fine(ErrorCode.CannotSaveFile.getMessage());
            MyLog.exception(exc);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotSaveFile.toString(), ErrorLoggingUtility.getActionDetails());
        }

    }

    /**
     * Returns null while no signature exists, that is, for a plain file before addSignature.
     */
    public byte[] getEncoded() throws IOException {
        if (sData == null) {
            return null;
        }

        return sData.getEncoded();
    }

    /**
     * Looks up the signer's certificate in the embedded store by issuer and serial number, adds a
     * node holding both under parent, then recurses into each counter-signer. Nesting depth in the
     * tree therefore equals counter-signature depth. When no certificate matches or the lookup
     * fails, the node is still added with a null certificate.
     */
    void buildSignerInfoTree(SignerInformation info, DefaultMutableTreeNode parent) {

        X509Certificate cert = null;
        
        ErrorLoggingUtility.addAction(ErrorLoggingUtility.BUILD_SIGNER_INFO_TREE);
        
        try {
            X509Store certs = sData.getCertificates("Collection", "BC");
            X509CertStoreSelector selector = new X509CertStoreSelector();

            selector.setIssuer(info.getSID().getIssuer().getEncoded());
            selector.setSerialNumber(info.getSID().getSerialNumber());
            Collection c = certs.getMatches(selector);
            // next() throws NoSuchElementException on an empty match, which the last catch
            // handles.
            cert = (X509Certificate) c.iterator().next();
        } catch (NoSuchStoreException e) {
            MyLog.exception(e);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.KeyStore.toString(), ErrorLoggingUtility.getActionDetails());
        } catch (NoSuchProviderException e) {
            MyLog.exception(e);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.KeyStoreNoSuchProvider.toString(), ErrorLoggingUtility.getActionDetails());
        } catch (CMSException e) {
            MyLog.exception(e);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.KeyStoreCertificate.toString(), ErrorLoggingUtility.getActionDetails());
        } catch (IOException e) {
            MyLog.exception(e);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.KeyStoreIO.toString(), ErrorLoggingUtility.getActionDetails());
        } catch (NoSuchElementException e) { // the signature does not carry the signer's certificate
            MyLog.exception(e);
        }

        DefaultMutableTreeNode node = new DefaultMutableTreeNode(
                new SignerInfoHolder(info, cert));
        parent.add(node);

        SignerInformationStore signerInfos = info.getCounterSignatures();
        ArrayList<SignerInformation> counterSigners = new ArrayList(signerInfos.getSigners());
        for (SignerInformation s : counterSigners) {
            buildSignerInfoTree(s, node);
        }
    }

    /**
     * Adds one top-level node per direct signer of sData; nothing is added while sData is null.
     */
    @Override
    public void parse(DefaultMutableTreeNode topNode) {
        MyLog.get().info("SignatureFile.parse(DefaultMutableTreeNode topNode)");
        
        if (sData == null) {
            return;
        }

        SignerInformationStore signerInfos = sData.getSignerInfos();
        ArrayList<SignerInformation> signers = new ArrayList(signerInfos.getSigners());
        for (SignerInformation s : signers) { //pentru toti semnatarii document ului
            buildSignerInfoTree(s, topNode);
        }

    }

    /**
     * The timestamp is requested over the signer's signature value, so it attests to when that
     * signature existed.
     */
    TimeStampToken buildTimeStamp(SignerInformation signerInformation) {
        
        return TimeStampUtil.buildTimeStamp(signerInformation.getSignature());
        
    }

    /**
     * Returns the signer unchanged when no timestamp could be obtained or decoded. Otherwise it
     * returns a new SignerInformation with a signatureTimeStampToken unsigned attribute; the input
     * object itself is not modified.
     */
    SignerInformation addTimeStamp(SignerInformation signerInfo) {
        
        ErrorLoggingUtility.addAction(ErrorLoggingUtility.ADD_TIMESTAMP);
               
        TimeStampToken ts = buildTimeStamp(signerInfo);
        if (ts == null) {
            return signerInfo;
        }

        ASN1Encodable tsDER;
        try {
            // The token's encoding is parsed back into an ASN.1 object so it can be stored as an
            // attribute value.
            tsDER = new ASN1InputStream(ts.getEncoded()).readObject();
        } catch (IOException ex) {
            Logger.getLogger(SignatureFile.class.getName()).log(Level.SEVERE, null, ex);
            return signerInfo;
        }

        AttributeTable unsignedAttr = signerInfo.getUnsignedAttributes();
        // A signer with no unsigned attributes needs a new table holding the one attribute;
        // otherwise the token is added to the existing table.
        if (unsignedAttr == null) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(tsDER)));
            unsignedAttr = new AttributeTable(v);
        } else {
            unsignedAttr = unsignedAttr.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, tsDER);
        }

        return SignerInformation.replaceUnsignedAttributes(signerInfo, unsignedAttr);

    }

    /**
     * Logs every key of the token provider and tries to obtain a SHA1withRSA Signature from it; on
     * failure the exception is logged and null is printed.
     */
    public static void debugProvider() {
        
        Token token = Token.getInstance();

        Provider provider = token.getProvider();
        MyLog.get().info("Listing sunPKCS11-eToken services: ");

        Set keys = provider.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            System.out.println(key);
            MyLog.get().info(key);
        }
        System.out.println();

        MyLog.get().info("Now trying to get the SHA1withRSA signature ...");

        Signature s = null;
        try {
            s = Signature.getInstance("SHA1withRSA", provider);
        } catch (Exception e) {
            MyLog.exception(e);
            MyLog.get().info("ErrorCode getting signature: " + e.getMessage());
        }

        MyLog.get().info("Signature = " + s);

    }

    /**
     * Signs the content with the token key (SHA256withRSA, digests computed by the BC provider)
     * while keeping all existing signers and certificates. It identifies the new signer as the
     * first signer of the regenerated structure whose ASN.1 form matches none of the old ones. It
     * returns that signer, timestamped if requested, or null if no new signer is found or signing
     * fails.
     */
    public SignerInformation addSignature(boolean addTimeStamp) {
        
        Token token = Token.getInstance();
        KeyPair kp = token.getKeyPair();
        X509Certificate cert = token.getCertificate();

        CMSSignedDataGenerator gen = null;

        try {
            gen = new CMSSignedDataGenerator();
            ContentSigner contentSigner =
                    new JcaContentSignerBuilder("SHA256withRSA").setProvider(token.getProvider()).build(kp.getPrivate());
            
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(contentSigner, cert));
            // With no previous structure the old list stays empty, so the first generated signer
            // is taken as the new one.
            List<SignerInformation> oldSigners = new ArrayList();
            if (sData != null) {
                oldSigners = new ArrayList(sData.getSignerInfos().getSigners());
                gen.addSigners(sData.getSignerInfos());
                gen.addCertificates(sData.getCertificates());
            }
            List certList = new ArrayList();
            certList.add(cert);
            // The signer certificate is embedded so buildSignerInfoTree can find it later by
            // issuer and serial.
            gen.addCertificates(new JcaCertStore(certList));

            System.out.println("Salvez cu format = " + saveFileType);
            MyLog.get().info("Salvez cu format = " + saveFileType);
            sData = gen.generate((CMSTypedData) content, encapsulate);
            changed = true;
            List<SignerInformation> newSigners = new ArrayList(sData.getSignerInfos().getSigners());
            for (SignerInformation newSigner : newSigners) { //determin semnatarul proaspat introdus
                SignerInfo newSi = newSigner.toASN1Structure();

                boolean found = false;

                for (SignerInformation oldSigner : oldSigners) { //pentru toti semnatarii anteriori
                    SignerInfo oldSi = oldSigner.toASN1Structure();
                    if (oldSi.equals(newSi)) {
                        found = true;
                        break;
                    }
                }

                if (!found) { //am gasit semnatarul proaspat introdus
                    if (addTimeStamp) {
                        newSigner = addTimeStamp(newSigner);
                        oldSigners.add(newSigner);
                        // The timestamped signer must replace the plain one inside sData.
                        // Otherwise the timestamp would exist only in the returned object.
                        sData = CMSSignedData.replaceSigners(sData, new SignerInformationStore(oldSigners));
                    }
                    return newSigner;
                }
            }

            return null;
        } catch (OperatorCreationException e) {
            MyLog.exception(e);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotCreateCounterSignature.toString(), ErrorLoggingUtility.getActionDetails());
        } catch (CertificateEncodingException e) {
            MyLog.exception(e);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotCreateCounterSignature.toString(), ErrorLoggingUtility.getActionDetails());
        } catch (CMSException e) {
            MyLog.exception(e);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotCreateCounterSignature.toString(), ErrorLoggingUtility.getActionDetails());
        }

        return null;    
        
    }

    /**
     * Counter-signs the signer held by node, whose user object must be a SignerInfoHolder as built
     * by buildSignerInfoTree. Because each SignerInformation is immutable, every ancestor in the
     * tree must be rebuilt to carry the changed child before sData is regenerated from the
     * top-level signers.
     */
    public void addCounterSignature(DefaultMutableTreeNode node, boolean addTimeStamp) {

        Token token = Token.getInstance();
        KeyPair kp = token.getKeyPair();
        X509Certificate cert = token.getCertificate();


        SignerInfoHolder holder = (SignerInfoHolder) node.getUserObject();
        SignerInformation origSigner = holder.getSignerInfo();

        MyLog.get().info("addCounterSignature()");
        try {
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            ContentSigner contentSigner =
                        new JcaContentSignerBuilder("SHA256withRSA").setProvider(token.getProvider()).build(kp.getPrivate());
                gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(contentSigner, cert));
            
            // The counter-signature is computed over origSigner's signature value, not over the
            // content.
            SignerInformationStore counterSigners = gen.generateCounterSigners(origSigner);

            //adaugam marca temporala contrasemnaturilor, daca se cere
            ArrayList<SignerInformation> cSigners = new ArrayList();

            ArrayList<SignerInformation> cs = new ArrayList(counterSigners.getSigners());
            for (SignerInformation s : cs) {
                cSigners.add(addTimeStamp ? addTimeStamp(s) : s);
            }

            counterSigners = new SignerInformationStore(cSigners);

            SignerInformation signer = SignerInformation.addCounterSigners(origSigner, counterSigners);

            holder.setSignerInfo(signer);
            //update local copies of signer to reflect the changes
            //for correct path replacement
            TreeNode[] path = node.getPath();
            // path[0] is the root and the last entry is node, so this walks the ancestors upward
            // from the parent. For path [root, A, B] with B counter-signed: B's holder is already
            // updated, and i=1 rebuilds A with old B swapped for new B. A top-level node has path
            // length 2, so the loop does not run.
            for (int i = path.length - 2; i > 0; i--) {
                node = (DefaultMutableTreeNode) path[i];
                holder = (SignerInfoHolder) node.getUserObject();
                SignerInformation pSigner = holder.getSignerInfo();
                signer = replaceCounterSigner(pSigner, origSigner, signer);
                // The ancestor's pre-update object is remembered, because it is what the next
                // level up still contains and must be matched.
                origSigner = pSigner;
                holder.setSignerInfo(signer);
            }

            //update the GUI tree
            for (SignerInformation s : cSigners) {
                // Each new counter-signer becomes a child of the counter-signed node, keeping the
                // tree consistent with sData without a full reparse.
                node = (DefaultMutableTreeNode) path[path.length - 1]; //the last node
                System.out.println("update GUI for node: " + node);
                MyLog.get().info("update GUI for node: " + node);
                node.add(new DefaultMutableTreeNode(new SignerInfoHolder(s,cert)));
            }

            ArrayList<SignerInformation> newSigners = new ArrayList();

            DefaultMutableTreeNode root = (DefaultMutableTreeNode) node.getRoot();
            // The root's children hold every top-level signer, including the just-rebuilt one and
            // untouched siblings. All of them are needed, because the generator replaces the whole
            // signer set.
            Enumeration e = root.children();
            while (e.hasMoreElements()) {
                node = (DefaultMutableTreeNode) e.nextElement();
                holder = (SignerInfoHolder) node.getUserObject();
                newSigners.add(holder.getSignerInfo());
            }

            gen = new CMSSignedDataGenerator();
            gen.addSigners(new SignerInformationStore(newSigners));

            List certList = new ArrayList();
            certList.add(cert);
            gen.addCertificates(sData.getCertificates());
            gen.addCertificates(new JcaCertStore(certList));

            sData = gen.generate((CMSTypedData) content, encapsulate);
            changed = true;
        } catch (OperatorCreationException e) {
            MyLog.exception(e);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotCreateCounterSignature.toString(), ErrorLoggingUtility.getActionDetails());
        } catch (CertificateEncodingException e) {
            MyLog.exception(e);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotCreateCounterSignature.toString(), ErrorLoggingUtility.getActionDetails());
        } catch (CMSException e) {
            MyLog.exception(e);
            CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotAddCounterSignature.toString(), ErrorLoggingUtility.getActionDetails());
        }
    }

    /** 
     * Helper method, used for replaceCounterSigner(). Processes a single 
     * attribute, originally belonging to a SignerInfo. If it has the 
     * counter-signatures attribute, re-inserts all of its counter-signers, 
     * but it replaces one of them with a new one. All other attributes 
     * pass-through this method unchanged.
     */
    public static void processAttribute(Object key, Object value, ASN1EncodableVector v,
            SignerInformation oldCounterSigner, SignerInformation newCounterSigner) {

        if (!key.equals(CMSAttributes.counterSignature)) {
            v.add(Attribute.getInstance(value));
        } else {
            ASN1EncodableVector sigs = new ASN1EncodableVector();
            ASN1Set values = Attribute.getInstance(value).getAttrValues();
            Enumeration en = values.getObjects();
            while (en.hasMoreElements()) {
                SignerInfo si = SignerInfo.getInstance(en.nextElement());
                if (si.equals(oldCounterSigner.toASN1Structure())) {
                    if (newCounterSigner != null) {
                        sigs.add(newCounterSigner.toASN1Structure());
                    }
                } else {
                    sigs.add(si);
                }
            }
            v.add(new Attribute(CMSAttributes.counterSignature, new DERSet(sigs)));
        }
    }

    /**
     * @return a new replica of signer with oldCounterSigner replaced by 
     * newCounterSigner
     */
    public SignerInformation replaceCounterSigner(SignerInformation signerInformation,
            SignerInformation oldCounterSigner, SignerInformation newCounterSigner) {

        AttributeTable unsignedAttr = signerInformation.getUnsignedAttributes();
        if (unsignedAttr == null) {
            return signerInformation;
        }

        ASN1EncodableVector v = new ASN1EncodableVector();

        Hashtable hash = unsignedAttr.toHashtable();
        Enumeration keys = hash.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = hash.get(key);
            // The hashtable holds a Vector when several attributes share one type; each is
            // processed separately so none is lost.
            if (!(value instanceof Vector)) {
                processAttribute(key, value, v, oldCounterSigner, newCounterSigner);
            } else {
                //the attribute's values are enumerated one by one

                Enumeration en = ((Vector) value).elements();
                while (en.hasMoreElements()) {
                    processAttribute(key, en.nextElement(), v, oldCounterSigner, newCounterSigner);
                }
            }
        }
        return SignerInformation.replaceUnsignedAttributes(signerInformation, new AttributeTable(v));
    }

    public boolean isDetached() {
        return isDetached;
    }

    public void setDetached(boolean isDetached) {
        this.isDetached = isDetached;
    }
    public FileType getLastSaveFileType() {
        return lastSaveFileType;
    }
    public void setLastSaveFileType(FileType lastSaveFileType) {
        this.lastSaveFileType = lastSaveFileType;
    }
    public boolean isLastDetached() {
        return lastDetached;
    }
    public void setLastDetached(boolean lastDetached) {
        this.lastDetached = lastDetached;
    }

}
