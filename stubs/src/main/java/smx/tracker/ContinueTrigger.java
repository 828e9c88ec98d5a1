// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** What takes the next point of a measurement. */
public abstract class ContinueTrigger {
}
