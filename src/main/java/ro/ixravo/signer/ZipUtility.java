/*
 * Extracts every entry of a zip archive into a directory and can drive a Swing progress bar while
 * it does so. unzip opens the archive, resets the bar and sets its maximum to the entry count on
 * the event thread, then walks the entries in order. It queues one progress step per entry and
 * skips any entry whose path resolves outside the target directory. Directory entries become
 * folders, and file entries are streamed out through copyStreams and marked executable.
 */
package ro.ixravo.signer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

public class ZipUtility {
    /**
     * Pumps bytes through a 1024-byte buffer until read reports end of stream, then closes both
     * streams in the finally block, so the caller gives up both streams whether the copy succeeds
     * or throws.
     */
    public static final void copyStreams(InputStream in, OutputStream out) throws IOException
    {
        byte [] buffer = new byte[1024];
        int len;
        try
        {
            // read returns -1 only at end of stream; a 0-byte read writes nothing and the loop
            // continues.
            while((len = in.read(buffer)) >= 0)
                out.write(buffer, 0, len);
        }
        finally
        {
            in.close();
            out.close();
        }
    }

    /**
     * Returns true after all entries are handled and false on any IOException, from opening the
     * archive, resolving canonical paths or writing a file. Files written before a failure stay on
     * disk, and try-with-resources closes the archive in both cases.
     */
    public static boolean unzip(String zipFileName, String directoryToExtractTo, final UpdateWindow updateWindow)
    {
        MyLog.get().fine("zipFileName: " + zipFileName + " ------- " + "directoryToExtractTo: " + directoryToExtractTo);
        try (final ZipFile zipFile = new ZipFile(zipFileName))
        {
            Enumeration entriesEnum = zipFile.entries();

            if (updateWindow != null)
            {
                try
                {
                    // invokeAndWait blocks until the bar is reset and sized, so the increments
                    // queued later with invokeLater always run after this setup.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run()
                        {
                            updateWindow.progressBar.setValue(0);
                            updateWindow.progressBar.setMaximum(zipFile.size());
                        }
                    });
                }
                catch (InterruptedException e)
                {
                    // Failures while updating the GUI are only logged, and extraction goes on.
                    MyLog.get().severe("Error updating GUI");
                }
                catch (InvocationTargetException e)
                {
                    MyLog.get().severe("Error updating GUI");
                }
            }

            File directory = new File(directoryToExtractTo);
            if (! directory.exists())
                (new File(directoryToExtractTo)).mkdir();
            while (entriesEnum.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry) entriesEnum.nextElement();

                if (updateWindow != null)
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run()
                        {
                            updateWindow.incrementProgressBarValue(1);
                        }
                    });

                // skip entries that would land outside the target directory
                File target = new File(directoryToExtractTo + File.separatorChar + entry.getName());
                // With directory "out" and entry "../x", the canonical path lies beside out and is
                // skipped. The appended separator also stops a sibling such as "out2" from passing
                // the prefix test.
                if (!target.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator))
                    continue;

                if (entry.isDirectory())
                {
                    (new File(directoryToExtractTo + File.separatorChar + entry.getName())).mkdir();
                }
                else
                {
                    target.getParentFile().mkdirs(); // an entry may come without its folder's entry
                    InputStream in = zipFile.getInputStream(entry);
                    // FileOutputStream replaces any existing file of the same name, and
                    // copyStreams closes both streams.
                    copyStreams(in, new BufferedOutputStream(new FileOutputStream
                            (directoryToExtractTo + File.separatorChar + entry.getName())));
                    target.setExecutable(true); // the unzipped launchers must run on Linux too
                }
            }
        }
        catch (IOException ioe)
        {
            return false;
        }
        return true;
    }
}
