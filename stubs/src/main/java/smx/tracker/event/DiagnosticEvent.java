// Stand-in for the tracker's device library (smx.tracker.event), written from the apps' calls only.
package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.Diagnostic;

public class DiagnosticEvent extends EventObject {

	private final Diagnostic value;

	public DiagnosticEvent(Object source, Diagnostic value) {
		super(source);
		this.value = value;
	}

	public Diagnostic getDiagnostic() {
		return value;
	}
}
