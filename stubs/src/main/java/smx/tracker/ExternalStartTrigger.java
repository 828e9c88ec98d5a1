// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** The measurement starts on the external trigger. */
public class ExternalStartTrigger extends StartTrigger {
}
