// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** The samples of a point are averaged. */
public class AverageFilter extends Filter {
}
