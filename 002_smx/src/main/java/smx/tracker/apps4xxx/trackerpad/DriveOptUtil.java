/*
 * Runs the pad's target search and background-measure commands for the drive dialogs. Each command
 * array is sent to the pad thread, and the caller waits for the reply. Every command array starts
 * with a command code and an exclusive-access flag, followed by its arguments, and every reply
 * carries an exception or null in its first element. A search takes two transactions: the first
 * reads the search data and keeps exclusive access, and the second either searches or sends a NOP
 * that releases it. A caller sets the static parentDialog and useEstimatedRange before
 * searchTarget, and searchTarget resets both when the search ends.
 */
package smx.tracker.apps4xxx.trackerpad;

import java.awt.Component;
import java.awt.Frame;
import java.text.ParseException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import smx.tracker.DataTag;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;
import smx.tracker.apps4xxx.utility.GlassComponent;
import smx.tracker.apps4xxx.utility.TrackerExceptionString;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.utility.UnitsConversion;

/**
 * What the drive dialogs share: a target search, and the start and stop of their background
 * measurement. Each command goes through the pad thread, and its response is waited for.
 */
public class DriveOptUtil {

  /**
   * The drive dialog that asked for the next search. It gets the wait cursor while the search
   * runs, and is forgotten afterwards.
   */
  private static JDialog parentDialog = null;

