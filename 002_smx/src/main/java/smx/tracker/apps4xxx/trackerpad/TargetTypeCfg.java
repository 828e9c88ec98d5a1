/*
 * Lets the user pick the target type from three SMR sizes or a mirror. The constructor selects the
 * radio button that matches the current type, comparing diameters within 1e-9 m, and shows the
 * dialog. OK turns the selected button into a new target type object, and getTargetType then
 * returns it.
 */
package smx.tracker.apps4xxx.trackerpad;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import smx.tracker.MirrorTargetType;
import smx.tracker.SMRTargetType;
import smx.tracker.TargetType;

/**
 * Parameter dialog for the target type: an SMR of 1.5", 7/8" or 1/2", or a mirror.
 */

public class TargetTypeCfg extends PadDialog{

  /**
   * SMR diameters in m, in the order of smrRadios.
   */
  static final double[] SMR_DIAMETERS = { 0.0381, 0.022225, 0.0127 };

  TargetType targetType = null;

  JPanel targetPanel = new JPanel();
  /**
   * Index i here matches SMR_DIAMETERS[i] and the bundle key at i in jbInit; e.g. 1.5 × 0.0254 =
   * 0.0381.
   */
  JRadioButton[] smrRadios = { new JRadioButton(), new JRadioButton(), new JRadioButton() };
  JRadioButton mirrorRadio = new JRadioButton();
  ButtonGroup targetButtonGroup = new ButtonGroup();

  //
  // Constructor: current is the tracker's target type, which is selected first.
  //

public TargetTypeCfg( Frame frame, String title, boolean modal, TargetType current ) {

    super( frame, title, modal );
    try {

        jbInit();
        for ( int i=0 ; i<SMR_DIAMETERS.length ; i++ ) {
              // The diameters are compared with a tolerance, so an SMR whose diameter is none of
              // the three leaves every SMR button unselected.
              smrRadios[i].setSelected( current instanceof SMRTargetType
                                        && Math.abs( ((SMRTargetType) current).getDiameter() - SMR_DIAMETERS[i] ) < 1e-9 );
              }
        mirrorRadio.setSelected( current instanceof MirrorTargetType );
        showOver( frame );
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    String[] smrKeys = { "SMR_1_5_Inch", "SMR_7_8_Inch", "SMR_1_2_Inch" };
    targetPanel.setBorder(BorderFactory.createTitledBorder(TrackerPad.res.getString("Select_Target")));
    // The grid has four rows: the three SMR buttons and the mirror.
    targetPanel.setLayout(new GridLayout(4, 1));
    for ( int i=0 ; i<smrRadios.length ; i++ ) {
      smrRadios[i].setText(TrackerPad.res.getString(smrKeys[i]));
      targetPanel.add(smrRadios[i], null);
      targetButtonGroup.add(smrRadios[i]);
    }
    mirrorRadio.setText(TrackerPad.res.getString("Mirror"));
    targetPanel.add(mirrorRadio, null);
    targetButtonGroup.add(mirrorRadio);
    addFieldsAndButtons(targetPanel, "OK");
  }

void okButton_actionPerformed ( ActionEvent e ) {

  for ( int i=0 ; i<smrRadios.length ; i++ ) {
        // The button group allows at most one selection, so at most one of these assignments
        // happens.
        if ( smrRadios[i].isSelected() ) targetType = new SMRTargetType( SMR_DIAMETERS[i] );
        }
  if ( mirrorRadio.isSelected() ) targetType = new MirrorTargetType();
  this.dispose();
}

/**
 * @return the chosen target type, or null after cancel or when none is chosen.
 */
public TargetType getTargetType() { return targetType; }
}
