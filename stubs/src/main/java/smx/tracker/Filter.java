// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** How the raw samples of one point are combined. */
public abstract class Filter {
}