  /**
   * Preselects the estimated distance in the next search dialog. It is cleared after that search.
   */
  static boolean useEstimatedRange = false;

public static void setParentDialog( JDialog dialog ) { parentDialog = dialog; }

/**
 * The SearchCfg constructor reads this flag to preset its check box, and searchTarget resets it to
 * false however the search ends.
 */
public static void setUseEstimatedRangeFlag( boolean flag ) { useEstimatedRange = flag; }

/**
 * Reads the current distance, lets the user set the search parameters and searches. A cancelled
 * dialog sends a NOP instead, so that exclusive access is released either way.
 */
public static void searchTarget( TrackerPadThread padThread, Frame frame, Tracker trk,
                                 UnitsConversion lengthUnits ) {

  // The dialog is copied to a local so that the same dialog gets both the wait state and its
  // reset, even though the field is cleared in finally.
  JDialog dialog = parentDialog;
  setSearchState( dialog, true );
  try {
    // KEEP_EXCLUSIVE_ACCESS_AT_END holds access while the user fills in the dialog, and every path
    // below ends with a command that sends CLEAR to give it back.
    Object[] reply = transaction( padThread, new Object[] { new Integer( TrackerPadThread.GET_SEARCH_DATA ),
                                                             new Integer( TrackerPadThread.KEEP_EXCLUSIVE_ACCESS_AT_END ) } );
    // On a read error no search dialog is shown, and the NOP only releases the access the first
    // command kept.
    if ( reply[0] != null ) {
          // Errors go to the drive dialog when there is one, and otherwise to the frame.
          showError( dialog != null ? dialog : frame, reply[0] );
          transaction( padThread, new Object[] { new Integer( TrackerPadThread.NOP ),
                                                 new Integer( TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END ) } );
          return;
          }
    // This dialog is modal, so the constructor returns once the user closes it; reply[2] holds the
    // current distance that SearchCfg offers as the estimate.
    SearchCfg sc = new SearchCfg( frame, TrackerPad.res.getString( "Search_Config" ), true, lengthUnits,
                                  (Object[]) reply[2] );
    Object[] command;
    if ( sc.paramsSet() ) {
          // The estimated range is sent as a fourth element only when the box was ticked;
          // otherwise the command carries just the radius.
          if ( sc.useEstimatedRange() )
                command = new Object[] { new Integer( TrackerPadThread.SEARCH ),
                                         new Integer( TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END ),
                                         new Double( sc.searchRadius() ), new Double( sc.estimatedRange() ) };
          else
                command = new Object[] { new Integer( TrackerPadThread.SEARCH ),
                                         new Integer( TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END ),
                                         new Double( sc.searchRadius() ) };
          }
    else command = new Object[] { new Integer( TrackerPadThread.NOP ),
                                  new Integer( TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END ) };
    // The second reply is checked only so that its error can be shown; nothing is returned to the
    // caller.
    reply = transaction( padThread, command );
    if ( reply[0] != null ) showError( dialog != null ? dialog : frame, reply[0] );
    }
  finally {
    // This runs even when a step throws, so the dialog never stays in the wait state, and the next
    // search starts with no parent and no preset estimate.
    setSearchState( dialog, false );
    parentDialog = null;
    useEstimatedRange = false;
    }
  }

/**
 * Starts the background measurement of the tags for the listener.
 * @return the pad thread's response; its first element is the exception, or null.
 */
public static Object[] startBkndMeasure( TrackerPadThread padThread, DataTag[] tags,
                                         FactoryBkndMeasureDataListener listener ) {

  // Unlike the first search command, this one releases exclusive access as soon as it is done.
  return transaction( padThread, new Object[] { new Integer( TrackerPadThread.START_BKND_MEASURE ),
                                                new Integer( TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END ), listener, tags } );
  }

/**
 * Stops the background measurement of the listener.
 * @return the pad thread's response; its first element is the exception, or null.
 */
public static Object[] stopBkndMeasure( TrackerPadThread padThread, FactoryBkndMeasureDataListener listener ) {

  return transaction( padThread, new Object[] { new Integer( TrackerPadThread.STOP_BKND_MEASURE ),
                                                new Integer( TrackerPadThread.CLEAR_EXCLUSIVE_ACCESS_AT_END ), listener } );
  }

/**
 * Sends a command and waits for its response.
 */
static Object[] transaction( TrackerPadThread padThread, Object[] command ) {

  // The calling thread waits in receiveResponse until the reply arrives.
  padThread.sendCommand( command );
  return padThread.receiveResponse();
  }

/**
 * Shows a command's error, with the bundle's "Error" as title.
 */
static void showError( Component parent, Object exception ) {

  // The exception must be a TrackerException, or the cast throws.
  TrackerExceptionString.displayErrorToUser( parent, (TrackerException) exception,
                                             TrackerPad.res.getString( "Error" ), "" );
  }

/**
 * Reads a number typed by the user. A text that holds a letter or does not start with a number
 * gets the "Enter_Number" message.
 * @return the number, or null after the message.
 */
static Double parseNumber( Component parent, String text ) {

  try {
      // Any letter is rejected before parsing, so "12a" fails at index 2, and "1E3" fails too
      // because E counts as a letter.
      for ( int i=0 ; i<text.length() ; i++ ) {
            if ( Character.isLetter( text.charAt( i ) ) ) throw new ParseException( text, i );
            }
      // Leading and trailing blanks are trimmed, and form decides which number syntax is accepted.
      return new Double( TrackerPad.form.parse( text.trim() ).doubleValue() );
      }
  catch ( ParseException pe ) {
      JOptionPane.showMessageDialog( parent, TrackerPad.res.getString( "Enter_Number" ),
                                     TrackerPad.res.getString( "Error" ), JOptionPane.ERROR_MESSAGE );
      return null;
      }
  }

/**
 * Puts the drive dialog in the wait state while searching. Manual and visual drive also stop
 * showing angles for that time.
 */
private static void setSearchState( JDialog dialog, boolean searching ) {

  // With no drive dialog set, a search runs without any wait display.
  if ( dialog == null ) return;
  GlassComponent.setWaitState( searching, dialog );
  if ( dialog instanceof ManualDrive ) ((ManualDrive) dialog).setSearchInProgressFlag( searching );
  if ( dialog instanceof VisualDrive ) ((VisualDrive) dialog).setSearchInProgressFlag( searching );
  }
}
