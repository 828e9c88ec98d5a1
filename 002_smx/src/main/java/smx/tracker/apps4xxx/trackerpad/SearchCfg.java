/*
 * Asks for a search radius and, optionally, an estimated target distance before a search. The
 * constructor fills the radius with the default and the estimate with the current distance from
 * the pad thread's reply. It then presets the check box from DriveOptUtil.useEstimatedRange and
 * shows the dialog. OK parses both numbers, converts them from display units and sets paramsSet.
 * searchTarget then reads paramsSet, useEstimatedRange, searchRadius and estimatedRange to build
 * its SEARCH command.
 */
package smx.tracker.apps4xxx.trackerpad;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import smx.utility.UnitsConversion;

/**
 * Parameter dialog for a target search: the search radius and, if wanted, the estimated distance
 * of the target. Both are shown in display units and returned in internal units (m).
 */

public class SearchCfg extends PadDialog{

  /**
   * The radius offered first, in m.
   */
  static final double DEFAULT_RADIUS = 0.02;

  UnitsConversion lengthUnits;
  /**
   * This stays false after Cancel or a rejected number, and the other results count only when it
   * is true.
   */
  boolean paramsSet = false;
  double searchRadius = 0.0;
  /**
   * The estimate stays at 0.0 unless the box was ticked when OK was pressed.
   */
  double estimatedRange = 0.0;

  JPanel fieldsPanel = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JLabel radiusLabel = new JLabel();
  JTextField radiusText = new JTextField();
  JLabel radiusUnit = new JLabel();
  JCheckBox rangeCheck = new JCheckBox();
  JTextField rangeText = new JTextField();
  JLabel rangeUnit = new JLabel();

  //
  // Constructor: data holds the current dist.output (micrometres).
  //

public SearchCfg( Frame frame, String title, boolean modal, UnitsConversion lengthUnits, Object[] data ) {

    super( frame, title, modal );
    // lengthUnits is set before jbInit, which takes the unit labels from it.
    this.lengthUnits = lengthUnits;
    try {

        jbInit();
        radiusText.setText( lengthUnits.convertToDisplayStr( DEFAULT_RADIUS ) );
        // The value is converted from micrometres to m, e.g. 2500000 µm becomes 2.5 m, before the
        // display conversion.
        rangeText.setText( lengthUnits.convertToDisplayStr( ((Double) data[0]).doubleValue() / 1000000 ) );
        rangeCheck.setSelected( DriveOptUtil.useEstimatedRange );
        // The text box is enabled only while the box is ticked, both here and in the listener in
        // jbInit.
        rangeText.setEnabled( rangeCheck.isSelected() );
        showOver( frame );
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    radiusLabel.setText(TrackerPad.res.getString("Search_Radius"));
    rangeCheck.setText(TrackerPad.res.getString("Use_Estimated_Distance"));
    radiusUnit.setText(lengthUnits.displayName());
    rangeUnit.setText(lengthUnits.displayName());
    radiusText.setColumns(10);
    rangeText.setColumns(10);
    fieldsPanel.setLayout(gridBagLayout1);
    rangeCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { rangeText.setEnabled( rangeCheck.isSelected() ); }
    });
    Insets insets = new Insets(6, 6, 6, 6);
    // The grid has three columns: the label or check box, the text field (the only column that
    // widens) and the unit.
    fieldsPanel.add(radiusLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
    fieldsPanel.add(radiusText, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    fieldsPanel.add(radiusUnit, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
    fieldsPanel.add(rangeCheck, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
    fieldsPanel.add(rangeText, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    fieldsPanel.add(rangeUnit, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
    addFieldsAndButtons(fieldsPanel, "OK");
  }

void okButton_actionPerformed ( ActionEvent e ) {

  // A text that is not a number keeps the dialog open, and nothing is set.
  Double radius = DriveOptUtil.parseNumber( this, radiusText.getText() );
  if ( radius == null ) return;
  // The estimate is parsed only when the box is ticked, so bad text in a disabled field is
  // ignored.
  if ( rangeCheck.isSelected() ) {
        Double range = DriveOptUtil.parseNumber( this, rangeText.getText() );
        if ( range == null ) return;
        // convertFrom turns the typed display value back into m, the unit the search command
        // carries.
        estimatedRange = lengthUnits.convertFrom( range.doubleValue() );
        }
  searchRadius = lengthUnits.convertFrom( radius.doubleValue() );
  paramsSet = true;
  this.dispose();
}

/**
 * @return true only after OK with valid numbers.
 */
public boolean paramsSet() { return paramsSet; }

/**
 * This also checks paramsSet, so a ticked box on a cancelled dialog does not count.
 */
public boolean useEstimatedRange() { return paramsSet && rangeCheck.isSelected(); }

public double searchRadius() { return searchRadius; }

public double estimatedRange() { return estimatedRange; }
}
