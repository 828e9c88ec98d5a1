// Stand-in for the tracker's device library (smx.tracker), written from the apps' calls only.
package smx.tracker;

/** No alarm. */
public class NullAlarm extends AlarmType {
}
