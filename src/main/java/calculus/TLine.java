/*
 * Plots a user-entered function and draws its tangent line at the x column the mouse clicks or
 * drags over. calculate samples the function once per function or view change, and update maps
 * those samples to pixels and draws the curve, the optional axes and the red tangent. The
 * half-second timer, menu items, the checkbox and mouse events all funnel into update, sharing
 * flags that decide when the canvas is wiped. makeNewWindow must call init before showing the
 * frame, since update draws nothing until isInit is set; a shared window count exits the program
 * when the last window closes.
 */
package calculus;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class TLine extends JFrame implements ActionListener, ItemListener, MouseMotionListener, MouseListener {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Incremented by makeNewWindow; both closing paths decrement it and exit the program once it
	 * reaches zero.
	 */
	private static int numOpen = 0;
	private int width;
	private int height;
	/**
	 * Size from the last update, compared with the current size to detect a resize.
	 */
	private int oldWidth = 0;
	private int oldHeight = 0;
	/**
	 * Pixel rows of the tangent line at the left edge (x=0) and right edge (x=width); the old pair
	 * is the line drawn last, which update redraws in white to erase it.
	 */
	private int tlY1 = 0;
	private int tlY2 = 0;
	private int oldTLy1 = 0;
	private int oldTLy2 = 0;
	/**
	 * NUMPTS samples of the function, filled by calculate.
	 */
	private double[] xplot;
	private double[] yplot;
	private TFunction f;
	private static final int NUMPTS = 2048;
	private double xmin;
	private double xmax;
	private double ymin;
	private double ymax;
	private Menu fileMenu;
	private Menu editMenu;
	private Menu helpMenu;
	/**
	 * Set after each update so that the next click saves the tangent line now on screen as the one
	 * to erase.
	 */
	private boolean hasUpdated = false;
	private boolean clearBeforePaint = true;
	private boolean axes;
	private boolean isInit;
	// when set, the next update clears the tangent line and the canvas
	private boolean hideTangent = false;
	// the first few updates after a resize clear the canvas
	private int numUpdates = 0;
	
	/**
	 * Fires every 500 ms; its events carry no action command, which is how actionPerformed
	 * recognises them and routes them to update.
	 */
	Timer t;
	
	/**
	 * If the expression fails to parse, the window falls back to the constant function 0 without
	 * reporting the error.
	 */
	public TLine(String function, double xMin, double yMin, double xMax, double yMax, boolean showAxes) {
		xplot = new double[NUMPTS];
		yplot = new double[NUMPTS];
		
		try {
			f = new TFunction(function);
		} catch (ParseException err) {
			try {
				f = new TFunction("0");
			} catch (ParseException err2) {
				System.exit(-1);
			}
		}
		
		axes = showAxes;
		
		xmin = xMin;
		ymin = yMin;
		xmax = xMax;
		ymax = yMax;
		
		isInit = false;
		
		t = new Timer(500, this);
		
		t.start();
	}
	
	/**
	 * Stops further timer events from reaching update once the frame is gone.
	 */
	public void dispose() {
		super.dispose();
		t.removeActionListener(this);
		t.stop();
	}
	
	/**
	 * Pixel column to world x: with width 640 and view [-2, 2], column 320 maps to 320/640*4-2 =
	 * 0.
	 */
	private double convertX(double x) {
		return ((x)/width*(xmax-xmin)+xmin);
	}

	/**
	 * World y to pixel row, flipped so that larger y is drawn higher: ymax maps to row 60 and ymin
	 * to height+60.
	 */
	private double realY(double y) {
		return (1-((y-ymin)/(ymax-ymin)))*height+60;
	}
	
	/**
	 * World x to pixel column, the inverse of convertX.
	 */
	private double realX(double x) {
	   return (x-xmin)/(xmax-xmin)*width;
	}
	
	/**
	 * Must run before the window is shown: it registers the listeners, builds the menus and
	 * computes the first samples, and only then sets isInit so that update can draw.
	 */
	private void init() {
		Dimension size = getSize();
		// update recomputes width and height the same way, height 70 less than the frame.
		// realX and realY read these fields.
		width = size.width;
		// fudge factor for menu bar
		height = size.height-70;
		
		addMouseListener(this);
		addMouseMotionListener(this);
		
		setBackground(Color.white);
		
		makeFileMenu();
		makeEditMenu();
		makeHelpMenu();

		MenuBar menuBar = new MenuBar();
		setMenuBar(menuBar);
		
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(helpMenu);
		
		calculate();
		
		isInit = true;
	}
	
	public void mouseDragged(MouseEvent e) {
		mouseClicked(e);
	}
	
	/**
	 * The tangent y0 + slope*(x - x0) is evaluated at xmin and xmax so the red line spans the full
	 * width. The derivative step is 1e-5 of the view width, so it stays small relative to whatever
	 * range is shown.
	 */
	public void mouseClicked(MouseEvent e) {
		int x = e.getX();
		double x0 = convertX(x), y0 = f.val(x0), slope = f.derivative(x0, (xmax-xmin)*0.00001);
		
		// Only the first click after a redraw records the drawn line as old; further drags before
		// the next update keep the line actually on screen as the one to erase.
		if (hasUpdated) {
			oldTLy1 = tlY1;
			oldTLy2 = tlY2;
			hasUpdated = false;
		}
		
		tlY1 = (int)Math.round(realY(y0+slope*(xmin-x0)));
		tlY2 = (int)Math.round(realY(y0+slope*(xmax-x0)));
		
		update(getGraphics());
		
		e.consume();
	}
	
	public void mouseReleased(MouseEvent e) {}
	
	public void mouseEntered(MouseEvent e) {}
	
	public void mouseExited(MouseEvent e) {}

	/**
	 * The step dx is (xmax-xmin)/NUMPTS, so xmax itself is never sampled; with [-2, 2], dx is
	 * 4/2048 = 0.001953125. The old tangent belongs to the previous curve, so the next update
	 * clears it.
	 */
	private void calculate() {
		double dx = (xmax-xmin)/NUMPTS;
		for (int i = 0; i < NUMPTS; i++) {
			xplot[i] = xmin+dx*i;
			yplot[i] = f.val(xplot[i]);
		}
		
		hideTangent = true;
	}
	
	/**
	 * Draws incrementally: the canvas is wiped only when clearBeforePaint is set. Otherwise the
	 * previous tangent is erased by redrawing it in white before the curve and the new tangent are
	 * drawn.
	 */
	public void update(Graphics g) {
		if (!isInit) {
			return;
		} else if (g == null) {
			return;
		}

		// A resize resets this counter to 0 further down, so the next two updates (counts 1 and 2)
		// also wipe the canvas.
		numUpdates++;
		if (numUpdates < 3) {
			clearBeforePaint = true;
		}
		
		width = getSize().width;
		height = getSize().height-70;
		
		// The colour is still white at this point, so both the fill and the old-tangent line paint
		// background.
		g.setPaintMode();
		g.setColor(Color.white);
		
		// if the size of the window changed, probably some artifacts are left
		if (width != oldWidth || height != oldHeight) {
			hideTangent = true;
			numUpdates = 0;
		}
		
		if (hideTangent) {
			tlY2 = 0;
			tlY1 = 0;
			clearBeforePaint = true;
			hideTangent = false;
		}
		
		if (clearBeforePaint) {
			// Fills height+70 to cover the whole frame, including the strip that realY shifts down
			// by 60.
			g.fillRect(0, 0, width, height+70);
		}
		clearBeforePaint = false;
		
		oldWidth = width;
		oldHeight = height;
		
		// erase the previous tangent line
		g.drawLine(0, oldTLy1, width, oldTLy2);
		
		if (axes) {
			g.setColor(Color.blue);
			// The axes are drawn at world y=0 and x=0; when zero lies outside the view they fall
			// off the canvas.
			g.drawLine(0, (int)Math.round(realY(0)), width, (int)Math.round(realY(0)));
			g.drawLine((int)Math.round(realX(0)), 0, (int)Math.round(realX(0)), getHeight());
		}
		
		g.setColor(Color.black);
		
		// Consecutive samples are joined by straight segments, 2047 in all.
		int lastX = (int)Math.round(realX(xplot[0])), lastY = (int)Math.round(realY(yplot[0])), x, y;
		for (int i = 1; i < NUMPTS; i++) {
			x = (int)Math.round(realX(xplot[i]));
			y = (int)Math.round(realY(yplot[i]));
			
			g.drawLine(lastX, lastY, x, y);
			lastX = x;
			lastY = y;
		}
		
		g.setColor(Color.red);
		g.drawLine(0, tlY1, width, tlY2);

		// remember where we left the diagram
		hasUpdated = true;
	}
	
	public void paint(Graphics g) {
		update(getGraphics());
	}

	private void makeFileMenu() {
		fileMenu = new Menu("File");
		MenuItem item = new MenuItem("New", new MenuShortcut(KeyEvent.VK_N));
		item.addActionListener(this);
		fileMenu.add(item);
		
		item = new MenuItem("Close");
		item.addActionListener(this);
		fileMenu.add(item);
		
		fileMenu.addSeparator();
		
		item = new MenuItem("Exit", new MenuShortcut(KeyEvent.VK_Q));
		item.addActionListener(this);
		fileMenu.add(item);
	}
	
	private void makeHelpMenu() {
		helpMenu = new Menu("Help");
		MenuItem item = new MenuItem("Supported Functions");
		item.addActionListener(this);
		helpMenu.add(item);
		item = new MenuItem("Notes");
		item.addActionListener(this);
		helpMenu.add(item);
		helpMenu.addSeparator();
		item = new MenuItem("About");
		item.addActionListener(this);
		helpMenu.add(item);
	}
	
	private void makeEditMenu() {
		editMenu = new Menu("Edit");
		MenuItem item = new MenuItem("Change Function");
		item.addActionListener(this);
		editMenu.add(item);
		item = new MenuItem("Change View");
		item.addActionListener(this);
		editMenu.add(item);
		item = new MenuItem("Autoscale Y");
		item.addActionListener(this);
		editMenu.add(item);
		
		CheckboxMenuItem showAxes = new CheckboxMenuItem("Show Axes");
		showAxes.setState(axes);
		showAxes.addItemListener(this);
		editMenu.add(showAxes);
	}

	/**
	 * Flips the flag rather than reading the checkbox state, so it relies on the two staying in
	 * step.
	 */
	public void itemStateChanged(ItemEvent e) {
		// it has to be the showAxes checkbox
		axes = !axes;
		clearBeforePaint = true;
		
		update(getGraphics());
	}
	
	public void actionPerformed(ActionEvent e) {
		String strMenuName = e.getActionCommand();
		
		if (strMenuName == null) {
			// handle timer event
			update(getGraphics());
			return;
		}
		
		if (strMenuName.equals("Exit")) {
			System.exit(0);
		} else if (strMenuName.equals("New")) {
			// The new window copies this window's function, view, size and axes setting.
			makeNewWindow(f.getFunction(), xmin, ymin, xmax, ymax, getSize().width, getSize().height, axes);
		} else if (strMenuName.equals("Close")) {
			// Decrements the shared count and exits when no window remains.
			dispose();
			numOpen--;
			
			if (numOpen <= 0) {
				System.exit(0);
			}
		} else if (strMenuName.equals("Change Function")) {
			Object result = JOptionPane.showInputDialog(
				null,
				"Enter function to use:",
				"Change Function",
				JOptionPane.PLAIN_MESSAGE,
				null,
				null,
				f.getFunction());
			
			// Cancel returns null and changes nothing; f is replaced only after a successful
			// parse, so a parse error keeps the old function and samples.
			if (result != null) {
				try {
					f = new TFunction((String)result);
					
					calculate();
					
					update(getGraphics());
				} catch (ParseException err) {
					JOptionPane.showMessageDialog(
						null,
						err.getMsg() +
						"\nYour previous function is unchanged.",
						"Parse Error",
						JOptionPane.ERROR_MESSAGE);
				}
			}
		} else if (strMenuName.equals("Autoscale Y")) {
			// Both bounds start at the first sample, which may be NaN or infinite; the NaN and
			// infinity checks below let the first finite sample replace such a start. Samples that
			// are themselves NaN or infinite are skipped.
			ymin = ymax = yplot[0];
			for (int i = 0; i < NUMPTS; i++) {
				double y = yplot[i];
				if (Double.isInfinite(y) || Double.isNaN(y)) {
					continue;
				} else {
					// grossness comes from NAN and INF test
					if (
						yplot[i] < ymin ||
						Double.isNaN(ymin) ||
						Double.isInfinite(ymin)
					) {
						ymin = yplot[i];
					}
					if (
						yplot[i] > ymax ||
						Double.isNaN(ymax) ||
						Double.isInfinite(ymax)
					) {
						ymax = yplot[i];
					}
				}
			}
			// this is necessary because we will be dividing by ymax-ymin
			if (ymin == ymax) {
				// For a constant 1 this widens the range to [0.99999, 1.00001].
				ymin -= 0.00001;
				ymax += 0.00001;
			}
			// The old tangent was drawn in the previous scale, so it is cleared.
			hideTangent = true;
			update(getGraphics());
		} else if (strMenuName.equals("Supported Functions")) {
			String supported = "";
			
			// Joins the names with commas, with no comma after the last one.
			for (int i = 0; i < MathObject.supported.length-1; i++) {
				supported += MathObject.supported[i] + ", ";
			}
			supported += MathObject.supported[MathObject.supported.length-1];
			
			JOptionPane.showMessageDialog(
				null,
				"The five basic arithmetic operations are supported:" +
				"  + , - , * , / , ^\nthe constants e and pi are recognized\n" +
				"and the following functions are supported:\n" + supported,
				"Supported Functions",
				JOptionPane.INFORMATION_MESSAGE);
		} else if (strMenuName.equals("About")) {
			JOptionPane.showMessageDialog(
				null,
				"TLine 1.5b\n\nAlex Sample\n2000, 2006\n\n" +
				"This program is provided AS IS, with NO warranties expressed or implied.",
				"About",
				JOptionPane.INFORMATION_MESSAGE);
		} else if (strMenuName.equals("Notes")) {
			JOptionPane.showMessageDialog(
				null,
				"Expressions are valid in text fields;\n i.e. 1+sin(3) is a perfectly valid value for ymax.",
				"Notes",
				JOptionPane.INFORMATION_MESSAGE);
		} else if (strMenuName.equals("Change View")) {
			JPanel p = new JPanel(new GridLayout(0,1));
			JPanel p1 = new JPanel(), p2 = new JPanel(), p3 = new JPanel(), p4 = new JPanel();
			JTextField xminText = new JTextField(Double.toString(xmin), 13),
					   xmaxText = new JTextField(Double.toString(xmax), 13),
					   yminText = new JTextField(Double.toString(ymin), 13),
					   ymaxText = new JTextField(Double.toString(ymax), 13);
			JLabel xminLabel = new JLabel("xmin:"),
				   xmaxLabel = new JLabel("xmax:"),
				   yminLabel = new JLabel("ymin:"),
				   ymaxLabel = new JLabel("ymax:");
			
			p1.add(xminLabel);
			p1.add(xminText);
			p2.add(xmaxLabel);
			p2.add(xmaxText);
			p3.add(yminLabel);
			p3.add(yminText);
			p4.add(ymaxLabel);
			p4.add(ymaxText);
			p.add(p1);
			p.add(p2);
			p.add(p3);
			p.add(p4);
			
			int choice = JOptionPane.showConfirmDialog(
				null,
				p,
				"Change View",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
			
			// Each bound may be an expression, and TFunction.eval rejects any that uses x. All
			// four must parse and satisfy xmin < xmax and ymin < ymax before any field changes.
			// calculate sets hideTangent, and the next update, such as a timer tick, redraws.
			if (choice == JOptionPane.OK_OPTION) {
				try {
					double xminTemp = TFunction.eval(xminText.getText()),
						   yminTemp = TFunction.eval(yminText.getText()),
						   xmaxTemp = TFunction.eval(xmaxText.getText()),
						   ymaxTemp = TFunction.eval(ymaxText.getText());
					
					if (xminTemp < xmaxTemp && yminTemp < ymaxTemp) {
						xmin = xminTemp;
						ymin = yminTemp;
						xmax = xmaxTemp;
						ymax = ymaxTemp;
						
						calculate();
					} else {
						JOptionPane.showMessageDialog(
							null,
				    		"Ill-defined window values.\n" + 
				    		"Need xmin < xmax and ymin < ymax.\n" +
				    		"Your previous window is unchanged.",
				    		"Window Error",
				    		JOptionPane.ERROR_MESSAGE);
					}
				} catch (ParseException err) {
					JOptionPane.showMessageDialog(
						null,
			    		"Ill-defined window values.\n" + 
			    		err.getMsg() + "\n" +
			    		"Your previous window is unchanged.",
			    		"Window Error",
			    		JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Opens one 640x480 window showing x*(x-1)*(x+1) on [-2, 2] for both axes.
	 */
	public static void main(String[] args) {
		makeNewWindow("x*(x-1)*(x+1)", -2, -2, 2, 2, 640, 480, true);
	}
	
	/**
	 * Closing from the window frame follows the same count-and-exit rule as the Close menu item.
	 * init runs after setSize so that it reads the final width and height.
	 */
	private static void makeNewWindow(String function, double xMin, double yMin, 
									  double xMax, double yMax, int width, int height, boolean showAxes) {
		TLine window = new TLine(function, xMin, yMin, xMax, yMax, showAxes);
		
		window.addWindowListener (
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					e.getWindow().dispose();
					
					numOpen--;
					
					if (numOpen <= 0) {
						System.exit(0);
					}
				}
			}
		);
		
		window.setTitle("TLine");
		window.setSize(width, height);
		window.init();
		window.setVisible(true);
		
		numOpen++;
	}

	public void mousePressed(MouseEvent e) {
		return;
	}
	
	public void mouseMoved(MouseEvent e) {
		return;
	}
}
