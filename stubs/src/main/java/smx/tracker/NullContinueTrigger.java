// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** One point only. */
public class NullContinueTrigger extends ContinueTrigger {
}
