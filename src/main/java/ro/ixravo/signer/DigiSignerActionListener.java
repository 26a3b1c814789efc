/*
 * Routes each Swing action command from DigiSignerUI to its task, and shows details for the signer
 * node selected in the tree. actionPerformed reads the action command, puts a spinning wait
 * indicator over the parent UI, and runs a SwingWorker. The worker's doInBackground compares the
 * command with fixed strings in a chain of independent if blocks. These switch panels, browse for
 * and sign a PDF, sign or co-sign, save, check or save certificates, manage recipients, and
 * encrypt or decrypt files. State is shared through the parent UI's fields (file path, signature
 * tree and root, text fields, check boxes) and through static settings on PDFSigner. valueChanged
 * fills the two HTML panes from the user object of the selected tree node.
 */
package ro.ixravo.signer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.sourceforge.furbelow.spinner.SpinningDialWaitIndicator;
import net.sourceforge.furbelow.spinner.WaitIndicator;

import org.bouncycastle.cms.SignerInformation;

import ro.dalrofen.jnitools.Registry;
import ro.ixravo.pdf.PDFSigner;
import ro.ixravo.token.Token;

/**
 * Serves both as the button and menu action listener and as the tree selection listener, so one
 * instance can be registered for all of them on the same UI.
 */
public class DigiSignerActionListener implements ActionListener, TreeSelectionListener {
    /**
     * UI whose public fields and helpers both listener methods read and change; it is set once by
     * the constructor and must not be null, because every branch dereferences it.
     */
    DigiSignerUI parentUI;

