// Stand-in for the tracker's device library (smx.tracker.event), written from the apps' calls only.
package smx.tracker.event;

import java.util.EventObject;

/** The connection to the tracker changed. */
public class ConnectEvent extends EventObject {

	public ConnectEvent(Object source) {
		super(source);
	}
}
