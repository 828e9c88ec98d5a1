// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** A material temperature sensor. */
public class MaterialExtTemp extends ExtTempType {
}
