// Stand-in for the tracker's device library (smx.tracker): a simulated tracker, written from the
// apps' calls only. It keeps a state model and computes every answer from it.
package smx.tracker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import smx.tracker.event.AlarmEvent;
import smx.tracker.event.AlarmListener;
import smx.tracker.event.BusyEvent;
import smx.tracker.event.BusyListener;
import smx.tracker.event.ConnectListener;
import smx.tracker.event.DiagnosticEvent;
import smx.tracker.event.DiagnosticListener;
import smx.tracker.event.FactoryBkndMeasureDataEvent;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.tracker.event.MeasureDataEvent;
import smx.tracker.event.MeasureDataListener;
import smx.tracker.event.StatusEvent;
import smx.tracker.event.StatusListener;

/**
 * A simulated tracker. Its starting state is a properties file: the stand-in's tracker.state, or the
 * file that the system property smx.tracker.state names. Keys are tag names (lower case, values in
 * the device's units: micrometres, arc-seconds) and simulation settings (sim.*).
 * <p>
 * Model: an SMR at sim.target.* (m, rad, front face), the back mirror ("zero") at sim.zero.* at the
 * distance zero_mir_dist, the home nest at sim.home.* at the distance tmr_dist. The beam points in a
 * direction; light returns from a reflector whose offset on the position sensor (PSD) is within
 * range, while the laser is on, the shutter open and the operator has not broken the beam. Tracking
 * keeps the beam centred. The interferometer (IFM) distance is lost with the return; the ADM sets
 * it again in ADM mode, home, "moveto zero" and "sd" set it otherwise.
 * <p>
 * Operator controls for the host and tests: set, alarm, status, diagnostic, breakBeam, restoreBeam,
 * trigger, failNext, log.
 */
public class Tracker {

	private static final int NONE = 0, SMR = 1, MIRROR = 2;
	private static final int LOG_SIZE = 10000, BUFFER_SIZE = 1000;

