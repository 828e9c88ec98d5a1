// Stand-in for the tracker's device library (smx.tracker.event), written from the apps' calls only.
package smx.tracker.event;

import java.util.EventListener;

public interface MeasureDataListener extends EventListener {

	void dataAvailable(MeasureDataEvent e);
}
