// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** How the distance is measured. */
public abstract class DistanceMode {
}
