/*
 * Swing panel that gathers the parameters of one network analysis, copies them into the
 * NetworkContext held by the controller, and runs analysis, view and navigation commands on it.
 * Focus-lost listeners check each text field as soon as it is left, showing a dialog and clearing
 * or resetting bad input. Every button or dropdown action first runs refreshContext, which
 * re-parses all fields into the context and sets per-field error flags. The chosen operation then
 * decides which fields are shown and which error flags hasErrors checks before Compute calls
 * context.analyze().
 */
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AnalysisParamPanel extends JPanel implements ActionListener
{
	/**
	 * The position of each entry fixes its operation code: index 0 is
	 * NetworkContext.ANALYSIS_SHORTEST_PATH, up to index 7 as NetworkContext.ANALYSIS_TRACE_IN.
	 * hasErrors and doSelectOperation switch on those codes, so reordering or inserting entries
	 * changes which checks and fields apply.
	 */
	private static String[] analysisOptions = {
			"Shortest Path",
			"Shortest Path A*",
			"Nearest Neighbors",
			"Nearest Reaching Neighbors",
			"Within Cost",
			"Within Reaching Cost",
			"Trace Out",
			"Trace In" };

	/**
	 * Read-only; shows the network name, and a mouse click on it opens the network metadata.
	 */
	private JTextField networkNameField;
	private JComboBox analysisDropdown;
	/**
	 * Index 0 always holds a placeholder item, so more than one item means at least one real
	 * constraint was loaded.
	 */
	private JComboBox constraintDropdown;

	private JLabel linkLevelLabel;
	private JLabel startNodeIdLabel;
	private JLabel endNodeIdLabel;
	private JLabel numNeighborsLabel;
	private JLabel withinCostLabel;
	private JLabel constraintLabel;

	private JTextField linkLevelField;
	private JTextField startNodeIdField;
	private JTextField endNodeIdField;
	private JTextField numNeighborsField;
	private JTextField withinCostField;

	private JButton computeButton;
	private JButton resultTextButton;
	private JButton partitionMBRButton;
	private JButton backButton;
	private JButton zoominButton;
	private JButton zoomoutButton;
	private JButton fitButton;

	/**
	 * Cursor captured at the end of the constructor and put back after each wait-cursor action.
	 */
	private Cursor oldCursor;
	/**
	 * Source of the shared NetworkContext that every handler reads from and writes to.
	 */
	private NetworkController controller;

	/**
	 * Builds an 11x2 grid of labels and inputs above a row of buttons, seeding each field from the
	 * context's current values. doSelectOperation runs last, so the visible fields already match
	 * the default first operation when the panel appears.
	 */
	public AnalysisParamPanel(NetworkController controller)
	{
		this.controller = controller;
		NetworkContext context = controller.getContext();

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel topPanel = new JPanel();
		this.add(topPanel);
		JPanel bottomPanel = new JPanel();
		this.add(bottomPanel);

		// Top panel : Analysis information
		topPanel.setLayout(new GridLayout(11, 2));

		// Network Name
		topPanel.add(new JLabel("Network Name"));
		networkNameField = new JTextField(context.getNetworkName() + " (click for metadata)");
		networkNameField.setEditable(false);
		// Only mouseClicked does anything; the other MouseListener methods are left empty because
		// the interface requires them.
		networkNameField.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent e)
			{
				doShowNetworkInfo();
			}

			public void mousePressed(MouseEvent e)
			{
			}

			public void mouseReleased(MouseEvent e)
			{
			}

			public void mouseEntered(MouseEvent e)
			{
			}

			public void mouseExited(MouseEvent e)
			{
			}

		});
		topPanel.add(networkNameField);

		// Analysis Operation
		topPanel.add(new JLabel("Network Analysis Operation"));
		analysisDropdown = new JComboBox(analysisOptions);
		analysisDropdown.setSelectedIndex(0);
		// The listener is registered after setSelectedIndex(0), so the initial selection raises no
		// SelectOperation action.
		analysisDropdown.addActionListener(this);
		analysisDropdown.setActionCommand("SelectOperation");
		topPanel.add(analysisDropdown);

		// Link Level
		topPanel.add(linkLevelLabel = new JLabel("Link Level"));
		linkLevelField = new JTextField(String.valueOf(context.getLinkLevel()));
		// Checks the level when focus leaves the field. An empty or non-integer entry shows a
		// dialog, and an unknown level shows the linkLevelExists dialog; both reset the text to
		// "1" without checking that level.
		linkLevelField.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent event)
			{
				String str = linkLevelField.getText();
				if (str != null) str = str.trim();
				try
				{
					if (str != null)
					{
						int value = Integer.parseInt(str);
						if (linkLevelExists(value, true) == false) linkLevelField.setText("1");
					}
				}
				catch (NumberFormatException e)
				{
					JOptionPane.showMessageDialog(null, "Invalid Link Level: " + str, "Analysis information Error", JOptionPane.ERROR_MESSAGE);
					linkLevelField.setText("1");
				}
			}
		});
		topPanel.add(linkLevelField);

		// Start Node
		topPanel.add(startNodeIdLabel = new JLabel("Start Node ID ( or LinkID@Percentage)"));
		startNodeIdField = new JTextField(String.valueOf(context.getStartNodeId()));
		startNodeIdField.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent event)
			{
				String str = startNodeIdField.getText();
				if (str != null) str = str.trim();
				try
				{
					// Text without "@" goes to the plain node-id branch. An empty entry reaches
					// Long.parseLong(""), which throws and produces the "Invalid number" dialog.
					int pos = str.indexOf("@");
					if (pos != -1)
					{
						long linkId = Long.parseLong(str.substring(0, pos).trim());
						double p = Double.parseDouble(str.substring(pos + 1).trim());

						if (linkIDExists(linkId, true) == false || validValue(p, 0.0, 1.0, true) == false) startNodeIdField.setText("");
					}
					else
					{
						long nodeID = Long.parseLong(str);
						if (nodeIDExists(nodeID, true) == false) startNodeIdField.setText("");
					}
				}
				catch (NumberFormatException e)
				{
					JOptionPane.showMessageDialog(null, "Invalid number: " + str, "Analysis information Error", JOptionPane.ERROR_MESSAGE);
					startNodeIdField.setText("");
				}
			}
		});
		topPanel.add(startNodeIdField);

		// End Node
		topPanel.add(endNodeIdLabel = new JLabel("End Node ID ( or LinkID@Percentage)"));
		endNodeIdField = new JTextField(String.valueOf(context.getEndNodeId()));
		// Same checks as the start field, applied to the end node.
		endNodeIdField.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent event)
			{
				String str = endNodeIdField.getText();
				if (str != null) str = str.trim();
				try
				{
					int pos = str.indexOf("@");
					if (pos != -1)
					{
						long linkId = Long.parseLong(str.substring(0, pos).trim());
						double p = Double.parseDouble(str.substring(pos + 1).trim());

						if (linkIDExists(linkId, true) == false || validValue(p, 0.0, 1.0, true) == false) endNodeIdField.setText("");
					}
					else
					{
						long nodeID = Long.parseLong(str);
						if (nodeIDExists(nodeID, true) == false) endNodeIdField.setText("");
					}
				}
				catch (NumberFormatException e)
				{
					JOptionPane.showMessageDialog(null, "Invalid number: " + str, "Analysis information Error", JOptionPane.ERROR_MESSAGE);
					endNodeIdField.setText("");
				}
			}
		});
		topPanel.add(endNodeIdField);

		// Number Of Nearest Neighbors
		topPanel.add(numNeighborsLabel = new JLabel("Number Of Neighbors"));
		numNeighborsField = new JTextField(String.valueOf(context.getNumNeighbors()));
		// The focus check parses a double, so a value such as 2.5 passes here, but refreshContext
		// later reads this field with Integer.valueOf and flags it as an error.
		numNeighborsField.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent event)
			{
				String str = numNeighborsField.getText();
				try
				{
					if (str != null) str = str.trim();
					if (str != null)
					{
						double value = Double.parseDouble(str);
						// Zero passes this check because the range is inclusive, but
						// refreshContext only accepts values greater than zero.
						if (validValue(value, 0.0, Long.MAX_VALUE, true) == false) numNeighborsField.setText("");
					}
				}
				catch (NumberFormatException e)
				{
					JOptionPane.showMessageDialog(null, "Invalid number: " + str, "Analysis information Error", JOptionPane.ERROR_MESSAGE);
					numNeighborsField.setText("");
				}

			}

		});
		// Starts read-only; doSelectOperation makes it editable when a neighbor operation is
		// chosen. hideAllAnalysisInfo hides it again but does not reset the editable flag.
		numNeighborsField.setEditable(false);
		topPanel.add(numNeighborsField);

		// Within Cost
		topPanel.add(withinCostLabel = new JLabel("Within Cost"));
		withinCostField = new JTextField(String.valueOf(context.getWithinCost()));
		withinCostField.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent event)
			{
				String str = withinCostField.getText();
				try
				{
					if (str != null) str = str.trim();
					if (str != null)
					{
						double value = Double.parseDouble(str);
						// Accepts zero here, while refreshContext only stores costs greater than
						// zero.
						if (validValue(value, 0.0, Double.MAX_VALUE, true) == false) withinCostField.setText("");
					}
				}
				catch (NumberFormatException e)
				{
					JOptionPane.showMessageDialog(null, "Invalid number: " + str, "Analysis information Error", JOptionPane.ERROR_MESSAGE);
					withinCostField.setText("");
				}

			}

		});
		withinCostField.setEditable(false);
		topPanel.add(withinCostField);

		// Constraints
		topPanel.add(constraintLabel = new JLabel("Network Constraint"));
		// The placeholder is added first so that index 0 never names a real constraint.
		constraintDropdown = new JComboBox();
		constraintDropdown.addItem("Select Constraint...");

		// Populate constraint names
		HashMap constraintMap = context.getNetworkConstraintsFromDB();
		// Items follow HashMap key order, so the dropdown order is not defined.
		if (constraintMap != null && constraintMap.size() > 0)
		{
			for (Iterator it = constraintMap.keySet().iterator(); it.hasNext();)
			{
				Object name = it.next();
				constraintDropdown.addItem(name);
			}
		}
		// Selecting and then attaching the listener means that building the list fires no
		// SelectConstraint action.
		constraintDropdown.setSelectedIndex(0);
		constraintDropdown.addActionListener(this);
		constraintDropdown.setActionCommand("SelectConstraint");
		topPanel.add(constraintDropdown);

		// Bottom panel : Buttons
		bottomPanel.setLayout(new GridLayout(1, 4));
		computeButton = new JButton("Compute");
		computeButton.addActionListener(this);
		computeButton.setActionCommand("Compute");
		bottomPanel.add(computeButton);
		resultTextButton = new JButton("Result");
		resultTextButton.addActionListener(this);
		resultTextButton.setActionCommand("ResultText");
		bottomPanel.add(resultTextButton);
		partitionMBRButton = new JButton("MBRs");
		partitionMBRButton.addActionListener(this);
		partitionMBRButton.setActionCommand("PartitionMBR");
		bottomPanel.add(partitionMBRButton);
		// Labelled 2X because doZoomIn halves the map extent.
		zoominButton = new JButton("2X");
		zoominButton.addActionListener(this);
		zoominButton.setActionCommand("ZoomIn");
		bottomPanel.add(zoominButton);
		zoomoutButton = new JButton("0.5X");
		zoomoutButton.addActionListener(this);
		zoomoutButton.setActionCommand("ZoomOut");
		bottomPanel.add(zoomoutButton);
		fitButton = new JButton("Fit");
		fitButton.addActionListener(this);
		fitButton.setActionCommand("Fit");
		bottomPanel.add(fitButton);
		backButton = new JButton("Main");
		backButton.addActionListener(this);
		backButton.setActionCommand("Main");
		bottomPanel.add(backButton);

		// Initialize display
		doSelectOperation();

		// Taken after the layout is built, so it is the panel's normal cursor.
		oldCursor = this.getCursor();
	}

	/**
	 * Every command first copies the fields into the context, so handlers such as doCompute and
	 * the zoom actions always see current input. A side effect is that invalid text can show parse
	 * dialogs even when only zoom is pressed.
	 */
	public void actionPerformed(ActionEvent e)
	{
		refreshContext();
		if ("Compute".equals(e.getActionCommand()))
		{
			// The wait cursor is set and reset around synchronous work on the event thread. The
			// do* methods called with it, except doSelectOperation and doSelectConstraint, catch
			// their own exceptions, so oldCursor is restored after them.
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			doCompute();
			this.setCursor(oldCursor);
		}
		else if ("Main".equals(e.getActionCommand()))
		{
			doMain();
		}
		else if ("ResultText".equals(e.getActionCommand()))
		{
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			doResultText();
			this.setCursor(oldCursor);
		}
		else if ("PartitionMBR".equals(e.getActionCommand()))
		{
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			doPartitionMBR();
			this.setCursor(oldCursor);
		}
		else if ("SelectOperation".equals(e.getActionCommand()))
		{
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			doSelectOperation();
			this.setCursor(oldCursor);
		}
		else if ("SelectConstraint".equals(e.getActionCommand()))
		{
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			doSelectConstraint();
			this.setCursor(oldCursor);
		}
		else if ("ZoomIn".equals(e.getActionCommand()))
		{
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			doZoomIn();
			this.setCursor(oldCursor);
		}
		else if ("ZoomOut".equals(e.getActionCommand()))
		{
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			doZoomOut();
			this.setCursor(oldCursor);
		}
		else if ("Fit".equals(e.getActionCommand()))
		{
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			doFit();
			this.setCursor(oldCursor);
		}
	}

	// --------------------------------------------------
	// support functions
	// --------------------------------------------------
	private void refreshContext()
	{
		// Parses every field, whatever operation is selected, and either stores its value or sets
		// its error flag. hasErrors later reports only the flags that the chosen operation needs.
		// Existence checks pass showMessage=false, so bad ids or levels set flags silently, while
		// unparseable numbers still show a dialog here.
		try
		{
			NetworkContext context = controller.getContext();
			// Clears all flags left from the previous refresh, so a field that has been corrected
			// no longer blocks Compute.
			context.resetErrors();

			// Link Level
			if (linkLevelField.getText() == null || linkLevelField.getText().trim().equals(""))
			{
				context.setLinkLevelError();
			}
			else
			{
				String str = linkLevelField.getText();
				if (str != null) str = str.trim();
				try
				{
					// Integer.valueOf unboxes to int. The level is stored only if the context
					// reports that it exists.
					int value = Integer.valueOf(str);
					if (linkLevelExists(value, false)) context.setLinkLevel(value);
					else context.setLinkLevelError();
				}
				catch (NumberFormatException e)
				{
					JOptionPane.showMessageDialog(null, "Invalid number: " + str, "Analysis information Error", JOptionPane.ERROR_MESSAGE);
					context.setLinkLevelError();
				}
			}

			// Start Node
			if (startNodeIdField.getText() == null || startNodeIdField.getText().trim().equals(""))
			{
				context.setStartNodeError();
			}
			else
			{
				String str = startNodeIdField.getText();
				if (str != null) str = str.trim();
				try
				{
					int pos = str.indexOf("@");
					if (pos != -1)
					{
						long linkId = Long.parseLong(str.substring(0, pos).trim());
						double p = Double.parseDouble(str.substring(pos + 1).trim());

						if (linkIDExists(linkId, false) && validValue(p, 0.0, 1.0, false))
						{
							context.setStartLinkId(linkId);
							context.setStartPercentage(p);
							context.setStartNodeId(-1L);
						}
						else context.setStartNodeError();
					}
					else
					{
						// A plain node id overwrites startNodeId but leaves any earlier link id
						// and percentage in the context unchanged.
						long nodeID = Long.parseLong(str);
						if (nodeIDExists(nodeID, false)) context.setStartNodeId(nodeID);
						else context.setStartNodeError();
					}
				}
				catch (NumberFormatException e)
				{
					JOptionPane.showMessageDialog(null, "Invalid number: " + str, "Analysis information Error", JOptionPane.ERROR_MESSAGE);
					context.setStartNodeError();
				}
			}

			// End Node
			if (endNodeIdField.getText() == null || endNodeIdField.getText().trim().equals(""))
			{
				context.setEndNodeError();
			}
			else
			{
				String str = endNodeIdField.getText();
				if (str != null) str = str.trim();
				try
				{
					// Same link-or-node parsing as the start node, writing the end* setters
					// instead.
					int pos = str.indexOf("@");
					if (pos != -1)
					{
						long linkId = Long.parseLong(str.substring(0, pos).trim());
						double p = Double.parseDouble(str.substring(pos + 1).trim());

						if (linkIDExists(linkId, false) && validValue(p, 0.0, 1.0, false))
						{
							context.setEndLinkId(linkId);
							context.setEndPercentage(p);
							context.setEndNodeId(-1L);
						}
						else context.setEndNodeError();
					}
					else
					{
						long nodeID = Long.parseLong(str);
						if (nodeIDExists(nodeID, false)) context.setEndNodeId(nodeID);
						else context.setEndNodeError();
					}
				}
				catch (NumberFormatException e)
				{
					JOptionPane.showMessageDialog(null, "Invalid number: " + str, "Analysis information Error", JOptionPane.ERROR_MESSAGE);
					context.setEndNodeError();
				}
			}

			// Number Of Neighbors
			if (numNeighborsField.getText() == null || numNeighborsField.getText().trim().equals(""))
			{
				context.setNumNeighborsError();
			}
			else
			{
				String str = numNeighborsField.getText();
				if (str != null) str = str.trim();
				try
				{
					// Must be a whole number greater than zero; "0", "-3" and "2.5" all end in
					// setNumNeighborsError.
					int value = Integer.valueOf(str);
					if (value > 0) context.setNumNeighbors(value);
					else context.setNumNeighborsError();
				}
				catch (NumberFormatException e)
				{
					JOptionPane.showMessageDialog(null, "Invalid number: " + str, "Analysis information Error", JOptionPane.ERROR_MESSAGE);
					context.setNumNeighborsError();
				}
			}

			// Within Cost
			if (withinCostField.getText() == null || withinCostField.getText().trim().equals(""))
			{
				context.setWithinCostError();
			}
			else
			{
				String str = withinCostField.getText();
				if (str != null) str = str.trim();
				try
				{
					// Any positive double is stored; zero and negative values set the error flag.
					double value = Double.valueOf(str);
					if (value > 0) context.setWithinCost(value);
					else context.setWithinCostError();
				}
				catch (NumberFormatException e)
				{
					JOptionPane.showMessageDialog(null, "Invalid number: " + str, "Analysis information Error", JOptionPane.ERROR_MESSAGE);
					context.setWithinCostError();
				}
			}

			// Analysis Operation
			context.setOperation(getAnalysisOperation());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String msg = e.getMessage();
			if (msg == null || msg.equals("")) msg = e.getClass().getName();
			JOptionPane.showMessageDialog(this, msg, "Network Context Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	// Maps the dropdown index to the operation code (one of NetworkContext's ANALYSIS_* codes, or -1 if none)
	private int getAnalysisOperation()
	{
		// Stays -1 when no entry is selected or the index falls outside 0..7. hasErrors and
		// doSelectOperation have no case for -1, so they do nothing for it.
		int operation = -1;
		switch (analysisDropdown.getSelectedIndex())
		{
			case 0:
				operation = NetworkContext.ANALYSIS_SHORTEST_PATH;
				break;
			case 1:
				operation = NetworkContext.ANALYSIS_SHORTEST_PATH_ASTAR;
				break;
			case 2:
				operation = NetworkContext.ANALYSIS_NEAREST_NEIGHBORS;
				break;
			case 3:
				operation = NetworkContext.ANALYSIS_NEAREST_REACHING_NEIGHBORS;
				break;
			case 4:
				operation = NetworkContext.ANALYSIS_WITHIN_COST;
				break;
			case 5:
				operation = NetworkContext.ANALYSIS_WITHIN_REACHING_COST;
				break;
			case 6:
				operation = NetworkContext.ANALYSIS_TRACE_OUT;
				break;
			case 7:
				operation = NetworkContext.ANALYSIS_TRACE_IN;
				break;
		}
		return operation;
	}

	/**
	 * Relies on actionPerformed having just run refreshContext, so the context holds the current
	 * operation and error flags. Only when no relevant flag is set does it analyze, redraw the map
	 * and show the result text. A failure at any step is shown in one dialog.
	 */
	private void doCompute()
	{
		try
		{
			NetworkContext context = controller.getContext();
			if (hasErrors(context) == true) return;

			context.analyze();
			controller.repaintAnalysisResult();
			controller.showResultText();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String msg = e.getMessage();
			if (msg == null || msg.equals("")) msg = e.getClass().getName();
			JOptionPane.showMessageDialog(this, msg, "Analysis Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns true if any field needed by the current operation is flagged. An operation code with
	 * no matching case, such as -1, returns false.
	 */
	private boolean hasErrors(NetworkContext context)
	{
		int operation = context.getOperation();

		boolean hasErrors = false;
		// Each failing field gets its own dialog. Codes without checks below, such as Trace Out and
		// Trace In, return false.
		switch (operation)
		{
			case NetworkContext.ANALYSIS_SHORTEST_PATH:
			case NetworkContext.ANALYSIS_SHORTEST_PATH_ASTAR:
			{
				if (context.hasStartNodeError())
				{
					hasErrors = true;
					JOptionPane.showMessageDialog(this, "Start Node Error", "Analysis Error", JOptionPane.ERROR_MESSAGE);
				}
				if (context.hasEndNodeError())
				{
					hasErrors = true;
					JOptionPane.showMessageDialog(this, "End Node Error", "Analysis Error", JOptionPane.ERROR_MESSAGE);
				}
				break;
			}
			case NetworkContext.ANALYSIS_NEAREST_NEIGHBORS:
			case NetworkContext.ANALYSIS_NEAREST_REACHING_NEIGHBORS:
			{
				if (context.hasStartNodeError())
				{
					hasErrors = true;
					JOptionPane.showMessageDialog(this, "Start Node Error", "Analysis Error", JOptionPane.ERROR_MESSAGE);
				}
				if (context.hasNumNeighborsError())
				{
					hasErrors = true;
					JOptionPane.showMessageDialog(this, "Number Of Neighbors Error", "Analysis Error", JOptionPane.ERROR_MESSAGE);
				}
				break;
			}
			case NetworkContext.ANALYSIS_WITHIN_COST:
			case NetworkContext.ANALYSIS_WITHIN_REACHING_COST:
			{
				if (context.hasStartNodeError())
				{
					hasErrors = true;
					JOptionPane.showMessageDialog(this, "Start Node Error", "Analysis Error", JOptionPane.ERROR_MESSAGE);
				}
				if (context.hasWithinCostError())
				{
					hasErrors = true;
					JOptionPane.showMessageDialog(this, "Within Cost Error", "Analysis Error", JOptionPane.ERROR_MESSAGE);
				}
				break;
			}
			case NetworkContext.ANALYSIS_TRACE_OUT:
			case NetworkContext.ANALYSIS_TRACE_IN:
			{
				break;
			}
		}
		return hasErrors;
	}

	private void doMain()
	{
		// Network info is closed before switching to the data source panel.
		controller.closeNetworkInfo();
		controller.displayDataSourcePanel();
	}

	private void doResultText()
	{
		controller.showResultText();
	}

	private void doPartitionMBR()
	{
		try
		{
			// Loads partition MBRs into the context and then redraws them. Any exception is
			// reported in a dialog instead of being thrown.
			controller.getContext().readPartitionMBRs(1);
			controller.repaintPartitionMBRs();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String msg = e.getMessage();
			if (msg == null || msg.equals("")) msg = e.getClass().getName();
			JOptionPane.showMessageDialog(this, msg, "Analysis Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void doSelectOperation()
	{
		// Each branch hides all parameter rows and then shows only the fields that the operation
		// reads. The link level row and the constraint row are never hidden by
		// hideAllAnalysisInfo, so they stay as they were.
		switch (getAnalysisOperation())
		{
			case NetworkContext.ANALYSIS_SHORTEST_PATH:
			case NetworkContext.ANALYSIS_SHORTEST_PATH_ASTAR:
			{
				hideAllAnalysisInfo();

				startNodeIdLabel.setVisible(true);
				startNodeIdField.setVisible(true);
				startNodeIdField.setEditable(true);

				endNodeIdLabel.setVisible(true);
				endNodeIdField.setVisible(true);
				endNodeIdField.setEditable(true);

				// Shows the constraint row only when the dropdown holds at least one real
				// constraint besides the placeholder.
				if (constraintDropdown.getItemCount() > 1)
				{
					constraintLabel.setVisible(true);
					constraintDropdown.setVisible(true);
				}

				revalidate();
				break;
			}
			case NetworkContext.ANALYSIS_NEAREST_NEIGHBORS:
			case NetworkContext.ANALYSIS_NEAREST_REACHING_NEIGHBORS:
			{
				hideAllAnalysisInfo();

				startNodeIdLabel.setVisible(true);
				startNodeIdField.setVisible(true);
				startNodeIdField.setEditable(true);

				numNeighborsLabel.setVisible(true);
				numNeighborsField.setVisible(true);
				numNeighborsField.setEditable(true);

				if (constraintDropdown.getItemCount() > 1)
				{
					constraintLabel.setVisible(true);
					constraintDropdown.setVisible(true);
				}

				revalidate();
				break;
			}
			case NetworkContext.ANALYSIS_WITHIN_COST:
			case NetworkContext.ANALYSIS_WITHIN_REACHING_COST:
			{
				hideAllAnalysisInfo();

				startNodeIdLabel.setVisible(true);
				startNodeIdField.setVisible(true);
				startNodeIdField.setEditable(true);

				withinCostLabel.setVisible(true);
				withinCostField.setVisible(true);
				withinCostField.setEditable(true);

				if (constraintDropdown.getItemCount() > 1)
				{
					constraintLabel.setVisible(true);
					constraintDropdown.setVisible(true);
				}

				revalidate();
				break;
			}
			case NetworkContext.ANALYSIS_TRACE_OUT:
			case NetworkContext.ANALYSIS_TRACE_IN:
			{
				hideAllAnalysisInfo();

				startNodeIdLabel.setVisible(true);
				startNodeIdField.setVisible(true);
				startNodeIdField.setEditable(true);

				// The trace operations also show the Within Cost field, even though hasErrors
				// checks no field for them.
				withinCostLabel.setVisible(true);
				withinCostField.setVisible(true);
				withinCostField.setEditable(true);

				if (constraintDropdown.getItemCount() > 1)
				{
					constraintLabel.setVisible(true);
					constraintDropdown.setVisible(true);
				}

				revalidate();
				break;
			}
		}
	}

	private void doSelectConstraint()
	{
		// Choosing the placeholder at index 0 passes its text to setConstraintName like any other
		// item.
		String selectedConstraint = (String) constraintDropdown.getSelectedItem();
		controller.getContext().setConstraintName(selectedConstraint);
	}

	private void doZoomIn()
	{
		try
		{
			double[] currentMBR = controller.getContext().getCurrentMapMBR();
			if (currentMBR == null) return;

			// A scale below 1 shrinks the visible extent around its centre, which enlarges the
			// map.
			double zoomScale = 0.5; // Zoom in

			// Retrieve zoomed points
			double[] zoomedMBR = zoom(currentMBR, zoomScale);
			if (zoomedMBR == null) return;

			controller.getContext().mvZoomRequest(zoomedMBR);
			controller.repaintAnalysisResult();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String msg = e.getMessage();
			if (msg == null || msg.equals("")) msg = e.getClass().getName();
			JOptionPane.showMessageDialog(this, msg, "Zoom Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void doFit()
	{
		try
		{
			// Zooms to the bounds of the last analysis result. It does nothing while the context
			// has no result MBR.
			double[] analysisMBR = controller.getContext().getAnalysisResultMBR();
			if (analysisMBR == null) return;

			controller.getContext().mvZoomRequest(analysisMBR);
			controller.repaintAnalysisResult();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String msg = e.getMessage();
			if (msg == null || msg.equals("")) msg = e.getClass().getName();
			JOptionPane.showMessageDialog(this, msg, "Fit Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void doZoomOut()
	{
		try
		{
			double[] currentMBR = controller.getContext().getCurrentMapMBR();
			if (currentMBR == null) return;

			// A scale of 2 doubles the extent around the same centre, showing more of the map.
			double zoomScale = 2.0; // Zoom out

			// Retrieve zoomed points
			double[] zoomedMBR = zoom(currentMBR, zoomScale);
			if (zoomedMBR == null) return;

			controller.getContext().mvZoomRequest(zoomedMBR);
			controller.repaintAnalysisResult();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String msg = e.getMessage();
			if (msg == null || msg.equals("")) msg = e.getClass().getName();
			JOptionPane.showMessageDialog(this, msg, "Zoom Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private double[] zoom(double[] mbr, double scale)
	{
		// Expects {minX, minY, maxX, maxY}. A negative scale returns null, and a scale of 0
		// collapses the box to its centre point.
		if (mbr == null || scale < 0) return null;

		// Math.abs keeps the result ordered min-to-max even if the corners come in swapped.
		double w = Math.abs(mbr[2] - mbr[0]); // MaxX - MinX
		double h = Math.abs(mbr[3] - mbr[1]); // MaxY - MinY
		double centerX = (mbr[0] + mbr[2]) / 2;
		double centerY = (mbr[1] + mbr[3]) / 2;

		// Example: mbr {0, 0, 10, 4} with scale 0.5 gives w=10, h=4 and centre (5, 2), so the
		// result is {2.5, 1, 7.5, 3}. With scale 2 it gives {-5, -2, 15, 6}.
		double[] zoomMBR = new double[4];
		zoomMBR[0] = centerX - scale * w / 2; // MinX
		zoomMBR[1] = centerY - scale * h / 2; // MinY
		zoomMBR[2] = centerX + scale * w / 2; // MaxX
		zoomMBR[3] = centerY + scale * h / 2; // MaxY

		return zoomMBR;
	}

	// --------------------------------------------------
	// action function
	// --------------------------------------------------
	private void hideAllAnalysisInfo()
	{
		// Changes visibility only; editable flags and the constraint row are left as they are.
		startNodeIdLabel.setVisible(false);
		startNodeIdField.setVisible(false);

		endNodeIdLabel.setVisible(false);
		endNodeIdField.setVisible(false);

		numNeighborsLabel.setVisible(false);
		numNeighborsField.setVisible(false);

		withinCostLabel.setVisible(false);
		withinCostField.setVisible(false);
	}

	/**
	 * Loads the metadata into the context, reporting any error in a dialog.
	 */
	public void doShowNetworkInfo()
	{
		try
		{
			controller.getContext().getNetworkInfo();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String msg = e.getMessage();
			if (msg == null || msg.equals("")) msg = e.getClass().getName();
			JOptionPane.showMessageDialog(this, msg, "Show Network Information Error", JOptionPane.ERROR_MESSAGE);
		}
		// Outside the try, so the info view opens even after getNetworkInfo has failed.
		controller.showNetworkInfo();
	}

	// utility
	public void refresh()
	{
		// Re-reads the name from the context, for use after the context changes.
		networkNameField.setText(controller.getContext().getNetworkName() + " (click for metadata)");

		// Only a spatial network has partition MBRs to show.
		partitionMBRButton.setEnabled(controller.getContext().isSpatialNetwork());
	}

	/**
	 * showMessage is true when called from focus listeners, for immediate feedback. It is false
	 * from refreshContext, whose failures are reported later by hasErrors.
	 */
	private boolean nodeIDExists(long nodeID, boolean showMessage)
	{
		if (controller.getContext().isNodeExists(nodeID) == false)
		{
			if (showMessage) JOptionPane.showMessageDialog(this, "Node: " + nodeID + " does not exist!", "Analysis information Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	private boolean linkIDExists(long linkID, boolean showMessage)
	{
		if (controller.getContext().isLinkExists(linkID) == false)
		{
			if (showMessage) JOptionPane.showMessageDialog(this, "Link: " + linkID + " does not exist!", "Analysis information Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	private boolean linkLevelExists(int level, boolean showMessage)
	{
		if (controller.getContext().isLinkLevelExists(level) == false)
		{
			if (showMessage) JOptionPane.showMessageDialog(this, "Link Level: " + level + " does not exist!", "Analysis information Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Both bounds are inclusive, so with [0, 1] the values 0.0 and 1.0 pass and 1.01 fails.
	 */
	private boolean validValue(double val, double min, double max, boolean showMessage)
	{
		if (val > max || val < min)
		{
			if (showMessage) JOptionPane.showMessageDialog(this, "Value: " + val + " out of range " + "[ " + min + "," + max + " ]",
					"Analysis information Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds the list from context.getConstraintMap() and reselects index 0. Unlike in the
	 * constructor, the SelectConstraint listener is attached at this point, so these changes can
	 * raise actions that run refreshContext and doSelectConstraint.
	 */
	public void updateConstraintNames(NetworkContext context)
	{
		HashMap map = context.getConstraintMap();
		constraintDropdown.removeAllItems();
		constraintDropdown.addItem("Select Constraint");
		if (map != null)
		{
			// A null map leaves only the placeholder, and doSelectOperation then keeps the
			// constraint row hidden.
			for (Iterator iter = map.keySet().iterator(); iter.hasNext();)
			{
				Object name = iter.next();
				constraintDropdown.addItem(name);
			}
		}
		constraintDropdown.setSelectedIndex(0);
	}
}
