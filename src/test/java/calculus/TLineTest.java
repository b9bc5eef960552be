/*
 * GUI tests for the TLine plotting window that start the program once and drive a fresh window per
 * test by calling actionPerformed, itemStateChanged or dispatchEvent on the event thread. Results
 * are checked by painting the window with update into an image and looking for black curve, red
 * tangent and blue axis pixels at points computed from the view. Menu items that raise modal
 * dialogs run on their own thread, answer fills and confirms the dialog from the test thread, and
 * join waits for the action to return. After each test, every window the test opened is closed.
 */
package calculus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives TLine windows under a display. The first window stays open throughout, since closing the
 * last one ends the JVM; each test works on a window that File > New opened from it.
 */
public class TLineTest {
	/**
	 * Colours compared against getRGB with the alpha byte masked off.
	 */
	private static final int BLACK = 0x000000, BLUE = 0x0000ff, RED = 0xff0000;
	/**
	 * x^3-x, the curve the first window plots on start.
	 */
	private static final DoubleUnaryOperator CUBIC = x -> x*(x-1)*(x+1);
	/**
	 * A view as xmin, xmax, ymin, ymax, the order that x and row read it in.
	 */
	private static final double[] START = {-2, 2, -2, 2};
	private static TLine first;
	/**
	 * Windows opened during the current test; closeWindows closes those that are still
	 * displayable.
	 */
	private final List<TLine> opened = new ArrayList<TLine>();
	private TLine frame;

