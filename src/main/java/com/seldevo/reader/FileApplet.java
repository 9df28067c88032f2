/*
 * An applet that reads a file path from the query string of its host page's URL and passes it to
 * the desktop's default handler, showing progress in a small panel. The constructor builds the
 * panel: a title row, a status label and a spinner. init parses the query into paramValue and,
 * when an inputfilename value is present, schedules openFile on the Swing event thread. openFile
 * turns the path into a URI through getFileURI and calls Desktop.browse inside a privileged block.
 * Failure and success messages go through setStatusText, which removes the spinner and colours the
 * message.
 */
package com.seldevo.reader;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class FileApplet extends Applet{
	private static final long serialVersionUID = 1L;
	public String filePath = null;
	public JLabel statusText;
	public JLabel spinLabel;
	public JLabel primeText;
	/**
	 * Maps query parameter names to URL-decoded values; parseParam fills it and init reads it.
	 */
	Map<String, String> paramValue = new HashMap<String, String>();
	
	
	public void init(){
		URL base = getDocumentBase();
    	if(base == null){
    		setStatusText("Invalid URL", false);
    	}else{
    	String url= base.toString();  
    		if(url.indexOf("?")>-1){
    			if(!url.contains("?")){
    				setStatusText("Input file name provided is invalid", false);
    			}else{
    				// Everything after the first question mark is parsed, so
    				// "page.html?inputfilename=a%20b.pdf" yields "inputfilename=a%20b.pdf".
    				String parameters = url.substring(url.indexOf("?") + 1);
    				parseParam(parameters);
    			}
    		}
    	    if(!paramValue.containsKey("inputfilename") || paramValue.get("inputfilename").equals("") || paramValue.get("inputfilename") == null){
    	    	setStatusText("Input file name provided is invalid", false);
    	    } else {
    	    	// openFile runs later on the event dispatch thread, after init has returned.
    	    	SwingUtilities.invokeLater(new Runnable() {

    	    		@Override
    	    		public void run() {
    	    			openFile(paramValue.get("inputfilename"));
    	    		}
    	    	});
    	    }	
    	}
	}
	
	public FileApplet() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		    JPanel titleBar = new JPanel();
		    titleBar.setOpaque(false);
		    titleBar.setBackground(Color.white);
		    
			// Children stack vertically in the order they are added below: title row, status text,
			// spinner.
			this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			titleBar.setLayout(new BoxLayout(titleBar, BoxLayout.X_AXIS));
			
			URL logoUrl = this.getClass().getResource("/resources/boeing_logo.jpg");
			ImageIcon logo = new ImageIcon( logoUrl );
		    JLabel logoLabel = new JLabel(logo);
		    logoLabel.setSize(new Dimension(100,250));
		    
			URL spinnerUrl = this.getClass().getResource("/resources/throbber.gif");
			ImageIcon spinner = new ImageIcon( spinnerUrl );
		    spinLabel = new JLabel(spinner);
		    spinLabel.setSize(new Dimension(25,25));
		    
		    statusText = new JLabel ("Opening your file...");
		    statusText.setFont(new Font("Serif",Font.ITALIC,24));
		    statusText.setForeground(Color.DARK_GRAY);
		    
		    primeText = new JLabel ("PRIME-R");
		    Color primeBlue  = Color.decode("#0038a8");
		    primeText.setFont(new Font("Serif",Font.BOLD,26));
		    primeText.setForeground(primeBlue);
		    
		    titleBar.setAlignmentX(CENTER_ALIGNMENT);
		    logoLabel.setAlignmentX(CENTER_ALIGNMENT);
		    statusText.setAlignmentX(CENTER_ALIGNMENT);
		    spinLabel.setAlignmentX(CENTER_ALIGNMENT);
		    
		    titleBar.add(logoLabel);
		    titleBar.add(primeText);
		    add(titleBar);
		    add(statusText);
		    add(spinLabel);

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Splits pairs on "&" and then on "=", using only the first two tokens of each pair, so
	 * "a=b=c" stores a as b. A repeated name overwrites the earlier value. Values are decoded as
	 * UTF-8, so "+" becomes a space.
	 */
	private void parseParam(String parameters){

		 if(parameters.indexOf("&") > -1){
			 StringTokenizer paramGroup = new StringTokenizer(parameters, "&");
			 while (paramGroup.hasMoreTokens()) {
				 StringTokenizer pair = new StringTokenizer (paramGroup.nextToken(), "=");
				 // parameters without a value are skipped
				 if (pair.countTokens() >= 2) {
					 paramValue.put(pair.nextToken(), URLDecoder.decode(pair.nextToken(), StandardCharsets.UTF_8));
				 }
			 }
	    }else{
	    	StringTokenizer pair = new StringTokenizer (parameters, "=");
	    	if (pair.countTokens() >= 2) {
	    		paramValue.put(pair.nextToken(), URLDecoder.decode(pair.nextToken(), StandardCharsets.UTF_8));
	    	}
	    }
	}
	
	public void openFile(String path) {
		if (path == null || path.trim().length() == 0) {
			setStatusText("Specified path is empty", false);
			return;
		}
		
		if (!Desktop.isDesktopSupported()) {
			setStatusText("Your desktop does not support opening this file", false);
			return;
		}
		
		final Desktop dt = Desktop.getDesktop();
		try {
			final URI finalPath = getFileURI(path);
			if (finalPath == null) {
				return;
			}
			// browse runs with the applet's own permissions rather than those of the code that
			// called it.
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					try {
						dt.browse(finalPath);
						setStatusText("File Opened", true);

					} catch (Exception ex) {
						setStatusText("Cannot access file specified based on user permissions.", false);
						ex.printStackTrace();
					}
					return null;
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			setStatusText("Cannot access file specified based on user permissions.", false);
		}finally{
			destroy();
		}
	}
	
	public URI getFileURI(String path) {
		URI uri=null;
		path=path.trim();
		if (path.indexOf("http") == 0 || path.indexOf("\\") == 0 || path.indexOf("//") == 0){
			// network share paths are turned into file: URLs
			if (path.indexOf("\\") == 0 || path.indexOf("//") == 0){
				path = path.replace("\\", "/");
				path = "file:"+path;
				// Escaping "#" keeps the URL parser from reading the rest of the name as a
				// fragment; http paths keep their "#".
				path = path.replaceAll("#", "%23");
			}
			try {
				// Spaces are not legal in a URI, so toURI would throw URISyntaxException if they
				// were left in.
				path = path.replaceAll(" ", "%20");
				URL url = new URL(path);
				uri = url.toURI();
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
				setStatusText("Input file name provided is invalid", false);
			}  catch (URISyntaxException ex) {
				ex.printStackTrace();
				setStatusText("Input file name provided is invalid", false);
			}
		}else{
			File file = new File(path);
			if(!file.isFile()){
				setStatusText("File does not exist", false);
				return null;
			}
			uri = file.toURI();
		}
		
		return uri;
	}

	/**
	 * The spinner is removed on every call. The opened flag picks blue for success and red for
	 * errors.
	 */
	public void setStatusText(String status, boolean opened){
		remove(spinLabel);
		if(opened){
			statusText.setText(status);
			statusText.setForeground(Color.blue);
		}else{
			statusText.setText(status);
			statusText.setForeground(Color.red);
		}
	}
	
	/**
	 * AWT event hook from the old event model; returning true marks every action event as handled.
	 */
	public boolean action(Event evt, Object arg){
		return true;
	}
}
