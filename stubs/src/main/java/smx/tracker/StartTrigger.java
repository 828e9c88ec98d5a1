// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** What starts a measurement. */
public abstract class StartTrigger {
}
