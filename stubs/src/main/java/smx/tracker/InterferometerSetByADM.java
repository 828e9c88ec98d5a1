// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** Interferometer distance, set by the absolute distance meter. */
public class InterferometerSetByADM extends DistanceMode {
}
