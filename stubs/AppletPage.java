/*
 * Stand-in for the browser page with the Java Plug-in that hosts the applets. With no argument the
 * page holds the game, a rails named "railsApplet" at 512x384; with the argument "editor" it also
 * holds the level editor, an editor named "editorApplet", in the same window and the same
 * AppletContext, so each applet finds the other with getApplet. showDocument prints the address
 * and the target where a browser would open them. Closing the window stops and destroys the
 * applets and exits.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppletPage extends Frame implements AppletStub, AppletContext {
	Map<String, Applet> applets = new LinkedHashMap<String, Applet>();

	public AppletPage(String page){
		super("editor".equals(page) ? "Level editor" : "Rails");
		setLayout(new FlowLayout());
		place("railsApplet", new rails(), 512, 384);
		if ("editor".equals(page)) place("editorApplet", new editor(), 660, 440);
		pack();
		setVisible(true);
		// The applets make their buffers with createImage, which needs a displayable window.
		for (Applet a : applets.values()){
			a.init();
			a.validate();
			a.start();
		}
	}

	void place(String name, Applet a, int w, int h){
		a.setStub(this);
		a.setPreferredSize(new Dimension(w, h));
		applets.put(name, a);
		add(a);
	}

	// Stops and destroys the applets and closes the window.
	public void close(){
		for (Applet a : applets.values()){
			a.stop();
			a.destroy();
		}
		dispose();
	}

	public static void main(String[] args){
		final AppletPage page = new AppletPage(args.length > 0 ? args[0] : "");
		page.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent we){
				page.close();
				System.exit(0);
			}
		});
	}

	// AppletStub
	public boolean isActive(){ return isDisplayable(); }
	public URL getDocumentBase(){ return getCodeBase(); }
	public URL getCodeBase(){
		try{
			return new File(".").toURI().toURL();
		}
		catch (MalformedURLException e){
			return null;
		}
	}
	public String getParameter(String name){ return null; }
	public AppletContext getAppletContext(){ return this; }
	public void appletResize(int width, int height){}

	// AppletContext
	public AudioClip getAudioClip(URL url){ return null; }
	public Image getImage(URL url){ return null; }
	public Applet getApplet(String name){ return applets.get(name); }
	public Enumeration<Applet> getApplets(){ return Collections.enumeration(applets.values()); }
	public void showDocument(URL url){ showDocument(url, "_self"); }
	public void showDocument(URL url, String target){ System.out.println("showDocument " + url + " " + target); }
	public void showStatus(String status){}
	public void setStream(String key, InputStream stream){}
	public InputStream getStream(String key){ return null; }
	public Iterator<String> getStreamKeys(){ return Collections.<String>emptyIterator(); }
}
