/*
 * Produces CMS signed-data streams with Bouncy Castle. `save` wraps an input file's bytes with a
 * given set of existing signer infos and certificates and writes the result to an output file.
 * `addSignature` builds a SHA256withRSA signer for one certificate and key, optionally adds
 * earlier signers and their certificates, and generates the signed data on a background thread
 * that writes into a pipe. The calling thread parses that pipe back with a streaming parser. Both
 * methods report failures by logging and a dialog instead of throwing.
 */
package ro.ixravo.services;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.KeyPair;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.io.Streams;

import ro.ixravo.signer.ErrorCode;
import ro.ixravo.signer.MyLog;

public class StreamSigningService {

	/**
	 * Signer infos and certificates go into the generator as given, so existing signatures are
	 * carried over unchanged; `encapsulate` decides whether the file content is embedded in the
	 * output or left detached. The output file is created before generation starts, so after a
	 * failure it can exist with incomplete content.
	 */
	public static void save(final File infile, final File outFile, final SignerInformationStore signers, final Store store, boolean encapsulate) {
		MyLog.get().finest("Saving file: " + infile + " to: " + outFile);
		try (final FileInputStream is = new FileInputStream(infile); final FileOutputStream out = new FileOutputStream(outFile)) {
			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();

			gen.addSigners(signers);
			gen.addCertificates(store);

			OutputStream sigOut = gen.open(out, encapsulate);
			Streams.pipeAll(is, sigOut);
			// Closing the signing stream is what writes the trailing signer infos; without it the
			// output stops after the content.
			sigOut.close();
		} catch (Exception exc) {
			MyLog.get().fine(ErrorCode.CannotSaveFile.getMessage());
			MyLog.exception(exc);
			JOptionPane.showMessageDialog(null, ErrorCode.CannotSaveFile.toString());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void addSignature(final File infile, final SignerInformationStore signers, final Store store, final X509Certificate signerCert, final KeyPair signerKeyPair, final Provider provider) {
		try {
			System.out.println("here");
			System.out.println(infile.getAbsolutePath());

			// The provider passed in performs the RSA signing, while both digest calculator
			// builders look up the provider by the name "BC", so Bouncy Castle must be registered
			// under that name.
			ContentSigner sha256Signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(provider).build(signerKeyPair.getPrivate());

			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();

			gen.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder( new JcaDigestCalculatorProviderBuilder().setProvider( "BC" ).build()).build(sha256Signer, signerCert));

			ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
			certList.add(signerCert);

			// Existing signers and `store` are added together, so `store` must be non-null
			// whenever `signers` is.
			if (signers != null) {
				gen.addSigners(signers);
				gen.addCertificates(store);
			}

			gen.addCertificates(new JcaCertStore(certList));

			/*
			 * Produce the signed data on a separate thread and read it back through a pipe.
			 */
			final FileInputStream is = new FileInputStream(infile);
			// A piped stream pair must be written and read on different threads; with both on one
			// thread, writing would block once the pipe's buffer fills and nothing would drain it.
			final PipedOutputStream out = new PipedOutputStream();
			final PipedInputStream in = new PipedInputStream(out);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Content is always encapsulated here so the parser reading the pipe
						// receives the data it must digest.
						OutputStream sigOut = gen.open(out, true);
						Streams.pipeAll(is, sigOut);
						sigOut.close();
						is.close();
					} catch (IOException e) {
						MyLog.exception(e);
					}
				}
			});
			t.start();

			CMSSignedDataParser sp = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), in);

			// The parser is streaming: the content must be read to the end before the certificates
			// and signer infos that follow it can be read.
			sp.getSignedContent().drain();

			Store newCertStore = sp.getCertificates();
			SignerInformationStore newSignerStore = sp.getSignerInfos();

			Collection c = newSignerStore.getSigners();
			Iterator it = c.iterator();
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				// Certificates are matched to each signer by signer ID; if none matches,
				// `certIt.next()` throws and the outer catch shows `CannotCreateSignature`.
				Collection certCollection = newCertStore.getMatches(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509CertificateHolder cert = (X509CertificateHolder) certIt.next();

				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate crt = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
			}
			sp.close();

		} catch (Exception e) {
			MyLog.exception(e);
			JOptionPane.showMessageDialog(null, ErrorCode.CannotCreateSignature.toString());
		}
	}
}
