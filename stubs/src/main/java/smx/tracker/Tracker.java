// Stand-in for the tracker's device library (smx.tracker): a simulated tracker, written from the
// apps' calls only.
package smx.tracker;

import smx.tracker.event.AlarmListener;
import smx.tracker.event.BusyListener;
import smx.tracker.event.ConnectListener;
import smx.tracker.event.DiagnosticListener;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.tracker.event.MeasureDataListener;
import smx.tracker.event.StatusListener;

/** A simulated tracker (API outline; the simulation follows). */
public class Tracker {

	private boolean blocking, bkndBlocking;

	public void setExclusiveAccess() throws TrackerException {
	}

	public void clearExclusiveAccess() throws TrackerException {
	}

	public boolean getBlocking() {
		return blocking;
	}

	public void setBlocking(boolean blocking) throws TrackerException {
		this.blocking = blocking;
	}

	public void abort() {
	}

	public void stopApplication(String appName) throws TrackerException {
	}

	public boolean factoryPrivilege() throws TrackerException {
		return false;
	}

	public void command(String cmd, int timeoutMs) throws TrackerException {
	}

	public void addBusyListener(BusyListener l) {
	}

	public void removeBusyListener(BusyListener l) {
	}

	public void addConnectListener(ConnectListener l) {
	}

	public void removeConnectListener(ConnectListener l) {
	}

	public void addStatusListener(StatusListener l) {
	}

	public void removeStatusListener(StatusListener l) {
	}

	public void addAlarmListener(AlarmListener l) {
	}

	public void removeAlarmListener(AlarmListener l) {
	}

	public void addDiagnosticListener(DiagnosticListener l) {
	}

	public void removeDiagnosticListener(DiagnosticListener l) {
	}

	public void addMeasureDataListener(MeasureDataListener l) {
	}

	public void removeMeasureDataListener(MeasureDataListener l) {
	}

	public void addFactoryBkndMeasureDataListener(FactoryBkndMeasureDataListener l) {
	}

	public void removeFactoryBkndMeasureDataListener(FactoryBkndMeasureDataListener l) {
	}

	public Alarm[] alarmHistory() throws TrackerException {
		throw new NoDataAvailableException();
	}

	public Diagnostic[] diagnosticHistory() throws TrackerException {
		throw new NoDataAvailableException();
	}

	public Status[] statusHistory() throws TrackerException {
		throw new NoDataAvailableException();
	}

	public Object[] readOneTimeData(DataTag[] tags) throws TrackerException {
		Object[] values = new Object[tags.length];
		for (int i = 0; i < tags.length; i++)
			values[i] = tags[i].box(0);
		return values;
	}

	public void writeOneTimeData(DataTag[] tags, Object[] values) throws TrackerException {
	}

	public void startMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException {
	}

	public MeasureData[] readMeasureData(int n) throws TrackerException {
		throw new NoDataAvailableException();
	}

	public void stopMeasure() throws TrackerException {
	}

	public void startMeasurePoint(MeasureCfg cfg) throws TrackerException {
	}

	public MeasurePointData[] readMeasurePointData(int n) throws TrackerException {
		throw new NoDataAvailableException();
	}

	public void stopMeasurePoint() throws TrackerException {
	}

	public void setFactoryBkndMeasureBlocking(boolean blocking) throws TrackerException {
		bkndBlocking = blocking;
	}

	public boolean getFactoryBkndMeasureBlocking() throws TrackerException {
		return bkndBlocking;
	}

	public boolean factoryBkndMeasureInProgress() throws TrackerException {
		return false;
	}

	public void startFactoryBkndMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException {
	}

	public MeasureData[] readFactoryBkndMeasureData(int n) throws TrackerException {
		throw new NoDataAvailableException();
	}

	public void stopFactoryBkndMeasure() throws TrackerException {
	}

	public void startFactoryBkndMeasurePoint(MeasureCfg cfg) throws TrackerException {
	}

	public MeasurePointData[] readFactoryBkndMeasurePointData(int n) throws TrackerException {
		throw new NoDataAvailableException();
	}

	public void stopFactoryBkndMeasurePoint() throws TrackerException {
	}

	public boolean admCapable() throws TrackerException {
		return true;
	}

	public boolean trackingOn() throws TrackerException {
		return true;
	}

	public boolean motorsOn() throws TrackerException {
		return true;
	}

	public boolean backsightOrientation() throws TrackerException {
		return false;
	}

	public DistanceMode distanceMeasureMode() throws TrackerException {
		return new InterferometerOnly();
	}

	public void changeDistanceMeasureMode(DistanceMode mode) throws TrackerException {
	}

	public TargetType targetType() throws TrackerException {
		return new SMRTargetType(0.0381);
	}

	public void changeTargetType(TargetType type) throws TrackerException {
	}

	public void changeTrackingState(boolean on) throws TrackerException {
	}

	public void changeMotorState(boolean on) throws TrackerException {
	}

	public int numExternalTempSensors() throws TrackerException {
		return 8;
	}

	public ExtTempType externalTempType(int sensor) throws TrackerException {
		return new NullExtTemp();
	}

	public void changeExternalTempType(int sensor, ExtTempType type) throws TrackerException {
	}

	public AlarmType alarmCfg(int sensor) throws TrackerException {
		return new NullAlarm();
	}

	public void changeAlarmCfg(int sensor, AlarmType type) throws TrackerException {
	}

	public void initialize() throws TrackerException {
	}

	public void home(boolean backsight) throws TrackerException {
	}

	public void toggleSightOrientation() throws TrackerException {
	}

	public void search(double radius) throws TrackerException {
	}

	public void search(double radius, double approxDistance) throws TrackerException {
	}

	public void move(double azimuth, double zenith, double distance, boolean relative) throws TrackerException {
	}
}
