// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** An air temperature sensor. */
public class AirExtTemp extends ExtTempType {
}