	@BeforeClass
	public static void start() {
		TLine.main(new String[0]);
		// main creates the first window; this loop picks out the TLine among all frames, keeping
		// the last one found.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof TLine) {
				first = (TLine)f;
			}
		}
	}

	@Before
	public void openWindow() throws Exception {
		frame = newWindow(first);
	}

	@After
	public void closeWindows() throws Exception {
		for (TLine f : opened) {
			// Windows the test already closed are skipped, so Close is not sent twice.
			if (f.isDisplayable()) {
				act(f, "Close");
			}
		}
	}

	@Test
	public void startPlotsCubicWithAxes() throws Exception {
		BufferedImage img = render(first);
		assertCurve(img, CUBIC, START, 80, 240, 400, 560);
		assertTrue(hasAxes(img));
	}

	@Test
	public void clickAndDragDrawTangent() throws Exception {
		// the paint a shown window gets before anyone clicks in it
		render(frame);
		// assertTangent looks for the tangent at the x that column 400 maps to in the start view.
		mouse(MouseEvent.MOUSE_CLICKED, 400);
		assertTangent(render(frame), 400);
		// A drag moves the tangent to the new column without another click.
		mouse(MouseEvent.MOUSE_DRAGGED, 240);
		assertTangent(render(frame), 240);
	}

	@Test
	public void changeFunctionKeepsOldOneOnParseError() throws Exception {
		DoubleUnaryOperator square = x -> x*x;
		// The action blocks in its modal dialog, so it runs on its own thread while answer fills
		// the dialog from this one; join then waits for the action to finish.
		Thread t = menu(frame, "Change Function");
		answer("Change Function", "x^2");
		join(t);
		assertCurve(render(frame), square, START, 240, 480, 560);

		t = menu(frame, "Change Function");
		answer("Change Function", "sin(x");
		// The unclosed parenthesis raises a second dialog, and the redraw below confirms that x^2
		// is still plotted.
		assertEquals("Imbalanced parentheses.\nYour previous function is unchanged.\n", answer("Parse Error"));
		join(t);
		assertCurve(render(frame), square, START, 240, 480, 560);
	}

	@Test
	public void changeViewTakesExpressionsAndRefusesBadWindows() throws Exception {
		double[] view = {-2*Math.PI, 2*Math.PI, -300, 300};
		Thread t = menu(frame, "Change View");
		// 2^8+44 evaluates to 300, so the view becomes ±2π across by ±300 up.
		answer("Change View", "-2*pi", "2*pi", "-300", "2^8+44");
		join(t);
		assertCurve(render(frame), CUBIC, view, 40, 400, 600);

		t = menu(frame, "Change View");
		// xmin above xmax is refused.
		answer("Change View", "2", "-2", "-2", "2");
		assertTrue(answer("Window Error").contains("Need xmin < xmax and ymin < ymax."));
		join(t);
		t = menu(frame, "Change View");
		// A bound that uses x is refused as nonconstant.
		answer("Change View", "-2", "2", "x", "2");
		assertTrue(answer("Window Error").contains("Nonconstant expression."));
		join(t);
		// Neither refused view replaced the one set first.
		assertCurve(render(frame), CUBIC, view, 40, 400, 600);
	}

	@Test
	public void autoscaleFitsCurveTopToBottom() throws Exception {
		act(frame, "Autoscale Y");
		// the samples run from -2 to 2-4/2048, and the cubic rises over them
		double[] view = {-2, 2, CUBIC.applyAsDouble(-2), CUBIC.applyAsDouble(2-4.0/2048)};
		assertCurve(render(frame), CUBIC, view, 0, 160, 560, 639);
	}

	@Test
	public void showAxesSwitchesAxes() throws Exception {
		// Menu 1, item 3 is taken as the Show Axes checkbox; the same DESELECTED event is sent
		// twice and the test expects axes off and then back on, so the handler must toggle
		// whatever state the event carries.
		ItemEvent e = new ItemEvent((CheckboxMenuItem)frame.getMenuBar().getMenu(1).getItem(3),
				ItemEvent.ITEM_STATE_CHANGED, "Show Axes", ItemEvent.DESELECTED);
		SwingUtilities.invokeAndWait(() -> frame.itemStateChanged(e));
		assertFalse(hasAxes(render(frame)));
		SwingUtilities.invokeAndWait(() -> frame.itemStateChanged(e));
		assertTrue(hasAxes(render(frame)));
	}

	@Test
	public void newCopiesFunctionAndCloseDisposes() throws Exception {
		Thread t = menu(frame, "Change Function");
		answer("Change Function", "x^2");
		join(t);
		TLine copy = newWindow(frame);
		assertCurve(render(copy), x -> x*x, START, 240, 480);
		act(copy, "Close");
		assertFalse(copy.isDisplayable());

		TLine other = newWindow(frame);
		// Closing through the window system instead of the menu must also dispose the window,
		// while the window it came from and the first window stay open.
		SwingUtilities.invokeAndWait(() -> other.dispatchEvent(new WindowEvent(other, WindowEvent.WINDOW_CLOSING)));
		assertFalse(other.isDisplayable());
		assertTrue(frame.isDisplayable() && first.isDisplayable());
	}

	@Test
	public void helpShowsItsDialogs() throws Exception {
		Thread t = menu(frame, "Supported Functions");
		assertTrue(answer("Supported Functions").contains(String.join(", ", MathObject.supported)));
		join(t);
		t = menu(frame, "Notes");
		assertTrue(answer("Notes").contains("1+sin(3)"));
		join(t);
		t = menu(frame, "About");
		assertTrue(answer("About").contains("TLine"));
		join(t);
	}

	private TLine newWindow(TLine from) throws Exception {
		// Snapshot taken before New, so the new TLine is the one frame not in it.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		act(from, "New");
		for (Frame f : Frame.getFrames()) {
			if (f instanceof TLine && !before.contains(f)) {
				opened.add((TLine)f);
				return (TLine)f;
			}
		}
		throw new AssertionError("New opened no window");
	}

	/** A menu item, as its label reaches actionPerformed. */
	private static Runnable item(TLine f, String label) {
		return () -> f.actionPerformed(new ActionEvent(f, ActionEvent.ACTION_PERFORMED, label));
	}

	private static void act(TLine f, String label) throws Exception {
		SwingUtilities.invokeAndWait(item(f, label));
	}

	/** Runs a menu item that shows a modal dialog on a thread of its own. */
	private static Thread menu(TLine f, String label) {
		Thread t = new Thread(item(f, label));
		t.start();
		return t;
	}

	private static void join(Thread t) throws InterruptedException {
		// A bounded wait, so an unanswered dialog fails the test instead of hanging it.
		t.join(20000);
		assertFalse("the menu action did not return", t.isAlive());
	}

	private void mouse(int id, int column) throws Exception {
		// Coordinates are relative to the frame; row 250 stays fixed and only the column varies.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(
				new MouseEvent(frame, id, System.currentTimeMillis(), 0, column, 250, 1, false)));
	}

	/**
	 * Waits for the showing dialog with this title, fills its text fields in order, presses its
	 * first button (OK) and returns its message lines.
	 */
	private static String answer(String title, String... fields) throws Exception {
		JDialog dialog = null;
		// Polls every 20 ms for up to 20 seconds; if several showing dialogs match, the last one
		// found wins.
		for (long end = System.currentTimeMillis()+20000; dialog == null; Thread.sleep(20)) {
			assertTrue("no dialog " + title, System.currentTimeMillis() < end);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle())) {
					dialog = (JDialog)w;
				}
			}
		}
		// An effectively final copy, so the lambda below can use it.
		JDialog d = dialog;
		StringBuilder text = new StringBuilder();
		// Fields, labels and the button are all touched on the event thread, and pressing the
		// first button ends the modal wait of the menu thread.
		SwingUtilities.invokeAndWait(() -> {
			List<JTextField> inputs = find(d, JTextField.class);
			for (int i = 0; i < fields.length; i++) {
				inputs.get(i).setText(fields[i]);
			}
			// Only labels with text are collected, one per line, which is why the parse error
			// message compared earlier ends in a newline.
			for (JLabel l : find(d, JLabel.class)) {
				if (l.getText() != null) {
					text.append(l.getText()).append('\n');
				}
			}
			find(d, JButton.class).get(0).doClick();
		});
		return text.toString();
	}

	/**
	 * Depth-first in the order each container holds its children, so text fields come back in the
	 * order that the fields argument fills them.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container)child, type));
			}
		}
		return found;
	}

	/** What update draws, into a white image of the frame's size. */
	private static BufferedImage render(TLine f) throws Exception {
		// Painted with update on the event thread over a white fill, so pixels that are not drawn
		// read as white.
		BufferedImage img = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics g = img.getGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			f.update(g);
			g.dispose();
		});
		return img;
	}

	private static double x(BufferedImage img, double column, double[] view) {
		// Column to x: column 0 is xmin and the full width reaches xmax, so in START the middle
		// column is x = 0.
		return view[0]+column/img.getWidth()*(view[1]-view[0]);
	}

	private static double row(BufferedImage img, double y, double[] view) {
		// y to row: the y range fills the height minus 70, starting 60 rows from the top, so ymax
		// maps to row 60 and ymin to the height minus 10.
		return (1-(y-view[2])/(view[3]-view[2]))*(img.getHeight()-70)+60;
	}

	/** True when the pixel at column has rgb within two rows of row. */
	private static boolean near(BufferedImage img, int column, double row, int rgb) {
		// Two rows either side allow for rounding in row and for where the line lands.
		for (int r = (int)Math.round(row)-2; r <= Math.round(row)+2; r++) {
			if (r >= 0 && r < img.getHeight() && (img.getRGB(column, r) & 0xffffff) == rgb) {
				return true;
			}
		}
		return false;
	}

	private static void assertCurve(BufferedImage img, DoubleUnaryOperator f, double[] view, int... columns) {
		for (int c : columns) {
			double y = f.applyAsDouble(x(img, c, view));
			assertTrue("curve at column " + c + ", y " + y, near(img, c, row(img, y, view), BLACK));
		}
	}

	private static void assertTangent(BufferedImage img, int column) {
		// The tangent of x^3-x at x0 has slope 3x0^2-1; for example, at x0 = 0 the line is y = -x.
		double x0 = x(img, column, START), y0 = CUBIC.applyAsDouble(x0), slope = 3*x0*x0-1;
		// Checked at two fixed columns away from the touch point, where the line and the curve
		// part.
		for (int c : new int[] {100, 560}) {
			double y = y0+slope*(x(img, c, START)-x0);
			assertTrue("tangent at column " + c, near(img, c, row(img, y, START), RED));
		}
	}

	/** Blue at both axes of the start view, away from the curve. */
	private static boolean hasAxes(BufferedImage img) {
		// The x axis is looked for at the row of y = 0 and the y axis at the middle column, which
		// is x = 0 in START.
		int axisRow = (int)Math.round(row(img, 0, START)), axisColumn = img.getWidth()/2;
		boolean any = false, all = true;
		// Two points on each axis, near its ends and off the curve.
		for (int[] p : new int[][] {{10, axisRow}, {img.getWidth()-10, axisRow}, {axisColumn, 100}, {axisColumn, 420}}) {
			boolean blue = (img.getRGB(p[0], p[1]) & 0xffffff) == BLUE;
			any |= blue;
			all &= blue;
		}
		// Mixed results fail outright, so a false return means no axis pixel was found at all.
		if (any != all) {
			fail("axes drawn in part");
		}
		return all;
	}
}