	private final Object lock = new Object();
	private final Map<String, String> state = new HashMap<String, String>();
	private final List<String> log = new LinkedList<String>();
	private final Random random = new Random();
	private final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "Tracker events"));
	private final Timer timer = new Timer("Tracker timer", true);

	private final List<BusyListener> busyListeners = new CopyOnWriteArrayList<BusyListener>();
	private final List<ConnectListener> connectListeners = new CopyOnWriteArrayList<ConnectListener>();
	private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
	private final List<AlarmListener> alarmListeners = new CopyOnWriteArrayList<AlarmListener>();
	private final List<DiagnosticListener> diagnosticListeners = new CopyOnWriteArrayList<DiagnosticListener>();
	private final List<MeasureDataListener> measureListeners = new CopyOnWriteArrayList<MeasureDataListener>();
	private final List<FactoryBkndMeasureDataListener> bkndListeners =
		new CopyOnWriteArrayList<FactoryBkndMeasureDataListener>();

	private final List<Alarm> alarms = new ArrayList<Alarm>();
	private final List<Status> statuses = new ArrayList<Status>();
	private final List<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
	private final TreeSet<Integer> activeAlarms = new TreeSet<Integer>();
	private final TreeSet<Integer> operatorStatuses = new TreeSet<Integer>();
	private TreeSet<Integer> activeStatuses = new TreeSet<Integer>();
	private final Map<String, TrackerException> failures = new HashMap<String, TrackerException>();
	private final ExtTempType[] tempTypes = new ExtTempType[8];
	private final AlarmType[] tempAlarms = new AlarmType[8];

	private final Stream foreground = new Stream(false), background = new Stream(true);
	private boolean blocking, bkndBlocking;
	private DistanceMode distanceMode;
	private double beamAz, beamZe, ifmOffset, slewAz, slewZe;
	private long slewTime, slewEnd;
	private boolean ifmValid = true;
	private int busy, aborts, triggers, diagnosticId;
	/** The host's part: told when an app asks to be closed. */
	Runnable onStopApplication;

	/** A tracker in the starting state of the state file. */
	public Tracker() {
		this(new Properties());
	}

	/** A tracker in the starting state of the state file, with these keys replaced. */
	public Tracker(Properties overrides) {
		Properties file = new Properties();
		String name = System.getProperty("smx.tracker.state");
		try (InputStream in = name != null ? new FileInputStream(name) : Tracker.class.getResourceAsStream("tracker.state")) {
			file.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the tracker state " + name, e);
		}
		file.putAll(overrides);
		for (String key : file.stringPropertyNames())
			state.put(key.toLowerCase(Locale.ROOT), file.getProperty(key).trim());
		distanceMode = "adm".equals(text("sim.distance_mode")) ? new InterferometerSetByADM() : new InterferometerOnly();
		for (int i = 0; i < 8; i++) {
			String type = text("sim.ext_temp." + (i + 1));
			tempTypes[i] = "air".equals(type) ? new AirExtTemp() : "material".equals(type) ? new MaterialExtTemp() : new NullExtTemp();
			tempAlarms[i] = new NullAlarm();
		}
		for (int n : numbers("sim.alarms")) {
			activeAlarms.add(n);
			alarms.add(new Alarm(n, true));
		}
		for (int n : numbers("sim.statuses"))
			operatorStatuses.add(n);
		for (int n : numbers("sim.diagnostics"))
			diagnostics.add(new Diagnostic(n, ++diagnosticId));
		synchronized (lock) {
			double[] target = target();
			beamAz = target[1];
			beamZe = target[2];
			if (number("laser.int_output") == 1)
				laser(true); // a laser that starts warming locks after sim.laser_warmup_ms
			update();
		}
	}

	// ---------------------------------------------------------------- access, blocking, control

	/** Granted to this client, again and again, unless the operator has another client hold it (sim.lock). */
	public void setExclusiveAccess() throws TrackerException {
		call("setExclusiveAccess");
		synchronized (lock) {
			if (number("sim.lock") != 0)
				throw new InterfaceBusyException("another client holds exclusive access");
		}
	}

	public void clearExclusiveAccess() throws TrackerException {
		call("clearExclusiveAccess");
	}

	public boolean getBlocking() {
		synchronized (lock) {
			return blocking;
		}
	}

	public void setBlocking(boolean blocking) throws TrackerException {
		call("setBlocking " + blocking);
		synchronized (lock) {
			this.blocking = blocking;
		}
	}

	/** Ends the operations that are waiting now with AbortedException. */
	public void abort() {
		record("abort");
		synchronized (lock) {
			aborts++;
			lock.notifyAll();
		}
	}

	public void stopApplication(String appName) throws TrackerException {
		call("stopApplication " + appName);
		if (onStopApplication != null)
			onStopApplication.run();
	}

	/** Factory sign-in needs a password this stand-in has none of: never granted. */
	public boolean factoryPrivilege() throws TrackerException {
		call("factoryPrivilege");
		return false;
	}

	/** A raw controller command. */
	public void command(String cmd, int timeoutMs) throws TrackerException {
		StringTokenizer words = new StringTokenizer(cmd.toLowerCase(Locale.ROOT));
		String verb = words.hasMoreTokens() ? words.nextToken() : "";
		String arg = words.hasMoreTokens() ? words.nextToken() : "";
		boolean motion = verb.equals("moveto") || verb.equals("sd");
		begin("command " + cmd);
		try {
			pause(number(motion ? "sim.motion_ms" : "sim.command_ms"));
			synchronized (lock) {
				if (verb.equals("user") && !arg.equals("user"))
					throw new TrackerException("331 Password required for " + arg);
				if (verb.equals("pass"))
					throw new TrackerException("530 Login incorrect");
				if (verb.equals("shutter") && number("sim.shutter_jammed") == 0)
					put("shutter_state.int_output", arg.equals("open") ? 1 : 0);
				if (verb.equals("settime"))
					put("sim.clock_offset", parse(arg) - System.currentTimeMillis() / 1000.0);
				if (verb.equals("servo"))
					put("motor_state.int_output", arg.equals("on") ? 1 : 0);
				if (verb.equals("laser"))
					laser(arg.equals("on"));
				if (verb.equals("admop"))
					admop(arg);
				if (verb.equals("moveto") || verb.equals("slew"))
					needMotors();
				if (verb.equals("moveto") && arg.equals("zero"))
					aimAtZero(next(words).equals("b"));
				else if (verb.equals("moveto"))
					aim(parse(arg), parse(next(words)));
				if (verb.equals("slew"))
					slew(parse(arg), parse(next(words)), words.hasMoreTokens() ? parse(next(words)) : 0.5);
				if (verb.equals("sd"))
					setDistance(arg);
				update();
			}
		} finally {
			end();
		}
	}

	// ---------------------------------------------------------------- listeners

	/**
	 * The listener also gets one event of the present state, later, on another thread, when no command
	 * and no measurement (foreground) is under way: a measurement that started while the listener was
	 * away is not announced again.
	 */
	public void addBusyListener(BusyListener l) {
		record("addBusyListener");
		if (!busyListeners.contains(l))
			busyListeners.add(l);
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (lock) {
					if (busy == 0 && !foreground.running && busyListeners.contains(l))
						post(busyEvent(), l);
				}
			}
		}, (long) number("sim.busy_event_delay_ms"));
	}

	public void removeBusyListener(BusyListener l) {
		record("removeBusyListener");
		busyListeners.remove(l);
	}

	public void addConnectListener(ConnectListener l) {
		add(connectListeners, l);
	}

	public void removeConnectListener(ConnectListener l) {
		connectListeners.remove(l);
	}

	public void addStatusListener(StatusListener l) {
		add(statusListeners, l);
	}

	public void removeStatusListener(StatusListener l) {
		statusListeners.remove(l);
	}

	public void addAlarmListener(AlarmListener l) {
		add(alarmListeners, l);
	}

	public void removeAlarmListener(AlarmListener l) {
		alarmListeners.remove(l);
	}

	public void addDiagnosticListener(DiagnosticListener l) {
		add(diagnosticListeners, l);
	}

	public void removeDiagnosticListener(DiagnosticListener l) {
		diagnosticListeners.remove(l);
	}

	public void addMeasureDataListener(MeasureDataListener l) {
		add(measureListeners, l);
	}

	public void removeMeasureDataListener(MeasureDataListener l) {
		measureListeners.remove(l);
	}

	public void addFactoryBkndMeasureDataListener(FactoryBkndMeasureDataListener l) {
		add(bkndListeners, l);
	}

	public void removeFactoryBkndMeasureDataListener(FactoryBkndMeasureDataListener l) {
		bkndListeners.remove(l);
	}

	// ---------------------------------------------------------------- histories

	public Alarm[] alarmHistory() throws TrackerException {
		call("alarmHistory");
		return history(alarms).toArray(new Alarm[0]);
	}

	public Diagnostic[] diagnosticHistory() throws TrackerException {
		call("diagnosticHistory");
		return history(diagnostics).toArray(new Diagnostic[0]);
	}

	public Status[] statusHistory() throws TrackerException {
		call("statusHistory");
		return history(statuses).toArray(new Status[0]);
	}

	// ---------------------------------------------------------------- tags

	public Object[] readOneTimeData(DataTag[] tags) throws TrackerException {
		call("readOneTimeData" + names(tags));
		synchronized (lock) {
			update();
			return values(tags);
		}
	}

	public void writeOneTimeData(DataTag[] tags, Object[] values) throws TrackerException {
		begin("writeOneTimeData" + names(tags));
		try {
			synchronized (lock) {
				for (int i = 0; i < tags.length; i++) {
					String name = tags[i].getName().toLowerCase(Locale.ROOT);
					if (!state.containsKey(name))
						throw new TrackerException("Tag cannot be written: " + name);
					state.put(name, String.valueOf(((Number) values[i]).doubleValue()));
				}
				update();
			}
		} finally {
			end();
		}
	}

	// ---------------------------------------------------------------- measurements

	public void startMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException {
		call("startMeasure " + describe(cfg) + names(tags));
		foreground.start(cfg, tags);
	}

	public MeasureData[] readMeasureData(int n) throws TrackerException {
		call("readMeasureData " + n);
		return foreground.read(n, getBlocking(), MeasureData.class).toArray(new MeasureData[0]);
	}

	public void stopMeasure() throws TrackerException {
		call("stopMeasure");
		foreground.stop();
	}

	public void startMeasurePoint(MeasureCfg cfg) throws TrackerException {
		call("startMeasurePoint " + describe(cfg));
		foreground.start(cfg, null);
	}

	public MeasurePointData[] readMeasurePointData(int n) throws TrackerException {
		call("readMeasurePointData " + n);
		return foreground.read(n, getBlocking(), MeasurePointData.class).toArray(new MeasurePointData[0]);
	}

	public void stopMeasurePoint() throws TrackerException {
		call("stopMeasurePoint");
		foreground.stop();
	}

	public void setFactoryBkndMeasureBlocking(boolean blocking) throws TrackerException {
		call("setFactoryBkndMeasureBlocking " + blocking);
		synchronized (lock) {
			bkndBlocking = blocking;
		}
	}

	public boolean getFactoryBkndMeasureBlocking() throws TrackerException {
		synchronized (lock) {
			return bkndBlocking;
		}
	}

	public boolean factoryBkndMeasureInProgress() throws TrackerException {
		call("factoryBkndMeasureInProgress");
		synchronized (lock) {
			return background.running;
		}
	}

	public void startFactoryBkndMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException {
		call("startFactoryBkndMeasure " + describe(cfg) + names(tags));
		background.start(cfg, tags);
	}

	public MeasureData[] readFactoryBkndMeasureData(int n) throws TrackerException {
		return background.read(n, getFactoryBkndMeasureBlocking(), MeasureData.class).toArray(new MeasureData[0]);
	}

	public void stopFactoryBkndMeasure() throws TrackerException {
		call("stopFactoryBkndMeasure");
		background.stop();
	}

	public void startFactoryBkndMeasurePoint(MeasureCfg cfg) throws TrackerException {
		call("startFactoryBkndMeasurePoint " + describe(cfg));
		background.start(cfg, null);
	}

	public MeasurePointData[] readFactoryBkndMeasurePointData(int n) throws TrackerException {
		return background.read(n, getFactoryBkndMeasureBlocking(), MeasurePointData.class).toArray(new MeasurePointData[0]);
	}

	public void stopFactoryBkndMeasurePoint() throws TrackerException {
		call("stopFactoryBkndMeasurePoint");
		background.stop();
	}

	// ---------------------------------------------------------------- state and configuration

	public boolean admCapable() throws TrackerException {
		call("admCapable");
		synchronized (lock) {
			return number("adm_state.int_output") == 1;
		}
	}

	public boolean trackingOn() throws TrackerException {
		call("trackingOn");
		synchronized (lock) {
			return tracking();
		}
	}

	public boolean motorsOn() throws TrackerException {
		call("motorsOn");
		synchronized (lock) {
			return number("motor_state.int_output") == 1;
		}
	}

	public boolean backsightOrientation() throws TrackerException {
		call("backsightOrientation");
		synchronized (lock) {
			return backsight();
		}
	}

	public DistanceMode distanceMeasureMode() throws TrackerException {
		call("distanceMeasureMode");
		synchronized (lock) {
			return distanceMode;
		}
	}

	public void changeDistanceMeasureMode(DistanceMode mode) throws TrackerException {
		begin("changeDistanceMeasureMode " + mode.getClass().getSimpleName());
		try {
			synchronized (lock) {
				if (mode instanceof InterferometerSetByADM && number("adm_state.int_output") != 1)
					throw new TrackerException("No ADM in this tracker");
				distanceMode = mode;
				update();
			}
		} finally {
			end();
		}
	}

	/** Target codes (target.int_output): 1 mirror, 2 a 0.5" SMR, 3 a 7/8" SMR, else sim.target.diameter. */
	public TargetType targetType() throws TrackerException {
		call("targetType");
		synchronized (lock) {
			int code = (int) number("target.int_output");
			return code == 1 || code == 4 ? new MirrorTargetType()
				: new SMRTargetType(code == 2 ? 0.0127 : code == 3 ? 0.022225 : number("sim.target.diameter"));
		}
	}

	public void changeTargetType(TargetType type) throws TrackerException {
		begin("changeTargetType " + type.getClass().getSimpleName());
		try {
			synchronized (lock) {
				if (type instanceof SMRTargetType) {
					double d = ((SMRTargetType) type).getDiameter();
					put("target.int_output", d == 0.0127 ? 2 : d == 0.022225 ? 3 : 0);
					if (d != 0.0127 && d != 0.022225)
						put("sim.target.diameter", d);
				} else
					put("target.int_output", 1);
			}
		} finally {
			end();
		}
	}

	public void changeTrackingState(boolean on) throws TrackerException {
		begin("changeTrackingState " + on);
		try {
			synchronized (lock) {
				put("control_mode.int_output", on ? 0 : 1);
				update();
			}
		} finally {
			end();
		}
	}

	public void changeMotorState(boolean on) throws TrackerException {
		begin("changeMotorState " + on);
		try {
			pause(number("sim.command_ms"));
			synchronized (lock) {
				put("motor_state.int_output", on ? 1 : 0);
				update();
			}
		} finally {
			end();
		}
	}

	public int numExternalTempSensors() throws TrackerException {
		call("numExternalTempSensors");
		return (int) number("sim.ext_temp.sensors");
	}

	public ExtTempType externalTempType(int sensor) throws TrackerException {
		call("externalTempType " + sensor);
		synchronized (lock) {
			return tempTypes[sensor(sensor)];
		}
	}

	public void changeExternalTempType(int sensor, ExtTempType type) throws TrackerException {
		call("changeExternalTempType " + sensor + " " + type.getClass().getSimpleName());
		synchronized (lock) {
			tempTypes[sensor(sensor)] = type;
		}
	}

	public AlarmType alarmCfg(int sensor) throws TrackerException {
		call("alarmCfg " + sensor);
		synchronized (lock) {
			return tempAlarms[sensor(sensor)];
		}
	}

	public void changeAlarmCfg(int sensor, AlarmType type) throws TrackerException {
		call("changeAlarmCfg " + sensor + " " + type);
		synchronized (lock) {
			tempAlarms[sensor(sensor)] = type;
		}
	}

	// ---------------------------------------------------------------- motion

	/** Finds the motors' index marks: motors that need it (state 2) are on afterwards. */
	public void initialize() throws TrackerException {
		begin("initialize");
		try {
			synchronized (lock) {
				if (number("motor_state.int_output") == 0)
					throw new TrackerException("Motors off");
			}
			pause(number("sim.motion_ms"));
			synchronized (lock) {
				put("motor_state.int_output", 1);
				update();
			}
		} finally {
			end();
		}
	}

	/** The SMR is in the home nest (at tmr_dist): the beam goes there in the given sight and the distance is set. */
	public void home(boolean backsight) throws TrackerException {
		begin("home " + backsight);
		try {
			move();
			synchronized (lock) {
				put("sim.target.distance", number(backsight ? "tmr_dist_back.output" : "tmr_dist.output") / 1e6);
				put("sim.target.azimuth", number("sim.home.azimuth"));
				put("sim.target.zenith", number("sim.home.zenith"));
				put("fb_sight_mode.int_output", backsight ? 1 : 0);
				beamAz = number("sim.home.azimuth");
				beamZe = number("sim.home.zenith");
				ifmValid = true;
				ifmOffset = 0;
				update();
			}
		} finally {
			end();
		}
	}

	/** The other face aims at the same point: the encoders read azimuth + pi and the zenith negated. */
	public void toggleSightOrientation() throws TrackerException {
		begin("toggleSightOrientation");
		try {
			move();
			synchronized (lock) {
				put("fb_sight_mode.int_output", backsight() ? 0 : 1);
				update();
			}
		} finally {
			end();
		}
	}

	public void search(double radius) throws TrackerException {
		search(radius, Double.NaN);
	}

	/** Looks for a reflector within radius (m) of the beam; throws when none is found. */
	public void search(double radius, double approxDistance) throws TrackerException {
		begin("search " + radius + (Double.isNaN(approxDistance) ? "" : " " + approxDistance));
		try {
			move();
			synchronized (lock) {
				double[] zero = zero(), target = target();
				double toZero = offAxis(zero) * zero[0], toTarget = offAxis(target) * target[0];
				double[] found = Math.min(toZero, toTarget) > radius ? null : toZero < toTarget ? zero : target;
				if (found == null || !light())
					throw new TrackerException("Search failed: no target found");
				beamAz = found[1];
				beamZe = found[2];
				update();
			}
		} finally {
			end();
		}
	}

	/** Points the beam (angles of the present sight, rad). */
	public void move(double azimuth, double zenith, double distance, boolean relative) throws TrackerException {
		begin("move " + azimuth + " " + zenith + " " + distance + " " + relative);
		try {
			move();
			synchronized (lock) {
				// The distance and relative arguments are ignored in this stub, so the beam always
				// goes to the given absolute angles; the device library's move instead turns by
				// these angles from the present direction when relative is true.
				aim(azimuth, zenith);
				update();
			}
		} finally {
			end();
		}
	}

	// ---------------------------------------------------------------- operator controls

	/**
	 * Sets a tag (device units) or a sim.* setting. A computed tag that is set keeps that value until
	 * it is set to "-". When the SMR moves (sim.target.*) a tracking beam follows it.
	 */
	public void set(String name, String value) {
		record("operator set " + name + " " + value);
		synchronized (lock) {
			String key = name.toLowerCase(Locale.ROOT);
			boolean follow = key.startsWith("sim.target.") && tracking() && reflector() == SMR;
			if (value.equals("-"))
				state.remove(key);
			else
				state.put(key, value);
			if (follow) {
				double[] target = target();
				beamAz = target[1];
				beamZe = target[2];
			}
			update();
		}
	}

	public void alarm(int number, boolean on) {
		record("operator alarm " + number + " " + on);
		synchronized (lock) {
			if (on ? activeAlarms.add(number) : activeAlarms.remove(number)) {
				Alarm a = new Alarm(number, on);
				alarms.add(a);
				for (AlarmListener l : alarmListeners)
					post(() -> l.alarmChanged(new AlarmEvent(this, a)));
			}
		}
	}

	public void status(int code, boolean on) {
		record("operator status " + code + " " + on);
		synchronized (lock) {
			if (on)
				operatorStatuses.add(code);
			else
				operatorStatuses.remove(code);
			update();
		}
	}

	public void diagnostic(int code) {
		record("operator diagnostic " + code);
		synchronized (lock) {
			Diagnostic d = new Diagnostic(code, ++diagnosticId);
			diagnostics.add(d);
			for (DiagnosticListener l : diagnosticListeners)
				post(() -> l.diagnosticReported(new DiagnosticEvent(this, d)));
		}
	}

	public void breakBeam() {
		set("sim.beam_broken", "1");
	}

	public void restoreBeam() {
		set("sim.beam_broken", "0");
	}

	/** The external trigger: starts or continues measurements that wait for it. */
	public void trigger() {
		record("operator trigger");
		synchronized (lock) {
			triggers++;
			lock.notifyAll();
		}
	}

	/** The next call whose log entry starts with prefix throws this exception. */
	public void failNext(String prefix, TrackerException e) {
		record("operator fail " + prefix);
		synchronized (lock) {
			failures.put(prefix, e);
		}
	}

	/** The calls and commands received, oldest first. */
	public List<String> log() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	// ---------------------------------------------------------------- the model

	private boolean tracking() {
		return number("control_mode.int_output") == 0;
	}

	private boolean backsight() {
		return number("fb_sight_mode.int_output") == 1;
	}

	private boolean light() {
		return number("laser.int_output") != 0 && number("shutter_state.int_output") == 1
			&& number("sim.beam_broken") == 0;
	}

	/** {distance m, azimuth, zenith} of the SMR, front face. */
	private double[] target() {
		return new double[] { number("sim.target.distance"), number("sim.target.azimuth"), number("sim.target.zenith") };
	}

	private double[] zero() {
		return new double[] { number("zero_mir_dist.output") / 1e6, number("sim.zero.azimuth"), number("sim.zero.zenith") };
	}

	/**
	 * Offset of the beam from a reflector on the PSD, in units of its half size (smr_scale_up): {x, y}.
	 * The lever is quad_work_dist + zero_mir_dist for the back mirror, twice the range for the SMR.
	 */
	private double[] psd(int reflector) {
		double[] r = reflector == MIRROR ? zero() : target();
		double length = reflector == MIRROR ? number("quad_work_dist.output") + number("zero_mir_dist.output") : 2 * r[0] * 1e6;
		double scale = number("smr_scale_up.output");
		return new double[] { Math.tan(Math.IEEEremainder(beamAz - r[1], 2 * Math.PI) * Math.sin(r[2])) * length / scale,
			Math.tan(beamZe - r[2]) * length / scale };
	}

	private boolean onPsd(int reflector) {
		double[] p = psd(reflector);
		return Math.abs(p[0]) <= 1 && Math.abs(p[1]) <= 1;
	}

	/** The reflector that returns the beam: NONE, SMR or MIRROR. */
	private int reflector() {
		if (!light())
			return NONE;
		return onPsd(SMR) ? SMR : onPsd(MIRROR) ? MIRROR : NONE;
	}

	private double[] reflectorPosition() {
		return reflector() == MIRROR ? zero() : target();
	}

	/** Angle (rad) between the beam and the direction of r. */
	private double offAxis(double[] r) {
		double[] a = unit(beamAz, beamZe), b = unit(r[1], r[2]);
		return Math.acos(Math.max(-1, Math.min(1, a[0] * b[0] + a[1] * b[1] + a[2] * b[2])));
	}

	private static double[] unit(double az, double ze) {
		return new double[] { Math.sin(ze) * Math.cos(az), Math.sin(ze) * Math.sin(az), Math.cos(ze) };
	}

	/** Brings the model up to date after a change: slew, tracking, distance, statuses. */
	private void update() {
		long now = System.currentTimeMillis();
		if (slewTime != 0) {
			long until = Math.min(now, slewEnd);
			double dt = (until - slewTime) / 1000.0, sign = backsight() ? -1 : 1;
			beamAz += slewAz * dt;
			beamZe += sign * slewZe * dt;
			slewTime = until < slewEnd ? until : 0;
		}
		int r = reflector();
		if (r != NONE && tracking() && number("motor_state.int_output") == 1) {
			double[] p = reflectorPosition();
			beamAz = p[1];
			beamZe = p[2];
		}
		if (r == NONE)
			ifmValid = false;
		else if (!ifmValid && r == SMR && distanceMode instanceof InterferometerSetByADM && number("adm_state.int_output") == 1) {
			ifmValid = true;
			ifmOffset = 0;
		}
		TreeSet<Integer> now2 = new TreeSet<Integer>(operatorStatuses);
		long laser = (long) number("laser.int_output");
		if (laser == 0)
			now2.add(14);
		else if (laser != 2)
			now2.add(3);
		if (number("motor_state.int_output") == 0)
			now2.add(6);
		if (number("shutter_state.int_output") == 0)
			now2.add(13);
		if (r == NONE && light())
			now2.add(11);
		if (r != NONE && !ifmValid)
			now2.add(2);
		for (int code = 1; code <= Math.max(last(now2), last(activeStatuses)); code++)
			if (now2.contains(code) != activeStatuses.contains(code)) {
				Status s = new Status(code, now2.contains(code));
				statuses.add(s);
				for (StatusListener l : statusListeners)
					post(() -> l.statusChanged(new StatusEvent(this, s)));
			}
		activeStatuses = now2;
	}

	private static int last(TreeSet<Integer> set) {
		return set.isEmpty() ? 0 : set.last();
	}

	/** Value of a tag in device units: set in the state, or computed from the model. */
	private double value(String name) throws TrackerException {
		String key = name.toLowerCase(Locale.ROOT);
		if (state.containsKey(key))
			return number(key);
		int r = reflector();
		boolean seen = r != NONE, distance = seen && ifmValid && number("laser.int_output") == 2;
		double[] p = seen ? reflectorPosition() : new double[] { 0, beamAz, beamZe };
		double[] face = face(p[1], p[2]);
		double arcsec = 180 / Math.PI * 3600, noise = number("sim.noise.angle") * arcsec;
		switch (key) {
		case "az.output": case "az_corrected.output":
			return face[0] * arcsec + noise(noise);
		case "el.output": case "el_corrected.output":
			return face[1] * arcsec + noise(noise);
		case "dist.output": case "dist_corrected.output":
			return (p[0] + ifmOffset + noise(number("sim.noise.distance"))) * 1e6;
		case "az.status": case "el.status": case "az_corrected.status": case "el_corrected.status":
			return seen ? 0 : 4;
		case "dist.status": case "dist_corrected.status":
			return distance ? 0 : 4;
		case "az_motor_in.output":
			return face(beamAz, beamZe)[0] * arcsec + noise(noise);
		case "el_motor_in.output":
			return face(beamAz, beamZe)[1] * arcsec + noise(noise);
		case "az_motor_in.status": case "el_motor_in.status":
			return number("motor_state.int_output") == 0 ? 1 : 0;
		case "quad_a_up.output": case "quad_b_up.output": case "quad_c_up.output": case "quad_d_up.output":
			return quad(key.charAt(5) - 'a', r);
		}
		throw new TrackerException("Unknown tag: " + name);
	}

	/** A PSD quadrant: a quarter of the returned power, shared by the beam's offset (a/c: x, b/d: y). */
	private double quad(int q, int r) {
		double dark = number("sim.quad_dark") + noise(number("sim.noise.quad"));
		if (r == NONE)
			return dark;
		double[] p = psd(r);
		double power = number("hene_baseline_int.output") * number(r == SMR ? "sim.return.smr" : "sim.return.mirror");
		return dark + power / 4 * (1 + (q < 2 ? 1 : -1) * p[q % 2]);
	}

	/** Angles of a front-face direction as the present sight's encoders read them. */
	private double[] face(double az, double ze) {
		return backsight() ? new double[] { Math.IEEEremainder(az + Math.PI, 2 * Math.PI), -ze } : new double[] { az, ze };
	}

	private Object[] values(DataTag[] tags) throws TrackerException {
		Object[] values = new Object[tags.length];
		for (int i = 0; i < tags.length; i++)
			values[i] = tags[i].box(value(tags[i].getName()));
		return values;
	}

	private MeasurePointData point() {
		int r = reflector();
		double[] p = r != NONE ? reflectorPosition() : new double[] { 0, beamAz, beamZe };
		double[] face = face(p[1], p[2]);
		double angle = number("sim.noise.angle");
		boolean valid = r != NONE && ifmValid && number("laser.int_output") == 2;
		return new MeasurePointData(valid ? 0 : 4, p[0] + ifmOffset + noise(number("sim.noise.distance")),
			face[0] + noise(angle), face[1] + noise(angle), now());
	}

	private void aim(double az, double ze) {
		double[] front = face(az, ze);
		beamAz = front[0];
		beamZe = front[1];
	}

	private void aimAtZero(boolean backsight) {
		put("fb_sight_mode.int_output", backsight ? 1 : 0);
		beamAz = number("sim.zero.azimuth");
		beamZe = number("sim.zero.zenith");
		ifmValid = true;
		ifmOffset = 0;
	}

	private void slew(double az, double ze, double seconds) {
		update();
		slewAz = az;
		slewZe = ze;
		slewTime = System.currentTimeMillis();
		slewEnd = slewTime + (long) (seconds * 1000);
		if (az == 0 && ze == 0)
			slewTime = 0;
	}

	/** "sd d", "sd d!": the distance is d; "sd ?", "sd d?": the ADM sets it. */
	private void setDistance(String arg) throws TrackerException {
		if (reflector() == NONE)
			throw new TrackerException("No target");
		if (arg.endsWith("?") && number("adm_state.int_output") != 1)
			throw new TrackerException("No ADM in this tracker");
		ifmOffset = arg.endsWith("?") ? 0 : parse(arg.replace("!", "")) - reflectorPosition()[0];
		ifmValid = true;
	}

	private void laser(boolean on) {
		if (on && number("laser.int_output") == 2)
			return;
		put("laser.int_output", on ? 1 : 0);
		if (on)
			timer.schedule(new TimerTask() {
				public void run() {
					synchronized (lock) {
						if (number("laser.int_output") == 1) {
							put("laser.int_output", 2);
							update();
						}
					}
				}
			}, (long) number("sim.laser_warmup_ms"));
	}

	/** ADM operations refresh the ADM tags from sim.adm.* with their noise. */
	private void admop(String op) throws TrackerException {
		if (number("adm_state.int_output") != 1)
			throw new TrackerException("No ADM in this tracker");
		boolean back = reflector() != NONE;
		if (op.equals("refint"))
			put("adm_ref_intensity.output", number("sim.adm.ref_intensity") + noise(0.01));
		if (op.equals("measint"))
			put("adm_meas_intensity.output", back ? number("sim.adm.meas_intensity") + noise(0.01) : 0);
		if (op.equals("fineraw"))
			put("adm_last_fine_raw.output", number("sim.adm.fine_raw") + noise(number("sim.noise.adm_fine")));
		if (op.equals("coarseraw"))
			put("adm_last_crs_raw.output", number("sim.adm.coarse_raw") + noise(number("sim.noise.adm_coarse")));
	}

	private void needMotors() throws TrackerException {
		if (number("motor_state.int_output") != 1)
			throw new TrackerException("Motors off");
	}

	/** The time a motion takes, after checking the motors. */
	private void move() throws TrackerException {
		synchronized (lock) {
			needMotors();
		}
		pause(number("sim.motion_ms"));
	}

	// ---------------------------------------------------------------- plumbing

	private void record(String entry) {
		synchronized (log) {
			log.add(entry);
			if (log.size() > LOG_SIZE)
				log.remove(0);
		}
	}

	/** Logs a call and throws the failure the operator set for it. */
	private void call(String entry) throws TrackerException {
		record(entry);
		synchronized (lock) {
			for (String prefix : failures.keySet())
				if (entry.startsWith(prefix))
					throw failures.remove(prefix);
		}
	}

	/** A command starts: busy until end(). */
	private void begin(String entry) throws TrackerException {
		call(entry);
		synchronized (lock) {
			busy++;
			fireBusy();
		}
	}

	private void end() {
		synchronized (lock) {
			busy--;
			fireBusy();
		}
	}

	private void fireBusy() {
		BusyEvent e = busyEvent();
		for (BusyListener l : busyListeners)
			post(e, l);
	}

	private BusyEvent busyEvent() {
		return new BusyEvent(this, busy > 0, foreground.running, background.running);
	}

	private void post(BusyEvent e, BusyListener l) {
		post(() -> l.stateChanged(e));
	}

	/** Events go out in order on the tracker's event thread, outside the lock. */
	private void post(Runnable r) {
		events.execute(() -> {
			try {
				r.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		});
	}

	/** Waits ms milliseconds; abort() ends the wait with AbortedException. */
	private void pause(double ms) throws TrackerException {
		synchronized (lock) {
			int seen = aborts;
			long end = System.currentTimeMillis() + (long) ms;
			for (long left = (long) ms; left > 0; left = end - System.currentTimeMillis()) {
				waitLock(left);
				if (aborts != seen)
					throw new AbortedException();
			}
		}
	}

	private void waitLock(long ms) {
		try {
			lock.wait(Math.max(1, ms));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private <T> void add(List<T> listeners, T l) {
		record("add" + l.getClass().getInterfaces()[0].getSimpleName());
		if (!listeners.contains(l))
			listeners.add(l);
	}

	private <T> List<T> history(List<T> list) throws TrackerException {
		synchronized (lock) {
			if (list.isEmpty())
				throw new NoDataAvailableException();
			return new ArrayList<T>(list);
		}
	}

	private int sensor(int sensor) throws TrackerException {
		if (sensor < 1 || sensor > 8)
			throw new TrackerException("No external temperature sensor " + sensor);
		return sensor - 1;
	}

	private void put(String key, double value) {
		state.put(key, String.valueOf(value));
	}

	private double number(String key) {
		String v = state.get(key);
		return v == null || v.isEmpty() ? 0 : Double.parseDouble(v);
	}

	private String text(String key) {
		String v = state.get(key);
		return v == null ? "" : v.toLowerCase(Locale.ROOT);
	}

	private List<Integer> numbers(String key) {
		List<Integer> list = new ArrayList<Integer>();
		for (StringTokenizer t = new StringTokenizer(text(key), " ,"); t.hasMoreTokens();)
			list.add(Integer.valueOf(t.nextToken()));
		return list;
	}

	private static String next(StringTokenizer words) {
		return words.hasMoreTokens() ? words.nextToken() : "";
	}

	private static double parse(String s) throws TrackerException {
		try {
			return Double.parseDouble(s.replace("!", ""));
		} catch (RuntimeException e) {
			throw new TrackerException("Bad command argument: " + s);
		}
	}

	private double noise(double bound) {
		return bound * (2 * random.nextDouble() - 1);
	}

	/** The tracker's clock (s since 1970 UTC): the PC's, off by sim.clock_offset until "settime s". */
	private double now() {
		return System.currentTimeMillis() / 1000.0 + number("sim.clock_offset");
	}

	private static String names(DataTag[] tags) {
		StringBuilder b = new StringBuilder();
		for (DataTag t : tags)
			b.append(' ').append(t.getName());
		return b.toString();
	}

	private static String describe(MeasureCfg cfg) {
		return cfg.samples + " " + cfg.filter.getClass().getSimpleName() + " " + cfg.start.getClass().getSimpleName()
			+ " " + cfg.next.getClass().getSimpleName();
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	/** A measurement stream (foreground or factory background) on its own thread. */
	private final class Stream implements Runnable {

		private final boolean bknd;
		private final LinkedList<Object> buffer = new LinkedList<Object>();
		private MeasureCfg cfg;
		private DataTag[] tags;
		/**
		 * A background listener hears of new data again only once it has read: the apps read on the
		 * event thread the count of the latest event, so every further queued event would wait there.
		 */
		private boolean running, producing, announced;
		private int run;

		Stream(boolean bknd) {
			this.bknd = bknd;
		}

		void start(MeasureCfg cfg, DataTag[] tags) throws TrackerException {
			synchronized (lock) {
				if (tags != null)
					values(tags); // unknown tags fail here
				this.cfg = cfg;
				this.tags = tags;
				buffer.clear();
				running = producing = true;
				announced = false;
				run++;
				lock.notifyAll();
				daemon(this, bknd ? "Tracker factory background measure" : "Tracker measure").start();
				fireBusy();
			}
		}

		void stop() {
			synchronized (lock) {
				if (!running)
					return;
				running = producing = false;
				buffer.clear();
				run++;
				lock.notifyAll();
				fireBusy();
			}
		}

		<T> List<T> read(int n, boolean blocking, Class<T> type) throws TrackerException {
			synchronized (lock) {
				int seen = aborts;
				while (blocking && buffer.size() < n && producing) {
					waitLock(1000);
					if (aborts != seen)
						throw new AbortedException();
				}
				if (buffer.isEmpty())
					throw new NoDataAvailableException();
				if (!type.isInstance(buffer.getFirst()))
					throw new TrackerException("No " + type.getSimpleName() + " measurement running");
				List<T> list = new ArrayList<T>();
				while (list.size() < n && !buffer.isEmpty())
					list.add(type.cast(buffer.removeFirst()));
				announced = false;
				return list;
			}
		}

		public void run() {
			int mine;
			MeasureCfg cfg;
			synchronized (lock) {
				mine = run;
				cfg = this.cfg;
			}
			try {
				if (cfg.start instanceof ExternalStartTrigger && !awaitTrigger(mine))
					return;
				while (true) {
					long started = System.currentTimeMillis();
					if (!sleep(mine, started + (long) (1000 * cfg.samples / number("sim.sample_rate"))))
						return;
					int count;
					double[] at;
					boolean announce;
					synchronized (lock) {
						if (run != mine)
							return;
						update();
						buffer.add(tags != null ? new MeasureData(values(tags), now()) : point());
						if (buffer.size() > BUFFER_SIZE)
							buffer.removeFirst();
						count = buffer.size();
						at = position();
						announce = !(bknd && announced);
						announced |= !bkndListeners.isEmpty(); // unheard data is announced again
					}
					if (announce)
						for (Object l : bknd ? bkndListeners : measureListeners)
							if (bknd)
								((FactoryBkndMeasureDataListener) l).dataAvailable(new FactoryBkndMeasureDataEvent(Tracker.this, count));
							else
								((MeasureDataListener) l).dataAvailable(new MeasureDataEvent(Tracker.this, count));
					if (cfg.next instanceof IntervalTrigger) {
						if (!sleep(mine, started + (long) (1000 * ((IntervalTrigger) cfg.next).seconds)))
							return;
					} else if (cfg.next instanceof DistanceTrigger) {
						if (!awaitMove(mine, at, ((DistanceTrigger) cfg.next).meters))
							return;
					} else if (!(cfg.next instanceof ExternalContinueTrigger) || !awaitTrigger(mine))
						return;
				}
			} catch (TrackerException e) {
				e.printStackTrace();
			} finally {
				synchronized (lock) {
					if (run == mine)
						producing = false;
					lock.notifyAll();
				}
			}
		}

		/** Cartesian position of the reflector (m). */
		private double[] position() {
			double[] p = reflectorPosition(), u = unit(p[1], p[2]);
			return new double[] { p[0] * u[0], p[0] * u[1], p[0] * u[2] };
		}

		private boolean sleep(int mine, long until) {
			synchronized (lock) {
				for (long left = until - System.currentTimeMillis(); run == mine && left > 0; left = until - System.currentTimeMillis())
					waitLock(left);
				return run == mine;
			}
		}

		private boolean awaitTrigger(int mine) {
			synchronized (lock) {
				int seen = triggers;
				while (run == mine && triggers == seen)
					waitLock(1000);
				return run == mine;
			}
		}

		private boolean awaitMove(int mine, double[] from, double meters) {
			synchronized (lock) {
				while (run == mine) {
					update();
					double[] p = position();
					if (Math.sqrt(Math.pow(p[0] - from[0], 2) + Math.pow(p[1] - from[1], 2) + Math.pow(p[2] - from[2], 2)) >= meters)
						return true;
					waitLock(20);
				}
				return false;
			}
		}
	}
}
