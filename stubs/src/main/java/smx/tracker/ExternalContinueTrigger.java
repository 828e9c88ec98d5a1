// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** A point on each external trigger. */
public class ExternalContinueTrigger extends ContinueTrigger {
}
