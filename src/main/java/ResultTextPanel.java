/*
 * Puts the context's result text into a read-only text area that fills the panel. The constructor
 * fills it once, and each refresh replaces the whole text.
 */
import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Shows the context's result text. refresh reads it again after a new analysis.
 */
public class ResultTextPanel extends JPanel
{

  private NetworkController controller;

  private JTextArea resultTextArea = new JTextArea();

  public ResultTextPanel(NetworkController controller) {

    this.controller = controller;

    setLayout(new BorderLayout());

    resultTextArea.setEditable(false);

    add(resultTextArea, BorderLayout.CENTER);

    refresh();
  }

  public void refresh() {

    resultTextArea.setText(controller.getContext().getResultText());
  }

}
