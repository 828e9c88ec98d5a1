// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** Distance by the interferometer alone. */
public class InterferometerOnly extends DistanceMode {
}
