/*
 * Drives the Swing editor end to end from the test thread. A menu item is clicked on the event
 * thread without waiting. Helpers then poll the showing windows for the file chooser, message box
 * or compile window that the click opened, answer or close it, and check the files or text that
 * result. sync waits for the event queue to catch up. Each test gets a new editor and temp folder,
 * and every window is disposed afterwards so later polls see only new ones.
 */
package com.telvarel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the editor through its menus as a user would; modal choosers and boxes are answered from here.
 */
class AsmStudioTest
{
	@TempDir
	Path dir;
	AsmStudio app = new AsmStudio();

	@AfterEach
	void closeWindows() throws Exception
	{
		// Leftover modal choosers or boxes would otherwise be found by the next test's await.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	@Test
	void startShowsEditorAndMenus()
	{
		assertTrue(app.isShowing());
		assertEquals("Asm Studio", app.getTitle());
		// The editor's text field must be the first JTextArea found in the frame.
		assertEquals(app.text, find(app, JTextArea.class));
		assertEquals("File", app.getJMenuBar().getMenu(0).getText());
		assertEquals("Compile", app.getJMenuBar().getMenu(1).getText());
		assertEquals("About", app.getJMenuBar().getMenu(2).getText());
	}

	@Test
	void openShowsFileTextThroughAsmFilter() throws Exception
	{
		JFileChooser fc = choose(app.open, write("prog.asm", "\tld a,1\n\tret\n"));
		sync();
		assertEquals("\tld a,1\n\tret\n", app.text.getText());
		// The chooser keeps its filter after approval, so it can be checked once the file is
		// chosen.
		assertEquals("Assembly Files (*.z80, *.asm)", fc.getFileFilter().getDescription());
		assertTrue(fc.getFileFilter().accept(new File("a.z80")));
		assertFalse(fc.getFileFilter().accept(new File("a.txt")));
	}

	@Test
	void openMissingOrUnreadableFileShowsError() throws Exception
	{
		choose(app.open, dir.resolve("missing.asm").toFile());
		assertEquals("File not found.", answer());
		// Opens, but every read of it fails with an I/O error.
		choose(app.open, new File("/proc/self/mem"));
		assertEquals("IO Error.", answer());
	}

	@Test
	void saveWritesBackToOpenedFile() throws Exception
	{
		File f = open("prog.asm", "old\n");
		app.text.setText("new\n");
		click(app.save);
		sync();
		assertEquals("new\n", read(f));
	}

	@Test
	void saveAsWritesPickedFileWhichSaveThenKeeps() throws Exception
	{
		File f = open("prog.asm", "old\n");
		app.text.setText("first\n");
		File other = dir.resolve("other.asm").toFile();
		choose(app.saveAs, other);
		sync();
		assertEquals("first\n", read(other));
		app.text.setText("second\n");
		click(app.save);
		sync();
		assertEquals("second\n", read(other));
		// Save after Save As must go to the newly picked file and leave the first file untouched.
		assertEquals("old\n", read(f));
	}

	@Test
	void newEmptiesEditorAndNextSaveAsksWhere() throws Exception
	{
		File f = open("prog.asm", "old\n");
		click(app.newItem);
		sync();
		assertEquals("", app.text.getText());
		app.text.setText("fresh\n");
		File fresh = dir.resolve("fresh.asm").toFile();
		// Save on a buffer emptied by New must open a chooser instead of writing to the old file.
		choose(app.save, fresh);
		sync();
		assertEquals("fresh\n", read(fresh));
		assertEquals("old\n", read(f));
	}

	@Test
	void aboutShowsCredits() throws Exception
	{
		click(app.aboutItem);
		assertTrue(answer().startsWith("Asm Studio by"));
	}

	@Test
	void compileOnlyAssemblesAndMakesProgram() throws Exception
	{
		open("plasma.z80", "\t.org $9D95\n\tld a,5\n\tret\n\t.end\n");
		click(app.compileOnly);
		assertTrue(compileOutput().contains("plasma.8xp"));
		byte[] program = {0x3E, 5, (byte) 0xC9};
		// The .bin file, next to the source, holds only the assembled bytes.
		assertArrayEquals(program, Files.readAllBytes(dir.resolve("plasma.bin")));
		byte[] x = Files.readAllBytes(dir.resolve("plasma.8xp"));
		assertEquals("**TI83F*\u001a\n\0", new String(x, 0, 11, StandardCharsets.ISO_8859_1));
		// The name comes from the file stem in upper case and is padded with zero bytes to eight.
		assertEquals("PLASMA\0\0", new String(x, 60, 8, StandardCharsets.ISO_8859_1));
		assertArrayEquals(program, Arrays.copyOfRange(x, 74, x.length - 2));
		int sum = 0;
		for(int i = 55; i < x.length - 2; i++)
		{
			sum += x[i] & 0xFF;
		}
		// The last two bytes are little-endian and hold the low 16 bits of the byte sum. For
		// example, a sum of 0x10002 keeps 0x0002, stored as 0x02 then 0x00.
		assertEquals(sum & 0xFFFF, (x[x.length - 2] & 0xFF) | (x[x.length - 1] & 0xFF) << 8);
	}

	@Test
	void compileErrorShowsInCompileWindow() throws Exception
	{
		open("bad.asm", "\tld a,\n");
		click(app.compileOnly);
		assertTrue(compileOutput().contains("ERROR on line 1"));
		assertFalse(Files.exists(dir.resolve("bad.8xp")));
	}

	@Test
	void compileOfNeverSavedBufferStopsWhenSaveFails() throws Exception
	{
		app.text.setText("\tret\n");
		// doClick blocks the event thread in a modal box, so it runs as a task while this thread
		// answers the box. get then shows the action returned within ten seconds.
		FutureTask<Object> compile = new FutureTask<>(app.compileOnly::doClick, null);
		SwingUtilities.invokeLater(compile);
		assertEquals("IO Error.", answer());
		compile.get(10, TimeUnit.SECONDS);
	}

	@Test
	void compileAndRunStartsEmulatorAndOnlyTheThirdItemOpensExplorer() throws Exception
	{
		// The stub launchers log here, relative to the working directory; deleting the log first
		// makes the counts start at zero.
		Path log = Path.of("stubs", "started.log");
		Files.deleteIfExists(log);
		open("prog.asm", "\tret\n");
		JFileChooser fc = choose(app.chooseEmu, new File("stubs", "emulator.exe").getAbsoluteFile());
		assertTrue(fc.getFileFilter().getDescription().endsWith("(*.exe)"));
		sync();
		click(app.compileVTI);
		compileOutput();
		// poll stops on any non-null value, so false is turned into null to keep waiting.
		poll(() -> lines(log, "emulator").size() == 1 ? true : null);
		click(app.compileExplore);
		compileOutput();
		// Both compile-and-run items start the emulator, so a second emulator line is expected
		// here as well.
		poll(() -> lines(log, "explorer").size() > 0 && lines(log, "emulator").size() == 2 ? true : null);
		// The explorer entry must name the opened file's folder and the working directory.
		assertEquals(List.of("explorer started with: " + dir + " in " + System.getProperty("user.dir")), lines(log, "explorer"));
	}

	static List<String> lines(Path log, String start) throws Exception
	{
		// A log not yet written gives an empty list, so polling keeps waiting instead of throwing.
		return Files.exists(log) ? Files.readAllLines(log).stream().filter(l -> l.startsWith(start)).toList() : List.of();
	}

	File write(String name, String text) throws Exception
	{
		return Files.writeString(dir.resolve(name), text).toFile();
	}

	static String read(File f) throws Exception
	{
		return Files.readString(f.toPath());
	}

	File open(String name, String text) throws Exception
	{
		File f = write(name, text);
		choose(app.open, f);
		sync();
		return f;
	}

	static void click(JMenuItem item)
	{
		// invokeLater is used because the action may open a modal box; invokeAndWait would block
		// this thread until the box closed, and nothing could answer it.
		SwingUtilities.invokeLater(item::doClick);
	}

	/** Waits until the menu action and any box it opened are done with the event queue. */
	static void sync() throws Exception
	{
		// The empty task runs only after every event queued before it.
		SwingUtilities.invokeAndWait(() -> {});
	}

	static JFileChooser choose(JMenuItem item, File f) throws Exception
	{
		click(item);
		JFileChooser fc = await(JFileChooser.class);
		SwingUtilities.invokeAndWait(() ->
		{
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
		// The chooser is returned so callers can inspect its filter.
		return fc;
	}

	static String answer() throws Exception
	{
		JOptionPane pane = await(JOptionPane.class);
		// Setting the value closes the box the action is waiting on.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		return String.valueOf(pane.getMessage());
	}

	static String compileOutput() throws Exception
	{
		CompileWindow w = await(CompileWindow.class);
		// The window is disposed first so that a later await cannot find this window again; its
		// text can still be read.
		w.dispose();
		return find(w, JTextArea.class).getText();
	}

	static <T extends Component> T await(Class<T> type) throws Exception
	{
		// This gives null while no showing window holds the type, which makes poll try again.
		return poll(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing).map(w -> find(w, type)).filter(c -> c != null).findFirst().orElse(null));
	}

	/** Calls probe until it gives something other than null; fails after ten seconds. */
	static <T> T poll(Callable<T> probe) throws Exception
	{
		// 200 tries 50 ms apart make the ten seconds.
		for(int i = 0; i < 200; i++)
		{
			T t = probe.call();
			if(t != null)
			{
				return t;
			}
			Thread.sleep(50);
		}
		// fail always throws; returning its result only satisfies the generic return type.
		return fail("nothing came within ten seconds");
	}

	/**
	 * Depth-first search that checks the component itself before its children and returns null if
	 * nothing matches.
	 */
	static <T> T find(Component c, Class<T> type)
	{
		if(type.isInstance(c))
		{
			return type.cast(c);
		}
		for(Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0])
		{
			T t = find(child, type);
			if(t != null)
			{
				return t;
			}
		}
		return null;
	}
}
