/*
 * Applet hosting the level editor: init puts an EditCanvas in the center and, below it, time
 * fields, Clear, Test and Import buttons and a text area for messages and level text.
 * actionPerformed dispatches on the pressed button's label, so Clear resets the canvas, Test
 * validates and hands the level string to another applet on the page, and Import decrypts the text
 * area back into the canvas.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class editor extends Applet implements ActionListener{
	EditCanvas myCanvas;
	Panel p,bottomP;
	Button saveB,loadB,clearB,testB,importB;
	TextField levelF,timeF,bestF;
	TextArea infoArea;

	public void init(){
		setBackground(new Color(192, 192, 192));

		p=new Panel();
		p.setLayout(new FlowLayout());

		clearB= new Button("Clear");
		clearB.addActionListener(this);
		p.add(new Label("Max time:"));
		timeF=new TextField(3);
		p.add(timeF);
		p.add(new Label("Great time:"));
		bestF=new TextField(3);
		p.add(bestF);

		p.add(clearB);
		testB=new Button("Test");
		p.add(testB);
		testB.addActionListener(this);
		importB=new Button("Import");
		p.add(importB);
		importB.addActionListener(this);
		p.add(new Label("Level:"));
		levelF=new TextField(2);
		p.add(levelF);
		saveB=new Button("Spara");
		p.add(saveB);
		saveB.addActionListener(this);
		loadB=new Button("Ladda");
		p.add(loadB);
		loadB.addActionListener(this);

		setLayout(new BorderLayout());
		// The canvas keeps this editor so loadLevel can fill timeF and bestF.
		myCanvas=new EditCanvas(this);
		add("Center",myCanvas);
		bottomP = new Panel();
		bottomP.setLayout(new BorderLayout());
		bottomP.add("North",p);
		infoArea = new TextArea(2,80);
		bottomP.add("Center", infoArea);
		add("South", bottomP);
	}

	public void actionPerformed(ActionEvent ae){
		// Commands are matched against button labels, so renaming a button changes which branch
		// runs.
		if(ae.getActionCommand().equals("Clear")){
			myCanvas.clearEverything();
			myCanvas.repaint();
		}
		else if(ae.getActionCommand().equals("Test")){
			String err = myCanvas.verifyLevel(timeF.getText(), bestF.getText());
			if (err != null){
				infoArea.setText(err);
				infoArea.setForeground(Color.red);
			}
			else{
				infoArea.setText("");
				infoArea.setForeground(Color.black);
				// Looks up the applet named railsApplet in the same context and passes the level
				// as number 0; the cast requires it to be a rails instance.
				rails railsApplet = (rails) getAppletContext().getApplet("railsApplet");
				railsApplet.setLevelNumberAndString(0, myCanvas.createLevelString("0",timeF.getText(),bestF.getText()) );
			}
		}
		else if(ae.getActionCommand().equals("Import")){
			try{
				// A null from decryptString also makes loading throw, so bad text always ends in
				// the message below.
				myCanvas.loadLevelFromString(myCanvas.decryptString(infoArea.getText()));
			}
			catch(Exception e){
				infoArea.setText("Incorrect level format");
				infoArea.setForeground(Color.red);
			}
		}
		else if(ae.getActionCommand().equals("Spara")){
			myCanvas.saveLevel(levelF.getText(),timeF.getText(),bestF.getText());
		}
		else if(ae.getActionCommand().equals("Ladda")){
			try{
				myCanvas.loadLevelFromFile(levelF.getText());
			}
			catch(Exception e){}
		}
	}

	/**
	 * Puts the encrypted form of s in the text area, where Import can read it back.
	 */
	public void showEncryptedLevelData(String s){
		infoArea.setForeground(Color.black);
		infoArea.setText(myCanvas.encryptString(s));
	}

}
