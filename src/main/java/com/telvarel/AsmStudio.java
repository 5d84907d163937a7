/*
 * Implements a Swing editor for assembly source. A text area sits in a frame, and menu items load
 * and write .asm/.z80 files, then pass the saved file to batch scripts that assemble and emulate
 * it. All nine menu items share one inner listener, which routes each event to a method by
 * comparing its source with each item. Open and Save As set filepath, filename and beenSaved; Save
 * reads them; compile saves first so the scripts see the current text. vtidir and vtiname come
 * from the emulator chooser and gate the emulator launch.
 */
package com.telvarel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

public class AsmStudio extends JFrame
{
	JMenuBar menu = new JMenuBar();
	JMenu file = new JMenu("File");
	JMenu compile = new JMenu("Compile");
	JMenu about = new JMenu("About");
	JMenuItem newItem = new JMenuItem("New", KeyEvent.VK_N);
	JMenuItem open = new JMenuItem("Open", KeyEvent.VK_O);
	JMenuItem save = new JMenuItem("Save", KeyEvent.VK_S);
	JMenuItem saveAs = new JMenuItem("Save As...", KeyEvent.VK_A);
	JMenuItem aboutItem = new JMenuItem("About...", KeyEvent.VK_A);
	JMenuItem compileOnly = new JMenuItem("Compile Only", KeyEvent.VK_C);
	JMenuItem compileVTI = new JMenuItem("Compile and Run Emulator", KeyEvent.VK_E);
	JMenuItem compileExplore = new JMenuItem("Compile, Run Emulator and Explorer", 'x');
	JMenuItem chooseEmu = new JMenuItem("Choose Emulator...", 'u');
  /**
   * 25 rows by 60 columns sets the preferred size that pack() later uses for the frame.
   */
  JTextArea text = new JTextArea(25, 60);
  JScrollPane scroll = new JScrollPane(text,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
  /**
   * Decides whether Save writes straight to filepath/filename or opens the Save As dialog; a
   * successful open or save sets it, and New clears it.
   */
  boolean beenSaved = false;
  
  /**
   * Folder and name of the current document; both stay empty until Open or Save As is approved.
   */
  String filepath = "";
  String filename = "";
  /**
   * Folder and executable name of the chosen emulator, handed to emu.bat; both stay empty until
   * chooseEmulator is approved.
   */
  String vtidir = "";
  String vtiname = "";
  
  public AsmStudio()
  {
  	MenuListener ml = new MenuListener();
  	
  	newItem.addActionListener(ml);
  	open.addActionListener(ml);
  	save.addActionListener(ml);
  	saveAs.addActionListener(ml);
  	compileOnly.addActionListener(ml);
  	compileVTI.addActionListener(ml);
  	compileExplore.addActionListener(ml);
  	chooseEmu.addActionListener(ml);
  	aboutItem.addActionListener(ml);
  	
  	// Save As and About both use VK_A, so index 5 underlines the 'A' of "As" rather than the first
  	// letter.
  	saveAs.setDisplayedMnemonicIndex(5);
  	
  	file.add(newItem);
  	file.add(open);
  	file.addSeparator();
  	file.add(save);
  	file.add(saveAs);
  	
  	compile.add(compileOnly);
  	compile.add(compileVTI);
  	compile.add(compileExplore);
  	compile.addSeparator();
  	compile.add(chooseEmu);
  	
  	about.add(aboutItem);
  	
  	menu.add(file);
  	menu.add(compile);
  	menu.add(about);
  	setJMenuBar(menu);
  	
    text.setFont(new Font("Courier New",Font.PLAIN, 16));
  	add(scroll);
    // pack sizes the frame from the scroll pane's preferred size, so it must come after add.
    pack();
    setTitle("Asm Studio");
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setVisible(true);
  }
  
  /**
   * Cancelling the dialog changes nothing; otherwise the chosen file replaces the editor text.
   */
  public void openm()
  {
  		String openTxt = "";
  		JFileChooser fc = new JFileChooser();
  		fc.setFileFilter(new AsmFilter());
  		int result = fc.showOpenDialog(null);
  		if (result == JFileChooser.APPROVE_OPTION)
  		{
  			openTxt = fc.getSelectedFile().getPath();
  			filename = fc.getSelectedFile().getName();
        filepath = fc.getSelectedFile().getParent();
        beenSaved = true;
        
        String fileTextString = "";
  			BufferedReader in = null;
  			boolean stop = false;
  			String line = "";
  			try
  			{
  				final File file = new File(openTxt);
  				in = new BufferedReader( new FileReader(file));
  			}
  			catch(FileNotFoundException e)
  			{
  				error("File not found.");
  				return;
  			}
  			catch(IOException e)
  			{
  				error("IO Error.");
  				return;
  			}
  			
  			// readLine returns null at end of file, which ends the loop; lines "ld a,1" and "ret"
  			// build "ld a,1\nret\n", and an empty file gives "".
  			while(true)
        {
          	try
          	{
          		line = in.readLine();
          	}
          	catch(IOException e)
          	{
          		error("IO Error.");
          		return;
          	}
          	if(line != null)
          	{
          		fileTextString += line+"\n";
          	}
          	else
          	{
          		stop = true;
          	}
          	
          	if(stop)
          	{
          		break;
          	}
        }
      	
      	try
      	{
      		in.close();
      	}
      	catch(IOException e)
      	{
      		error("IO Error.");
      		return;
      	}
      	text.setText(fileTextString);
      	return;
  		}
  }
  
  /**
   * Returns false only when the file cannot be opened for writing, and compilem stops on that
   * result.
   */
  public boolean savem()
  {
  	PrintWriter out;
  	try
  	{
  		// Joins folder and name with the platform's separator. After New both are empty, so Save goes
  		// through saveAsm first.
  		final File file = new File(filepath + File.separator + filename);
  		// FileWriter replaces any existing content; the true flag turns on autoflush for println.
  		out = new PrintWriter(new BufferedWriter(new FileWriter(file)), true);
  	}
  	catch(IOException e)
  	{
  		error("IO Error.");
  		return false;
  	}
  	
  	// Each piece is written with println, so lines end in the platform separator; split drops
  	// trailing empty strings, so "a\n\n" is written as just "a".
  	String[] writeText = text.getText().split("\\n");
  	for(int j = 0; j < writeText.length; j++)
  	{
  		out.println(writeText[j]);
  	}
  	
  	out.flush();
  	out.close();
  	beenSaved = true;
  	return true;
  }
  
  /**
   * On approval the chosen location becomes the current document before it is written; cancelling
   * leaves the path fields and disk untouched.
   */
  public void saveAsm()
  {
  	JFileChooser fc = new JFileChooser();
  	fc.setFileFilter(new AsmFilter());
  	
  	int result = fc.showSaveDialog(null);
  	if (result == JFileChooser.APPROVE_OPTION)
  	{
  		filepath = fc.getSelectedFile().getParent();
  		filename = fc.getSelectedFile().getName();
  		savem();
  		return;
      }
  }
  
  /**
   * Saves, runs compile.bat with the base name, folder and extension, and shows its standard
   * output in a CompileWindow; param then picks whether the emulator and Explorer follow.
   */
  public void compilem(int param)
  {
  	if(!savem())
  	{
  		return;
  	}
  	String compileMessage = "";
  	Runtime rt = Runtime.getRuntime();
  	// The pattern is a regex with its dots escaped. thefile[0] is the text before the first match, e.g. "prog.asm" gives
  	// "prog".
  	String[] thefile = filename.split("\\.asm|\\.z80");
  	// The last four characters, e.g. ".asm" for "prog.asm".
  	String extension = filename.substring(filename.length()-4,filename.length());
  	// The JVM's working directory, where compile.bat and emu.bat are looked for.
  	String javapath = System.getProperty("user.dir");
  	// drop the drive prefix; the batch files are addressed under C:\ below
  	javapath = javapath.substring(3, javapath.length());
  	try
  	{
  		// With user.dir C:\tools\asm and D:\src\prog.asm this runs: cmd /c
  		// C:\"tools\asm"\compile.bat prog "D:\src" .asm
  		Process pr = rt.exec("cmd /c C:\\\"" + javapath + "\"\\compile.bat " + cmdArg(thefile[0]) + " \"" + filepath + "\" " + cmdArg(extension));
  		BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
  		String line = null;
 		// Only standard output is collected, and readLine blocks until the script closes it.
 		while((line = input.readLine()) != null)
  		{
  			line = line + "\n";
  			compileMessage += line;
  		}
  		input.close();
  		new CompileWindow(compileMessage);
  	}
  	catch(Exception e)
  	{
  		error("Error compiling program.");
  		return;
  	}
  	
  	// Values 1 and 2 both start the emulator; only 2 also opens the source folder in Explorer.
  	// Nothing runs until chooseEmulator has set vtidir and vtiname.
  	if(param > 0 && vtidir != "" && vtiname != "")
  	{
  		try
  		{
  			// exec returns without waiting, and the emulator's output is never read.
  			rt.exec("cmd /c C:\\\"" + javapath + "\"\\emu.bat \"" + vtidir + "\" " + cmdArg(vtiname));
  			if(param == 2)
  			{
  				// Opens the folder that holds the source file.
  				rt.exec("explorer " + filepath);
  			}
  		}
  		catch(Exception e)
  		{
  			error("Error running emulator/explorer.");
  			return;
  		}
    }
  }
  
  /**
   * Returns names made only of letters, digits, underscore, dot and hyphen unchanged; any other
   * name has its double quotes removed and is wrapped in quotes, e.g. my prog becomes "my prog";
   * an empty string matches and comes back empty.
   */
  private static String cmdArg(String s)
  {
  	if(s.matches("[A-Za-z0-9_.\\-]*"))
  	{
  		return s;
  	}
  	return "\"" + s.replace("\"", "") + "\"";
  }
  
  public void aboutm()
  {
  	JOptionPane.showMessageDialog(null, "Asm Studio by Alex Morgan\n\nTASM assembler by Chris Doe\n\n Devpac8X/83 by Sam Lee and Pat Kim", "About...", JOptionPane.INFORMATION_MESSAGE);
  }
  
  /**
   * Shows a modal error dialog with no parent frame.
   */
  public void error(String error)
  {
  	JOptionPane.showMessageDialog(null, error, "Asm Studio", JOptionPane.ERROR_MESSAGE);
  }
 
  private class MenuListener implements ActionListener
  {
  	public void actionPerformed(ActionEvent e)
  	{
  		// Clearing the path fields and beenSaved makes the next Save open the Save As dialog.
  		if (e.getSource() == newItem)
  		{
  			beenSaved = false;
  			filepath = "";
  			text.setText("");
  			filename = "";
        }
  		else if (e.getSource() == open)
  		{
  			openm();
  		}
  		else if(e.getSource() == save)
  		{
  			if(beenSaved)
  			{
  				savem();
  			}
  			else
  			{
  				saveAsm();
  			}
  		}
  		else if(e.getSource() == saveAs)
  		{
  			saveAsm();
  		}
  		else if(e.getSource() == compileOnly)
  		{
  			compilem(0);
  		}
  		else if(e.getSource() == compileVTI)
  		{
  			compilem(1);
  		}
  		else if(e.getSource() == compileExplore)
  		{
  			compilem(2);
  		}
  		else if(e.getSource() == chooseEmu)
  		{
  			chooseEmulator();
  		}
  		else if(e.getSource() == aboutItem)
  		{
  			aboutm();
  		}
  	}
  }
  
  /**
   * Shows directories so the chooser can browse; a file passes when its name ends in any one
   * character followed by z80 or asm, so prog.asm passes and a bare asm does not.
   */
  private class AsmFilter extends FileFilter
  {
  	public boolean accept(File f)
  	{
  		if(f.isDirectory())
  		{
   		return true;	
  		}
  		String name = f.getName();
  		if(name.matches(".*((.z80)|(.asm))"))
  		{
  			return true;
  		}
  		else
  		{
  			return false;
  		}
  	}
  	
  	public String getDescription()
  	{
  		return "Assembly Files (*.z80, *.asm)";
  	}
  }
  
  /**
   * Same pattern as AsmFilter: a name must end in any one character followed by exe.
   */
  private class ExeFilter extends FileFilter
  {
  	public boolean accept(File f)
  	{
  		if(f.isDirectory())
  		{
   			return true;	
  		}
  		String name = f.getName();
  		if(name.matches(".*(.exe)"))
  		{
  			return true;
  		}
  		else
  		{
  			return false;
  		}
  	}
  	
  	public String getDescription()
  	{
  		return "Excecutable Files (*.exe)";
  	}
  }
  
  /**
   * Records the chosen executable's name and folder for compilem; cancelling keeps the previous
   * choice.
   */
  public void chooseEmulator()
  {
  	JFileChooser fc = new JFileChooser();
  	fc.setFileFilter(new ExeFilter());
  	int result = fc.showOpenDialog(null);
  	if(result == JFileChooser.APPROVE_OPTION)
  	{
  		vtiname = fc.getSelectedFile().getName();
      vtidir = fc.getSelectedFile().getParent();
    }
  }
  
  /**
   * The constructor builds and shows the frame, so creating it is all main does.
   */
  public static void main(String[] args)
  {
    new AsmStudio();
  }
}