    public DigiSignerActionListener(DigiSignerUI parent) {
        this.parentUI = parent;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // The command is captured as final so the anonymous worker can read it. A command that
        // matches no block still creates, shows and disposes the indicator, then returns null.
        final String command = e.getActionCommand();
        // Created on the calling thread before the worker starts and disposed only in done(), so
        // it covers the whole background run, including every early return null.
        final WaitIndicator waiter = new SpinningDialWaitIndicator(parentUI);
        // Everything in doInBackground runs on the worker thread. Only the tree refresh after
        // "sign" is posted back explicitly with invokeLater.
        new SwingWorker<Void, Void> () {
            @Override
            public Void doInBackground() {
                if (command.equals("sign_pdf_browse_file")) {
                    final JFileChooser fc = new JFileChooser();
                    // Preselects the current path, so parentUI.file must be non-null here: new
                    // File(null) throws a NullPointerException, which would end up in done().
                    fc.setSelectedFile(new File(parentUI.file));
                    fc.setDialogTitle("Alegeti fisier");

                    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    int ret = fc.showOpenDialog(null);
                    // Cancel or a dialog error leaves parentUI.file and the text field unchanged.
                    if (ret != JFileChooser.APPROVE_OPTION) {
                        return null;
                    }
                    try { File f = fc.getSelectedFile();
                        // A typed name that does not exist is only logged, and the previous path
                        // stays in effect.
                        if (!f.exists()) {
                            MyLog.get().info("File " + fc.getSelectedFile().getAbsolutePath() + " does not exist");
                            return null;
                        }
                        // The shared field and the visible text field are updated together, so the
                        // menu handlers (which read file) and sign_pdf (which reads the text
                        // field) see the same path.
                        parentUI.file = fc.getSelectedFile().getAbsolutePath();
                        parentUI.pdfPathTextField.setText(parentUI.file);
                    }
                    catch(Exception ex) {
                        // Failures here are logged at fine level only and are not shown to the
                        // user.
                        MyLog.get().fine(ex.getMessage());
                    }
                }

                // The certificate is checked before the path. Only an empty path is rejected;
                // whether the file exists is not checked in this block.
                if (command.equals("sign_pdf")) {
                    // Verificam daca este selectat un certificat

                    X509Certificate certificate = parentUI.getTokenCertificate();
                    if (certificate == null) {
                        JOptionPane.showMessageDialog(null, "Selectati un certificat pentru semnare!");
                    } else if (parentUI.pdfPathTextField.getText().equals("")) {
                        JOptionPane.showMessageDialog(null, "Selectati un fisier pentru semnare!");
                    } else {

                        // The check box only switches timestamping on; this block never sets the
                        // flag to false.
                        if (parentUI.pdfTimestampCb.isSelected()) {
                            PDFSigner.isTimestampEnabled = true;
                        }

                        // Visible-signature settings come from HKCU\Software\DigiSigner and apply
                        // only when pdf_watermark is exactly "1".
                        String pdfWatermark = Registry.getValue("HKCU", "Software\\DigiSigner", "pdf_watermark");
                        if(pdfWatermark.equals("1")) {
                            PDFSigner.isVisibleSignatureEnabled = true;
                            String pdfBoxPage = Registry.getValue("HKCU", "Software\\DigiSigner", "pdf_box_page");
                            int pos = 0;
                            try {
                                // A value that is missing or not numeric is logged and leaves pos
                                // at 0.
                                pos = Integer.parseInt(pdfBoxPage);
                            }catch(Exception e) {
                                MyLog.get().severe("Error reading USER_PDF_BOX_PAGE_VALUE_NAME from registry");
                            }
                            // Stored one higher than the registry value. For example, a
                            // pdf_box_page of "2" gives 3, and an unparseable value gives 1.
                            PDFSigner.visibleSignaturePosition = pos + 1;
                            String pdfBoxDoc = Registry.getValue("HKCU", "Software\\DigiSigner", "pdf_box_doc");
                            pos = 0;
                            try {
                                pos = Integer.parseInt(pdfBoxDoc);
                            }catch(Exception e) {
                                MyLog.get().severe("Error reading USER_PDF_BOX_DOC_VALUE_NAME from registry");
                            }
                            // The document position is stored as read, with no offset, and
                            // defaults to 0 when parsing fails.
                            PDFSigner.visibleSignatureDocumentPosition = pos;
                            String pdfT = Registry.getValue("HKCU", "Software\\DigiSigner", "pdf_t");
                            // Each of pdf_t, pdf_ou and pdf_o turns its flag on only for the exact
                            // string "1".
                            if(pdfT.equals("1")) {
                                PDFSigner.hasT = true;
                            }
                            String pdfOu = Registry.getValue("HKCU", "Software\\DigiSigner", "pdf_ou");
                            if(pdfOu.equals("1")) {
                                PDFSigner.hasOU = true;
                            }
                            String pdfO = Registry.getValue("HKCU", "Software\\DigiSigner", "pdf_o");
                            if(pdfO.equals("1")) {
                                PDFSigner.hasO = true;
                            }
                        }

                        // Place and scope are copied into PDFSigner's static fields just before
                        // signing, because the signing call takes only the path and a boolean.
                        PDFSigner.place = parentUI.placeTextField.getText();
                        PDFSigner.scope = parentUI.scopeTextField.getText();
                        // Runs synchronously on the worker thread, so the wait indicator stays
                        // visible until signing returns or throws.
                        PDFSigner.signWithTSA(parentUI.pdfPathTextField.getText(), false);

                        MyLog.logger.fine("SEMNARE PDF END");
                    }
                }

                if (command.equals("sign_menu")) {

                    // Shows the sign panel first. The signature file is rebuilt only when the
                    // current path exists, and the constructor is called with true.
                    parentUI.changeMainPanel(parentUI.getSignPanel());
                    
                    if ((new File(parentUI.file)).exists()) {
                        parentUI.sf = new SignatureFile(parentUI.file, true);
                        // For an existing signature, the save-format combo is set to match it:
                        // index 0 for P7S, index 1 for any other type. For unsigned content, the
                        // combo's current choice sets the save type instead, so the combo and the
                        // save type agree either way.
                        if (parentUI.sf.isSignature) {

                            if (parentUI.sf.getSaveFileType() == SignatureFile.FileType.P7S) {
                                parentUI.saveFormats.setSelectedIndex(0);
                            }
                            else {
                                parentUI.saveFormats.setSelectedIndex(1);
                            }

                        }
                        else {
                            if (parentUI.saveFormats.getSelectedIndex() == 0)
                                parentUI.sf.setSaveFileType(SignatureFile.FileType.P7S);
                            else
                                parentUI.sf.setSaveFileType(SignatureFile.FileType.P7M);
                        }
                    
                        // Rebuilds the sign panel from the new signature file before the layout is
                        // revalidated.
                        parentUI.modifySignGUI();
                        parentUI.validate();
                        parentUI.repaint();
                    }
                    else {
                        // When the path does not exist, only the panel switch is laid out again
                        // and the previous signature file is kept.
                        parentUI.validate();
                        parentUI.repaint();
                    }
                }

                if (command.equals("sign_pdf_menu")) {
                    parentUI.changeMainPanel(parentUI.getSignPdfPanel());

                    parentUI.validate();
                    parentUI.repaint();
                }

                if (command.equals("verify_menu")) {
                    parentUI.changeMainPanel(parentUI.getVerifyPanel());
                    
                    // Loads the current file for verification with a second constructor argument
                    // of false, fills the panel, and then reports through dialogs.
                    if ((new File(parentUI.file)).exists()) {
                        parentUI.verifyPathTextField.setText(parentUI.file);
                        parentUI.sf = new SignatureFile(parentUI.file, false);
                        parentUI.modifyVerifyGUI();
                        parentUI.enableVerifyPanelButtons();
                        parentUI.validate();
                        parentUI.repaint();
                        
                        // Tells the user whether the loaded file is a signature at all.
                        if (parentUI.sf.isSignature) {
                            JOptionPane.showMessageDialog(null, "Fisierul este de tip semnatura.");
                        }
                        else {
                            JOptionPane.showMessageDialog(null, "Fisierul nu este de tip semnatura.");
                        }
                        
                        // Only the first top-level node is checked. The cast assumes that node's
                        // user object is a SignerInfoHolder, whose isValidSignature decides the
                        // modified-content warning.
                        if (parentUI.root.getChildCount() > 0) {
                            SignerInfoHolder holder = (SignerInfoHolder)((DefaultMutableTreeNode)parentUI.root.getChildAt(0)).getUserObject();
                            if (!holder.isValidSignature()) {
                                JOptionPane.showMessageDialog(null, "Fisierul pentru care s-a facut aceasta semnatura a fost modificat");
                            }
                        }
                    }
                    else {
                        parentUI.validate();
                        parentUI.repaint();
                    }
                }

                if (command.equals("encrypt_menu")) {
                    parentUI.changeMainPanel(parentUI.getEncryptPanel());
                    
                    // The add and remove recipient buttons are enabled only when the current file
                    // exists. The validate and repaint below run in both cases.
                    if ((new File(parentUI.file)).exists()) {
                        parentUI.addRecButton.setEnabled(true);
                        parentUI.delRecButton.setEnabled(true);
                        parentUI.modifyEncryptGUI();            
                        parentUI.validate();
                        parentUI.repaint();
                    }

                    parentUI.validate();
                    parentUI.repaint();
                }

                if (command.equals("decrypt_menu")) {
                    parentUI.changeMainPanel(parentUI.getDecryptPanel());

                    parentUI.validate();
                    parentUI.repaint();
                }

                // The decryption flow is: check the source file, check the certificate, decrypt
                // with the token's private key, pick an output path, confirm any overwrite, then
                // write.
                if (command.equals("decrypt")) {
                    try {
                        // check file
                        if (!new File(parentUI.decryptPathTextField.getText()).exists()) {
                            JOptionPane.showConfirmDialog(null, "Nu este selectat nici un fisier. Va rugam selectati un fisier pentru decriptare.", "File error", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
                            return null;
                        }
                        // check certificate
                        if (parentUI.getDecryptCertificate() == null) {
                            JOptionPane.showConfirmDialog(null, "Nu este nici un certificat selectat. Va rugam selectati un certificat pentru decriptare.", "Certificate error", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
                            return null;
                        }
                        ////
                        // Log action for error handling
                        ////
                        ErrorLoggingUtility.addAction(ErrorLoggingUtility.DECRYPT);


                        String sourceFileName = parentUI.decryptPathTextField.getText();
                        File sourceFile = new File(sourceFileName);

                        // The path is read again from the text field and checked again, using the
                        // same wording as the ERROR dialog rather than the earlier confirm dialog.
                        if (!sourceFile.exists()) {
                            JOptionPane.showMessageDialog(null, "Selectati un fişier !", "Fişierul nu a fost găsit", JOptionPane.ERROR_MESSAGE);
                            return null;
                        }

                        // Uses the private key of the token's key pair. A null or zero-length
                        // result is treated as a failure and nothing is written.
                        byte[] data = Encryptor.decrypt(sourceFileName, Token.getInstance().getKeyPair().getPrivate());
                        if (null == data || 0 == data.length) {
                            ErrorLoggingUtility.addAction("Decrypt response = null, or length = 0");
                            CustomDialog.showMessageDialog(null, "Error", "Eroare decriptare fişier!", ErrorLoggingUtility.getActionDetails());
                            return null;
                        }

                        ErrorLoggingUtility.addAction("Am decriptat " + data.length + " bytes");

                        ErrorLoggingUtility.addAction("Fisier decriptat: " + sourceFileName);

                        // The default output name drops the last extension, so
                        // "C:\docs\report.pdf.p7m" becomes "C:\docs\report.pdf". With no dot, it
                        // is the source path itself, which the overwrite loop below will then ask
                        // about.
                        String outFileName = "";
                        if (sourceFileName.lastIndexOf('.') != -1) {
                            outFileName = sourceFileName.substring(0, sourceFileName.lastIndexOf('.'));
                        }
                        else {
                            outFileName = sourceFileName;
                        }
                        File outFile = new File(outFileName);

                        final JFileChooser fc = new JFileChooser();
                        // Given a file rather than a directory, JFileChooser opens in that file's
                        // parent directory.
                        fc.setCurrentDirectory(outFile);
                        fc.setSelectedFile(outFile);

                        int ret = fc.showSaveDialog(null);
                        if (ret != JFileChooser.APPROVE_OPTION) {
                            return null;
                        }

                        outFile = fc.getSelectedFile();
                        // From here outFileName holds only the file's name, without its directory,
                        // and is used in the success message.
                        outFileName = outFile.getName();

                        // Repeats until the target is new and writable, or the user confirms
                        // overwriting a writable file. Answering no reopens the chooser, and
                        // cancelling it ends the command. Answering yes on an unwritable file
                        // shows the write failure and asks again.
                        while (outFile.exists() || !UACServices.hasWritePermission(outFile)) {
                            ret = JOptionPane.showConfirmDialog(null, "Fişierul " + outFile.getAbsolutePath() + " există deja. "
                                    + "Doriţi să-l suprascrieţi?", "Atenţie!", JOptionPane.YES_NO_OPTION);
                            if (ret != JOptionPane.YES_OPTION) {
                                ret = fc.showSaveDialog(null);
                                if (ret != JFileChooser.APPROVE_OPTION) {
                                    return null;
                                }
                                outFile = fc.getSelectedFile();
                                outFileName = outFile.getName();

                                if (!UACServices.hasWritePermission(outFile)) {
                                        UACServices.showWriteFailDialog();
                                }
                            } else {
                                if (!UACServices.hasWritePermission(outFile)) {
                                        UACServices.showWriteFailDialog();
                                } else {
                                    break;
                                }
                            }
                        }

                        // try-with-resources closes the stream even when write fails. The
                        // IOException then reaches the catch below.
                        try (FileOutputStream fileOut = new FileOutputStream(outFile)) {
                            fileOut.write(data);
                        }

                        JOptionPane.showMessageDialog(null, "Fişierul a fost decriptat cu success ca " + outFileName);

                    } catch (FileNotFoundException exc) {
                        MyLog.exception(exc);
                        CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotOpenFile.toString(), ErrorLoggingUtility.getActionDetails());
                    } catch (IOException exc) {
                        MyLog.exception(exc);
                        CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotOpenFile.toString(), ErrorLoggingUtility.getActionDetails());
                    }
                }

                // Needs the signature file built by sign_menu and a selected token certificate.
                // The tree selection then decides between a new signer and a counter-signature.
                if (command.equals("sign")) {
                    // check if there is any file selected
                    if (parentUI.sf == null) {
                        JOptionPane.showConfirmDialog(null, "Nu este selectat nici un fisier. Va rugam selectati un fisier pentru semnare.",
                                "File error", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
                        return null;
                    }
                    // check if there is any signer certificate selected
                    if (parentUI.getTokenCertificate() == null) {
                        JOptionPane.showConfirmDialog(null, "Nu este nici un certificat selectat. Va rugam selectati un certificat semnatar.",
                                "Certificate error", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
                        return null;
                    }

                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentUI.tree.getLastSelectedPathComponent();

                    ////
                    // Log action for error handling
                    ////
                    ErrorLoggingUtility.addAction(ErrorLoggingUtility.SIGN);

                    // With no selection, or with the root selected, a top-level signature is
                    // added. The new node wraps the returned SignerInformation together with the
                    // token's certificate. A null result adds no node.
                    if (node == null || node.getRoot() == node) {
                        // sign as first signer
                        SignerInformation newSigner = parentUI.sf.addSignature(parentUI.addTSCheckbox.isSelected());
                        if (newSigner != null) {
                                parentUI.root.add(new DefaultMutableTreeNode(new SignerInfoHolder(newSigner, Token.getInstance().getCertificate())));

                        }
                    } else {
                        // co-sign from the selected node
                        parentUI.sf.addCounterSignature(node, parentUI.addTSCheckbox.isSelected());
                        // After counter-signing the selected node, every node under the root is
                        // expanded so the new child is visible.
                        parentUI.expandAllNodes(parentUI.tree, new TreePath(node.getRoot()));

                    }

                    // Runnable to update UI
                    SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                    // Posted to the event thread so the tree picks up the nodes
                                    // this worker just added to the model.
                                    parentUI.tree.updateUI();
                            }
                    });

                }

                // Saving also requires the signature file to exist; the file choice and writing
                // are left to saveSignatureFile.
                if (command.equals("save")) {
                    // check if there is any file selected
                    if (parentUI.sf == null) {
                        JOptionPane.showConfirmDialog(null, "Nu este selectat nici un fisier. Va rugam selectati un fisier pentru semnare.",
                                "File error", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
                        return null;
                    }
                    ////
                    // Log action for error handling
                    ////
                    ErrorLoggingUtility.addAction(ErrorLoggingUtility.SIGN_SAVE);

                    parentUI.saveSignatureFile();
                }

                if (command.equals("cert-verify")) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentUI.tree.getLastSelectedPathComponent();

                    ////
                    // Log action for error handling
                    ////
                    ErrorLoggingUtility.addAction(ErrorLoggingUtility.CERT_VERIFY);

                    // Certificate actions need a non-root signer node. Without one, the case is
                    // recorded in the action log, on the console and in MyLog, and nothing else
                    // happens.
                    if (node == null || node.getRoot() == node) {
                        ErrorLoggingUtility.addAction("Nu e selectat nici un nod");
                        System.out.println("Nu e selectat nici un nod");
                        MyLog.get().info("Nu e selectat nici un nod");
                        return null;
                    }

                    // The cast assumes every non-root node in this tree carries a
                    // SignerInfoHolder.
                    SignerInfoHolder holder = (SignerInfoHolder) node.getUserObject();
                    parentUI.verifyCertificate(holder.getCertificate());
                }

                if (command.equals("cert-save")) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentUI.tree.getLastSelectedPathComponent();

                    ////
                    // Log action for error handling
                    ////
                    ErrorLoggingUtility.addAction(ErrorLoggingUtility.CERT_SAVE);

                    // Uses the same non-root selection rule as cert-verify.
                    if (node == null || node.getRoot() == node) {
                        ErrorLoggingUtility.addAction("Nu e selectat nici un nod");
                        System.out.println("Nu e selectat nici un nod");
                        MyLog.get().info("Nu e selectat nici un nod");
                        return null;
                    }

                    SignerInfoHolder holder = (SignerInfoHolder) node.getUserObject();
                    parentUI.saveCertificate(holder.getCertificate());
                }

                if(command.equals("addRecipient")) {
                    ////
                    // Log action for error handling
                    ////
                    ErrorLoggingUtility.addAction(ErrorLoggingUtility.ADD_RECIPIENT);

                    X509Certificate cert = parentUI.showCertificateLocationSelection();
                    // A null certificate from the selection adds no recipient and is recorded in
                    // the action log.
                    if(cert == null) {
                        ErrorLoggingUtility.addAction("NULL certificate -> no recipient added");
                        return null;
                    }
                    parentUI.certificatesPanel.addCertificate(new BasicInfoHolder(cert));
                }

                if (command.equals("rmRecipient")) {
                    // The removal window is shown before the action is recorded, so the log entry
                    // follows whatever that window did.
                    parentUI.showRecipientRemoveWindow();
                    ////
                    // Log action for error handling
                    ////
                    ErrorLoggingUtility.addAction(ErrorLoggingUtility.RM_RECIPIENT);
                }

                if (command.equals("encrypt")) {

                    // Encryption needs a non-empty path and at least one recipient certificate.
                    // Both error dialogs are shown without action details.
                    if (parentUI.encryptBrowsePath.getText().equals("")) {
                        CustomDialog.showMessageDialog(
                                null,
                                "Error",
                                "Selectati un fisier pentru criptare.",
                                null
                            );
                        return null;
                    }

                    if(parentUI.certificatesPanel.getCertificatesCount() > 0) {
                        ////
                        // Log action for error handling
                        ////
                        ErrorLoggingUtility.addAction(ErrorLoggingUtility.ENCRYPT);
                        parentUI.encryptFile();
                    }
                    else {
                        CustomDialog.showMessageDialog(
                                null,
                                "Error",
                                "Lista de certificare destinatari este goala. Adaugati certificate! ",
                                null
                            );
                    }
                }

                // Every command that completes returns here; the result is unused, and done()
                // calls get() only to surface exceptions.
                return null;
            }
            @Override
            public void done() {
                // The indicator is disposed before any error dialog, so the dialog is not covered
                // by the spinner.
                waiter.dispose();
                try {
                    get();
                } catch (Exception ex) { // what doInBackground threw is shown, not lost
                    MyLog.exception(ex);
                    // get() wraps the background failure in an ExecutionException, which is why
                    // the message uses getCause() rather than the wrapper.
                    CustomDialog.showMessageDialog(null, "Error", "Eroare: " + ex.getCause(), ErrorLoggingUtility.getActionDetails());
                }
            }

        }.execute();


    }


    /**
     * Fills the detailed and simple HTML panes from the newly selected node.
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentUI.tree.getLastSelectedPathComponent();
        // Deselection produces a null node and leaves both panes as they are.
        if (node == null) return;
        
        // Selecting the root clears both panes, because the root carries no signer or certificate
        // details.
        if (node.getRoot() == node) {
            parentUI.htmlPane.setText("");
            parentUI.htmlSimplePane.setText("");
            return;
        }

        String paneText = "";

        // Signer nodes build their detailed text with the current signature file; any other node
        // is cast to BasicInfoHolder.
        if(node.getUserObject() instanceof SignerInfoHolder) {
            SignerInfoHolder userObject = (SignerInfoHolder) node.getUserObject();
            paneText = userObject.getInfo(parentUI.sf);
        }
        else {
            paneText = ((BasicInfoHolder)node.getUserObject()).getInfo();
        }

        parentUI.htmlPane.setText(paneText);
        // The simple pane always uses the no-argument getInfo through a BasicInfoHolder cast,
        // whichever kind of node is selected.
        parentUI.htmlSimplePane.setText(((BasicInfoHolder) node.getUserObject()).getInfo());
    }

}
