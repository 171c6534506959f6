/*
 * Stacks a parameter panel above a result panel in a vertical box and passes controller requests
 * on to them. The isResultAdded flag records whether the result panel is attached, so removeResult
 * can detach it and each repaint call reattaches it first.
 */
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class AnalysisPanel extends JPanel
{

  AnalysisParamPanel paramPanel;
  AnalysisResultPanel resultPanel;

  private NetworkController controller;

  boolean isResultAdded = false;

  public AnalysisPanel(NetworkController controller) {

    setOpaque(true);

    this.controller = controller;

    paramPanel = new AnalysisParamPanel(controller);

    resultPanel = new AnalysisResultPanel(controller);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(paramPanel);

    add(resultPanel);

    isResultAdded = true;

  }

  public void repaintResult() {

    addResult();

    resultPanel.repaintResult();
  }

  public void removeResult() {

    remove(resultPanel);

    isResultAdded = false;
  }

  /**
   * The flag stops repeated repaint calls from adding the result panel again; after removeResult
   * it is appended back below the parameter panel.
   */
  public void addResult() {

    if (!isResultAdded) {
      add(resultPanel);
      isResultAdded = true;
    }

  }

  public void repaintPartitionMBRs() {

    addResult();

    resultPanel.repaintPartitionMBRs();
  }

  public void refresh() {

    if (paramPanel != null)
      paramPanel.refresh();
  }

  public void updateConstraintNames(NetworkContext context) {

    paramPanel.updateConstraintNames(context);
  }

}
