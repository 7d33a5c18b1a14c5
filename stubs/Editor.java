// Stand-in for the editor that the launcher downloads: a window whose title shows the jar or folder it was started from.
import javax.swing.JFrame;

public class Editor {
	public static void main(String[] args) {
		JFrame frame = new JFrame("Editor from " + Editor.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(500, 100);
		frame.setVisible(true);
	}
}
