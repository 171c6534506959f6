/*
 * Lays the context's network information out as a two-column grid of label pairs, one row per
 * entry, in the map's own order. refresh clears the panel first so repeated calls never stack
 * rows, then revalidates and repaints it.
 */
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the context's network information as name and value rows. refresh reads it again, so a
 * reloaded configuration shows up.
 */
public class NetworkInfoPanel extends JPanel
{

  private NetworkController controller;

  public NetworkInfoPanel(NetworkController controller) {

    this.controller = controller;

    // Zero rows means any number of rows, so every name and value pair fills one row.
    setLayout(new GridLayout(0, 2));

    refresh();
  }

  public void refresh() {

    removeAll();

    // A failed read leaves the information null, and the panel empty.
    LinkedHashMap<String, String> networkInfo = controller.getContext().getNetworkInfo();

    if (networkInfo != null) {
      for (Map.Entry<String, String> entry : networkInfo.entrySet()) {
        add(new JLabel(entry.getKey()));
        add(new JLabel(entry.getValue()));
      }
    }

    revalidate();

    repaint();
  }

}
