/*
 * Downloads the newest SmartEditor build and launches it, while a small window shows progress. The
 * first line of a per-user path.txt names the file that receives the download. On Mac OS X the
 * download is a zip, which is saved to that path, unpacked beside it into SmartEditor.app and
 * opened. On other systems it is a jar that is saved to that path. Both branches then run that
 * path with java -jar and exit.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class update {
	public static String path = System.getProperty("user.home") + File.separator + "SmartEditor" + File.separator + "path.txt";
	/**
	 * Can be replaced with the update.url system property; the file name and "?raw=true" are
	 * appended to it.
	 */
	public static String url = System.getProperty("update.url", "https://downloads.example/SmartEditor.java/blob/master/");
	public static void main(String[] args) throws FileNotFoundException {
		JFrame frame = new JFrame("SmartEditor Launcher");
		JProgressBar pg = new JProgressBar(0,100);
		JLabel lab = new JLabel("Progress");
		JPanel pane = new JPanel();
		pane.add(lab);
		pane.add(pg);
		frame.add(pane);
		frame.setSize(220, 50);
		frame.setVisible(true);
		// If path.txt is missing, FileNotFoundException leaves main before any download starts.
		Scanner appPath = new Scanner( new File(path) );
		String pathToApp = appPath.nextLine();
		InputStream inputStream = null;
		try {
			pg.setValue(20);
			if (System.getProperty("os.name").equals("Mac OS X")) {
				inputStream = (new URL(url + "SmartEditor.zip?raw=true"))
				.openStream();
				pg.setValue(50);
				// REPLACE_EXISTING lets the copy overwrite the file from an earlier run; without
				// it Files.copy would throw FileAlreadyExistsException.
				Files.copy(inputStream, Paths.get(pathToApp), StandardCopyOption.REPLACE_EXISTING);
		    	byte[] buffer = new byte[4096];
		        File destDir = new File(Paths.get(pathToApp).getParent().toString() + File.separator + "SmartEditor.app");
		        ZipInputStream zis = new ZipInputStream(new FileInputStream(pathToApp));
		        ZipEntry zipEntry = zis.getNextEntry();
		        while (zipEntry != null) {
		            // An entry that resolves outside destDir makes newFile throw, which stops the
		            // extraction and is handled by the outer catch.
		            File newFile = newFile(destDir, zipEntry);
		            if (zipEntry.isDirectory()) {
		            	newFile.mkdirs();
		            	zipEntry = zis.getNextEntry();
		            	continue;
		            }
		            // A zip can list a file without a separate entry for its directory, so the
		            // parents are created here.
		            newFile.getParentFile().mkdirs();
		            FileOutputStream fos = new FileOutputStream(newFile);
		            int len;
		            // read returns -1 at the end of the current entry, so the buffer is reused for
		            // each entry.
		            while ((len = zis.read(buffer)) > 0) {
		            	fos.write(buffer, 0, len);
		            }
		            fos.close();
		            zipEntry = zis.getNextEntry();
		        }
		        zis.closeEntry();
		        zis.close();
		        try {
					Runtime.getRuntime().exec(new String[] { "open", Paths.get(pathToApp).getParent().toString() + File.separator + "SmartEditor.app" });
					pg.setValue(100);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		    } else {
				inputStream = (new URL(url + "SmartEditor.jar?raw=true"))
				.openStream();
				pg.setValue(50);
				Files.copy(inputStream, Paths.get(pathToApp), StandardCopyOption.REPLACE_EXISTING);
		    }
			pg.setValue(80);
			try {
				Runtime.getRuntime().exec(new String[] { "java", "-jar", pathToApp });
				pg.setValue(100);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs after the try block, including after a caught IOException, so the launcher exits
		// with status 1 either way.
		System.exit(1);
	}
	// Resolves a zip entry inside destinationDir, rejecting entries that would escape it.
	public static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
	    File destFile = new File(destinationDir, zipEntry.getName());
	    String destDirPath = destinationDir.getCanonicalPath();
	    String destFilePath = destFile.getCanonicalPath();
	    // The trailing separator stops a sibling such as "SmartEditor.app2" from passing as a
	    // prefix match. An entry named "." resolves to destDir itself and is rejected too.
	    if (!destFilePath.startsWith(destDirPath + File.separator)) {
			throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
		}
	    return destFile;
	}
}
