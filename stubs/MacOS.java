// Stand-in for the macOS host: runs the launcher's macOS branch here, with os.name set to "Mac OS X".
import java.awt.GraphicsEnvironment;
import java.nio.channels.SocketChannel;

public class MacOS {
	public static void main(String[] args) throws Exception {
		// Linux's fonts and sockets are set up before os.name changes, or they fail.
		GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		SocketChannel.open().close();
		System.setProperty("os.name", "Mac OS X");
		update.main(args);
	}
}
