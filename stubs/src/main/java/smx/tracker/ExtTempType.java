// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** What an external temperature sensor measures. */
public abstract class ExtTempType {
}
