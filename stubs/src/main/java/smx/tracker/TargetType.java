// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** The kind of target the beam follows. */
public abstract class TargetType {
}
