/*
 * Signs freshly made two-page A4 PDFs through PDFSigner and checks the signed copies with iText.
 * The checks cover whether the signature and, when asked for, its timestamp verify, whether reason
 * and location are kept, and on which page and where the visible box lands. PDFSigner is
 * configured through static fields, so sign sets every field it depends on before each call. The
 * private getCoordinates is reached by reflection to check the box rectangles for a 595 by 842
 * page.
 */
package ro.ixravo.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import ro.ixravo.signer.DialogAnswerer;
import ro.ixravo.signer.RegistryUtility;

public class PDFSignerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		// as the program's start does: BC, and the HKCU defaults (proxy) the time server connection reads
		Security.addProvider(new BouncyCastleProvider());
		RegistryUtility.initializeUserSpecificValues();
		// Answers the program's dialogs, such as the PIN prompt and the closing message that the
		// first test looks for.
		DialogAnswerer.start();
	}

	/** Makes a two-page A4 PDF, signs it as the sign-PDF panel does, and returns the signed copy's fields. */
	AcroFields sign(String name, boolean timestamp, int position, int page) throws Exception {
		File f = new File(tmp.getRoot(), name + ".pdf");
		Document d = new Document(PageSize.A4);
		PdfWriter.getInstance(d, new FileOutputStream(f));
		d.open();
		d.add(new Paragraph("pagina 1"));
		d.newPage();
		d.add(new Paragraph("pagina 2"));
		d.close();
		// These static fields are shared by all tests, so each call sets all of them rather than
		// relying on what an earlier test left.
		PDFSigner.isTimestampEnabled = timestamp;
		PDFSigner.isVisibleSignatureEnabled = true;
		PDFSigner.visibleSignaturePosition = position;
		PDFSigner.visibleSignatureDocumentPosition = page;
		PDFSigner.scope = "Aprobare";
		PDFSigner.place = "Bucuresti";
		// The signed copy is expected next to the input as name_signed.pdf, which the next line
		// opens.
		PDFSigner.signWithTSA(f.getPath(), false);
		return new PdfReader(new File(tmp.getRoot(), name + "_signed.pdf").getPath()).getAcroFields();
	}

	@Test
	public void signsWithTimestampAndBoxOnLastPage() throws Exception {
		AcroFields af = sign("a", true, 3, 1);
		String name = af.getSignatureNames().get(0);
		PdfPKCS7 p7 = af.verifySignature(name);
		assertTrue(p7.verify());
		assertTrue(p7.verifyTimestampImprint());
		assertEquals("Aprobare", p7.getReason());
		assertEquals("Bucuresti", p7.getLocation());
		AcroFields.FieldPosition pos = af.getFieldPositions(name).get(0);
		// Document position 1 puts the box on the last page, here page 2 of two; 0 and 2 leave it
		// on page 1, as the next test shows.
		assertEquals(2, pos.page);
		Rectangle r = pos.position;
		// Position 3 is the top-right corner: a 120 by 50 box 20 points from the right and top
		// edges, so 595-20-120 = 455 and 842-20-50 = 772.
		assertArrayEquals(new float[] { 455, 772, 575, 822 }, new float[] { r.getLeft(), r.getBottom(), r.getRight(), r.getTop() }, 0.01f);
		assertTrue(DialogAnswerer.saw("Fisierul a fost semnat"));
	}

	@Test
	public void boxOnFirstPageUnlessLastIsAsked() throws Exception {
		for (int page : new int[] { 0, 2 }) {
			AcroFields af = sign("p" + page, false, 4, page);
			String name = af.getSignatureNames().get(0);
			assertTrue(af.verifySignature(name).verify());
			assertEquals(1, af.getFieldPositions(name).get(0).page);
		}
	}

	@Test
	public void boxCoordinatesForPositions1To6() throws Exception {
		Method m = PDFSigner.class.getDeclaredMethod("getCoordinates", int.class, float.class, float.class);
		m.setAccessible(true);
		// Positions 1 to 3 run along the top and 4 to 6 along the bottom, each row going left,
		// centre, right; the centre box starts at (595-120)/2 = 237.5. Values 0 and 7 lie outside
		// that range and give an all-zero box.
		float[][] want = { { 0, 0, 0, 0 }, { 20, 772, 140, 822 }, { 237.5f, 772, 357.5f, 822 }, { 455, 772, 575, 822 },
				{ 20, 20, 140, 70 }, { 237.5f, 20, 357.5f, 70 }, { 455, 20, 575, 70 }, { 0, 0, 0, 0 } };
		for (int b = 0; b < want.length; b++)
			assertArrayEquals(want[b], (float[]) m.invoke(null, b, 595f, 842f), 0.001f);
	}
}
