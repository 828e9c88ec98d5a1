// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** A plane mirror. */
public class MirrorTargetType extends TargetType {
}
