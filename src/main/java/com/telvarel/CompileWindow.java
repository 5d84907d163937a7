/*
 * Displays compiler output in a separate 800 by 500 frame with a scrollable, read-only monospace
 * text area.
 */
package com.telvarel;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CompileWindow extends JFrame
{	
	public CompileWindow(String message)
	{
		setTitle("Compile Window");
		JTextArea text = new JTextArea(message);
    text.setFont(new Font("Courier New",Font.PLAIN, 16));
		// Disabling blocks editing; the disabled colour is set to black so the text stays
		// readable.
		text.setEnabled(false);
		text.setDisabledTextColor(Color.BLACK);
		
		setSize(800, 500);
		
		JScrollPane scroll = new JScrollPane(text,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		add(scroll);
		setVisible(true);
	}

}
