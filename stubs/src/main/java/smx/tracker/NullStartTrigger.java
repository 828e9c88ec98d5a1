// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** The measurement starts at once. */
public class NullStartTrigger extends StartTrigger {
}
