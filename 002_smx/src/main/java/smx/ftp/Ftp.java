/*
 * An FTP client that logs in over a command connection to port 21 and moves file data over an
 * active-mode data connection, which it opens by listening locally and announcing that port to the
 * server with PORT. Commands go out as single lines, and each reply's leading number is parsed as
 * its code. A thread waiting for a reply polls in short slices so that another thread calling
 * abort can take over the command socket; commandState, responseIsInterrupted and wait/notify on
 * this object coordinate that handoff. A transfer follows a fixed order: sendStart or
 * receiveStart, then any number of typed send or receive calls, then an end call or an abort call.
 * Typed values are written and read big-endian through the DataOutputStream and DataInputStream
 * classes, or little-endian through the smx utility streams, according to the orientation set
 * before the transfer starts.
 */
package smx.ftp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import smx.utility.LittleEndianInputStream;
import smx.utility.LittleEndianOutputStream;

/**
 * One instance holds at most one command connection and at most one data connection, and connect
 * must succeed before any other call.
 */
public class Ftp {
    private static final int COMMAND_PORT                   = 21;

    /**
     * Reply codes compared with the first token of a server reply; within this class
     * OPENING_DATA_CONNECTION, CONNECT_OK, GOODBYE, DATA_PORT_CLOSED and NEED_PASSWORD drive
     * decisions.
     */
    public static final int OPENING_DATA_CONNECTION         = 150;
    public static final int COMMAND_OK                      = 200;
    public static final int CONNECT_OK                      = 220;
    public static final int GOODBYE                         = 221;
    public static final int DATA_PORT_CLOSED                = 226;
    public static final int USER_LOGGED_IN                  = 230;
    public static final int NEED_PASSWORD                   = 331;
    public static final int DATA_PORT_CLOSED_ABNORMALLY     = 426;
    public static final int USER_NOT_LOGGED_IN              = 530;
    public static final int COMMAND_FAILED                  = 556;

    /**
     * Values of commandState. A plain command goes READY, then WAITING_FOR_COMMAND_RESPONSE, then
     * READY again. An abort during a wait goes WAITING_FOR_COMMAND_RESPONSE,
     * WAITING_FOR_OTHER_THREAD_TO_ABORT (set by cmdAbort), THREAD_ABORT_COMPLETE (set by
     * responseOnly), ABORT_COMPLETE (set by cmdAbort), and finally READY (set by abort).
     */
    private static final int READY_FOR_COMMAND              = 0;
    private static final int WAITING_FOR_COMMAND_RESPONSE   = 1;
    private static final int WAITING_FOR_OTHER_THREAD_TO_ABORT = 2;
    private static final int THREAD_ABORT_COMPLETE          = 3;
    private static final int WAITING_FOR_ABORT_RESPONSE     = 4;
    private static final int ABORT_COMPLETE                 = 5;

    /**
     * Milliseconds per read slice in getAbortableResponse, which is how long at most an abort
     * request waits before the blocked reader notices it.
     */
    private static final int COMMAND_POLL_TIMEOUT           = 500;

    private BufferedReader commandInput;
    private BufferedWriter commandOutput;
    private Socket commandSocket;

    /**
     * Set by beginTransfer. The stream fields are filled only when the start reply is 150, and
     * only for the matching direction, so send methods test the output fields and receive methods
     * test the input fields. While dataSocket is non-null, commandOnly refuses every new command.
     */
    private Socket dataSocket;
    private InputStream dataRawInput;
    private OutputStream dataRawOutput;
    private BufferedReader dataTextReader;
    private PrintWriter dataTextWriter;
    private DataInput dataInput;
    private DataOutput dataOutput;

    /**
     * Read and written under this object's monitor, except where cmdAbort clears
     * responseIsInterrupted while the other thread is parked in wait().
     */
    private int commandState = READY_FOR_COMMAND;
    private boolean responseIsInterrupted = false;
    /**
     * Guards against two data calls at once, because the actual I/O runs outside the monitor.
     */
    private boolean dataTransferInProgress = false;
    private boolean isLittleEndianData = false;

    /**
     * Full text of the most recent reply line; flushOldResponses clears it before each command.
     */
    private String lastCommandResponse = null;

    /**
     * The byte order takes effect for the typed streams of transfers started afterwards.
     */
    public Ftp(boolean littleEndian) {
        setDataOrientation(littleEndian);
    }

    public Ftp() {
        this(false);
    }

    /**
     * Parses the first whitespace-separated token, so "230 User logged in" yields 230. A
     * non-numeric token raises FtpProtocolException.
     */
    private int getResponseNum(String response) throws FtpException {
        String token = new StringTokenizer(response).nextToken();
        try {
            return Integer.parseInt(token);
        }
        catch (NumberFormatException e) {
            throw new FtpProtocolException();
        }
    }

    /**
     * A timeout of 0 makes the read block indefinitely. A null line means the server closed the
     * command connection.
     */
    private int getResponse(int timeout) throws IOException, FtpException {
        commandSocket.setSoTimeout(timeout);
        lastCommandResponse = commandInput.readLine();
        if (lastCommandResponse == null) throw new FtpDataSocketException();
        return getResponseNum(lastCommandResponse);
    }

    /**
     * Ignores responseIsInterrupted, and turns every IOException, timeouts included, into
     * FtpIOException; it is used where an abort is already being handled.
     */
    private int getNonAbortableResponse(int timeout) throws FtpException {
        try {
            return getResponse(timeout);
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
    }

    /**
     * A timeout of 0 waits without limit in 500 ms slices. A positive timeout counts down, so 1200
     * gives slices of 500, 500 and 200, after which timeLeft is 0 and FtpNoResponseException is
     * raised. A reply that arrives is returned even if an abort has been flagged.
     */
    private int getAbortableResponse(int timeout) throws FtpException {
        int timeLeft;
        if (timeout != 0) timeLeft = timeout;
        else timeLeft = COMMAND_POLL_TIMEOUT;

        while (true) {
            int pollTimeout = Math.min(timeLeft, COMMAND_POLL_TIMEOUT);
            try {
                return getResponse(pollTimeout);
            }
            catch (InterruptedIOException e) {
                // Between slices, checks whether another thread asked to interrupt this wait.
                if (responseIsInterrupted) throw new FtpAbortedException();
                if (timeout > 0) {
                    timeLeft -= pollTimeout;
                }
                if (0 == timeLeft) throw new FtpNoResponseException();
            }
            catch (IOException e) {
                throw new FtpIOException();
            }
        }
    }

    /**
     * Ends the command with BufferedWriter.newLine and flushes, so it reaches the socket before
     * the reply is awaited.
     */
    private void sendCommand(String command) throws FtpException {
        try {
            commandOutput.write(command);
            commandOutput.newLine();
            commandOutput.flush();
        }
        catch (InterruptedIOException e) {
            throw new FtpNoResponseException();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
    }

    /**
     * Discards as many characters as the socket reports bytes waiting, so a stale reply is not
     * taken as the answer to the next command.
     */
    private void flushOldResponses() throws FtpException {
        lastCommandResponse = null;
        try {
            int size = commandSocket.getInputStream().available();
            if (size > 0) commandInput.skip(size);
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
    }

    public synchronized void setDataOrientation(boolean littleEndian) {
        isLittleEndianData = littleEndian;
    }

    /**
     * Raises an exception if no reply line has been read since the latest command was sent.
     */
    public String getLastResponse() throws FtpException {
        if (null == lastCommandResponse) throw new FtpNoResponseException();
        return lastCommandResponse;
    }

    /**
     * Requires a connection, no open data socket, and the READY state. After it returns, the
     * caller must call responseOnly, or the state stays WAITING_FOR_COMMAND_RESPONSE and every
     * later command is refused as busy.
     */
    public void commandOnly(String command) throws FtpException {
        synchronized (this) {
            if (null == commandSocket) throw new FtpNotConnectedException();
            if ((null != dataSocket) || (READY_FOR_COMMAND != commandState))
                throw new FtpBusyException();

            flushOldResponses();
            sendCommand(command);
            commandState = WAITING_FOR_COMMAND_RESPONSE;
        }
    }

    /**
     * Returns the reply code, or -1 when the wait was cut short by responseIsInterrupted while
     * commandState stayed unchanged, as abortTransfer does. When cmdAbort on another thread has
     * moved the state, this thread hands the command socket over to it and throws
     * FtpAbortedException instead.
     */
    public int responseOnly(int timeout) throws FtpException {
        int result = -1;
        try {
            result = getAbortableResponse(timeout);
        }
        catch (FtpAbortedException e) {
        }
        catch (FtpException e) {
            // On a timeout or I/O error, the server is told to abort. Replies are drained up to
            // 226, errors are ignored, and the original exception is rethrown, unless another
            // thread's abort is waiting, which then goes on as below.
            try {
                sendCommand("abor");
                while (DATA_PORT_CLOSED != getNonAbortableResponse(10000))
                    ;
            }
            catch (Exception e2) {
            }
            // When no other abort is pending, the original timeout or I/O error is rethrown with
            // the state back at READY.
            synchronized (this) {
                if (WAITING_FOR_OTHER_THREAD_TO_ABORT != commandState) {
                    commandState = READY_FOR_COMMAND;
                    throw e;
                }
            }
        }

        // Handoff: THREAD_ABORT_COMPLETE plus notify wakes cmdAbort's loop, and wait() releases
        // the monitor until cmdAbort's finally block calls notify after it has read the 226.
        synchronized (this) {
            if (WAITING_FOR_OTHER_THREAD_TO_ABORT == commandState) {
                synchronized (this) {
                    commandState = THREAD_ABORT_COMPLETE;
                    notify();
                    try {
                        // An InterruptedException is swallowed here, so the abort exception below
                        // is thrown either way.
                        wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
                throw new FtpAbortedException();
            }
            else {
                commandState = READY_FOR_COMMAND;
            }
        }
        return result;
    }

    /**
     * The timeout is in milliseconds, and 0 waits without limit.
     */
    public int command(String command, int timeout) throws FtpException {
        commandOnly(command);
        return responseOnly(timeout);
    }

    /**
     * Returns the code of the last login reply, for example 230 after a 331 password request. The
     * method holds the monitor for the whole login, so abort or disconnect from another thread
     * waits until it returns.
     */
    public synchronized int connect(String host, String user, String pw) throws FtpException {
        if (null != commandSocket) throw new FtpAlreadyConnectedException();

        try {
            commandSocket = new Socket(host, COMMAND_PORT);

            InputStream rawIn = commandSocket.getInputStream();
            OutputStream rawOut = commandSocket.getOutputStream();
            commandInput = new BufferedReader(new InputStreamReader(rawIn));
            commandOutput = new BufferedWriter(new OutputStreamWriter(rawOut));

            // Any greeting other than CONNECT_OK, or none, closes the socket and leaves the object
            // unconnected.
            int greeting = -1;
            // An FtpException here, such as a non-numeric or missing greeting, leaves greeting at
            // -1 and falls into the close path below. An IOException reaches the outer catch
            // instead.
            try {
                greeting = getResponse(10000);
            }
            catch (FtpException e) {
            }
            if (CONNECT_OK != greeting) {
                commandSocket.close();
                commandSocket = null;
                commandInput = null;
                commandOutput = null;
                throw new FtpIOException();
            }

            // disconnect leaves commandState at ABORT_COMPLETE, so a reconnect has to reset it
            // before the login commands are accepted.
            commandState = READY_FOR_COMMAND;
        }
        catch (IOException e) {
            try {
                if (null != commandSocket) commandSocket.close();
            }
            catch (IOException e2) {
            }
            commandSocket = null;
            commandInput = null;
            commandOutput = null;
            throw new FtpIOException();
        }

        // Sent with "user " plus the name as given. The password is sent only when the server
        // answers 331.
        int result = command("user " + user, 10000);

        if (NEED_PASSWORD == result) result = command("pass " + pw, 10000);

        return result;
    }

    /**
     * Builds "port h1,h2,h3,h4,p1,p2" from the first four bytes of the command socket's local
     * address. Java bytes are signed, so -64 becomes 192. Port 50000 splits into 195 and 80,
     * because 195*256 = 49920. The reply code is not checked.
     */
    private void port(int port) throws FtpException {
        byte[] addr = commandSocket.getLocalAddress().getAddress();
        int byte0 = addr[0]; if (byte0 < 0) byte0 += 256;
        int byte1 = addr[1]; if (byte1 < 0) byte1 += 256;
        int byte2 = addr[2]; if (byte2 < 0) byte2 += 256;
        int byte3 = addr[3]; if (byte3 < 0) byte3 += 256;

        StringBuffer portCommand = new StringBuffer();
        portCommand.append("port ");
        portCommand.append(byte0); portCommand.append(",");
        portCommand.append(byte1); portCommand.append(",");
        portCommand.append(byte2); portCommand.append(",");
        portCommand.append(byte3); portCommand.append(",");
        portCommand.append(port/256); portCommand.append(",");
        portCommand.append(port%256);

        command(portCommand.toString(), 10000);
    }

    /**
     * Listens on an ephemeral port with a backlog of 1, announces it, sends the transfer command
     * without waiting, accepts the server's connection within 10 s, and only then reads the start
     * reply, which waits meanwhile in the command socket's buffer. The early busy check refuses
     * before any listener or PORT is created. Only the listener is closed here; the accepted
     * socket stays open for the transfer.
     */
    private int beginTransfer(String command) throws FtpException {
        ServerSocket listener = null;
        if ((null != dataSocket) || (READY_FOR_COMMAND != commandState))
            throw new FtpBusyException();

        try {
            listener = new ServerSocket(0, 1);
            port(listener.getLocalPort());
            commandOnly(command);
            try {
                listener.setSoTimeout(10000);
                dataSocket = listener.accept();
                dataSocket.setReceiveBufferSize(65536);
            }
            catch (Throwable t) {
                // When accept fails, the pending start reply is still consumed so that
                // commandState returns to READY before the error propagates.
                responseOnly(10000);
                throw t;
            }
            return responseOnly(10000);
        }
        catch (IOException e) {
            throw new FtpDataSocketException();
        }
        finally {
            try {
                if (null != listener) listener.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Drops references only; callers close the socket first. Afterwards every send or receive call
     * fails its null check, and commandOnly accepts commands again.
     */
    private void cleanDataSocket() {
        dataSocket = null;
        dataTextReader = null;
        dataTextWriter = null;
        dataInput = null;
        dataOutput = null;
        dataRawInput = null;
        dataRawOutput = null;
    }

    private int endTransfer() throws FtpException {
        return endTransfer(10000);
    }

    /**
     * Closes the data socket before reading the final reply; in stream mode that close marks the
     * end of an upload. Cleanup runs in finally, so a timeout still frees the instance for new
     * commands.
     */
    private int endTransfer(int timeout) throws FtpException {
        synchronized (this) {
            if (null != dataSocket) {
                try {
                    dataSocket.close();
                }
                catch (IOException e) {
                }
            }
        }

        try {
            return getAbortableResponse(timeout);
        }
        finally {
            synchronized (this) {
                if (null != dataSocket) cleanDataSocket();
            }
        }
    }

    /**
     * Sets responseIsInterrupted so that an abortable wait on another thread, such as endTransfer,
     * throws FtpAbortedException at its next slice. It then sends ABOR and discards replies, such
     * as a 426, until 226 arrives, each within 10 s. The flag is cleared and the data socket
     * closed even when this fails.
     */
    private int abortTransfer() throws FtpException {
        synchronized (this) {
            responseIsInterrupted = true;
        }

        try {
            sendCommand("abor");

            int resp;
            while (DATA_PORT_CLOSED != (resp = getNonAbortableResponse(10000)))
                ;

            return resp;
        }
        finally {
            synchronized (this) {
                responseIsInterrupted = false;
                if (null != dataSocket) {
                    try {
                        dataSocket.close();
                    }
                    catch (IOException e) {
                    }
                    cleanDataSocket();
                }
            }
        }
    }

    /**
     * Both helpers are called with the monitor held. The epilogue runs in finally, so a failed I/O
     * call does not leave later calls refused as busy.
     */
    private void transferPrologue() throws FtpException {
        if (dataTransferInProgress) throw new FtpBusyException();
        dataTransferInProgress = true;
    }

    private void transferEpilogue() {
        dataTransferInProgress = false;
    }

    /**
     * Returns the STOR reply code. Output streams exist only when it is 150, so callers should
     * check for that before sending.
     */
    public synchronized int sendStart(String fileName) throws FtpException {
        int response = beginTransfer("stor " + fileName);

        try {
            if (OPENING_DATA_CONNECTION == response) {
                dataRawOutput = dataSocket.getOutputStream();
                // Autoflush makes each println push its line to the socket, using the platform
                // default charset.
                dataTextWriter = new PrintWriter(new OutputStreamWriter(dataRawOutput), true);
                if (isLittleEndianData)
                    dataOutput = new LittleEndianOutputStream(dataRawOutput);
                else
                    dataOutput = new DataOutputStream(dataRawOutput);
            }
            return response;
        }
        catch (IOException e) {
            throw new FtpDataSocketException();
        }
    }

    /**
     * The writer is captured under the lock and used outside it, so an abort on another thread can
     * take the monitor while this call is blocked writing.
     */
    public void sendLine(String string) throws FtpException {
        PrintWriter writer;
        synchronized (this) {
            if (null == dataTextWriter) throw new FtpDataSocketException();
            transferPrologue();
            writer = dataTextWriter;
        }

        try {
            writer.println(string);
        }
        finally {
            synchronized (this) {
                transferEpilogue();
            }
        }
    }

    /**
     * Writes the whole array straight to the socket stream, without any extra buffering.
     */
    public void sendBuffer(byte[] buffer) throws FtpException {
        OutputStream outs;
        synchronized (this) {
            if (null == dataRawOutput) throw new FtpDataSocketException();
            transferPrologue();
            outs = dataRawOutput;
        }

        try {
            outs.write(buffer);
        }
        catch (InterruptedIOException e) {
            throw new FtpNoResponseException();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        finally {
            synchronized (this) {
                transferEpilogue();
            }
        }
    }

    /**
     * Writes the one byte as it is; the byte order setting does not matter for it.
     */
    public void sendByte(byte datum) throws FtpException {
        DataOutput outs;
        synchronized (this) {
            if (null == dataOutput) throw new FtpDataSocketException();
            transferPrologue();
            outs = dataOutput;
        }

        try {
            outs.write(datum);
        }
        catch (InterruptedIOException e) {
            throw new FtpNoResponseException();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        finally {
            synchronized (this) {
                transferEpilogue();
            }
        }
    }

    /**
     * Only the low 16 bits are sent, so 65535 goes out as 0xFFFF in two bytes, ordered by the
     * orientation set at start.
     */
    public void sendUnsignedShort(int datum) throws FtpException {
        DataOutput outs;
        synchronized (this) {
            if (null == dataOutput) throw new FtpDataSocketException();
            transferPrologue();
            outs = dataOutput;
        }

        try {
            outs.writeShort((short)datum);
        }
        catch (InterruptedIOException e) {
            throw new FtpNoResponseException();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        finally {
            synchronized (this) {
                transferEpilogue();
            }
        }
    }

    /**
     * Only the low 32 bits of the long are sent, so 4294967295L goes out as 0xFFFFFFFF.
     */
    public void sendUnsignedInt(long datum) throws FtpException {
        DataOutput outs;
        synchronized (this) {
            if (null == dataOutput) throw new FtpDataSocketException();
            transferPrologue();
            outs = dataOutput;
        }

        try {
            outs.writeInt((int)datum);
        }
        catch (InterruptedIOException e) {
            throw new FtpNoResponseException();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        finally {
            synchronized (this) {
                transferEpilogue();
            }
        }
    }

    /**
     * Sends the eight IEEE 754 bytes of the value, in the orientation chosen at start.
     */
    public void sendDouble(double datum) throws FtpException {
        DataOutput outs;
        synchronized (this) {
            if (null == dataOutput) throw new FtpDataSocketException();
            transferPrologue();
            outs = dataOutput;
        }

        try {
            outs.writeDouble(datum);
        }
        catch (InterruptedIOException e) {
            throw new FtpNoResponseException();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        finally {
            synchronized (this) {
                transferEpilogue();
            }
        }
    }

    public int sendEnd() throws FtpException {
        return sendEnd(1800000); // 30 min
    }

    /**
     * Valid only during an upload. The final reply is read with an abortable wait, so sendAbort on
     * another thread can cut it short, and 0 waits without limit.
     */
    public int sendEnd(int timeout) throws FtpException {
        synchronized (this) {
            if (null == dataRawOutput) throw new FtpDataSocketException();
        }
        return endTransfer(timeout);
    }

    public int sendAbort() throws FtpException {
        synchronized (this) {
            if (null == dataRawOutput) throw new FtpDataSocketException();
        }
        return abortTransfer();
    }

    /**
     * Returns the RETR reply code. A read timeout of 0 makes data reads block until data, end of
     * stream, or a close of the socket by an abort.
     */
    public synchronized int receiveStart(String fileName) throws FtpException {
        int response = beginTransfer("retr " + fileName);

        try {
            if (OPENING_DATA_CONNECTION == response) {
                dataSocket.setSoTimeout(0);
                dataRawInput = dataSocket.getInputStream();
                dataTextReader = new BufferedReader(new InputStreamReader(dataRawInput));
                if (isLittleEndianData)
                    dataInput = new LittleEndianInputStream(dataRawInput);
                else
                    dataInput = new DataInputStream(dataRawInput);
            }
            return response;
        }
        catch (IOException e) {
            throw new FtpDataSocketException();
        }
    }

    /**
     * A NullPointerException here means no download stream is open, and it is reported as a data
     * socket error.
     */
    public synchronized int receiveBytesAvailable() throws FtpException {
        try {
            return dataRawInput.available();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        catch (NullPointerException e) {
            throw new FtpDataSocketException(); // data stream not open
        }
    }

    /**
     * Returns null at the end of the data. The BufferedReader may read more bytes than one line
     * from the shared raw stream, and those bytes are then only reachable through further
     * receiveLine calls.
     */
    public String receiveLine() throws FtpException {
        BufferedReader reader;
        synchronized (this) {
            if (null == dataTextReader) throw new FtpDataSocketException();
            transferPrologue();
            reader = dataTextReader;
        }

        try {
            return reader.readLine();
        }
        catch (EOFException e) {
            throw new FtpNoResponseException();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        finally {
            synchronized (this) {
                transferEpilogue();
            }
        }
    }

    /**
     * Returns the number of bytes read, which may fill only part of the buffer, or -1 at the end
     * of the data.
     */
    public int receiveBuffer(byte[] buffer) throws FtpException {
        InputStream ins;
        synchronized (this) {
            if (null == dataRawInput) throw new FtpDataSocketException();
            transferPrologue();
            ins = dataRawInput;
        }

        try {
            return ins.read(buffer);
        }
        catch (EOFException e) {
            throw new FtpNoResponseException();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        finally {
            synchronized (this) {
                transferEpilogue();
            }
        }
    }

    /**
     * Here the end of the data shows up as EOFException and is reported as FtpNoResponseException
     * rather than as a return value.
     */
    public byte receiveByte() throws FtpException {
        DataInput ins;
        synchronized (this) {
            if (null == dataInput) throw new FtpDataSocketException();
            transferPrologue();
            ins = dataInput;
        }

        try {
            return ins.readByte();
        }
        catch (EOFException e) {
            throw new FtpNoResponseException();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        finally {
            synchronized (this) {
                transferEpilogue();
            }
        }
    }

    /**
     * Returns a value from 0 to 65535, assembled in the orientation chosen at start.
     */
    public int receiveUnsignedShort() throws FtpException {
        DataInput ins;
        synchronized (this) {
            if (null == dataInput) throw new FtpDataSocketException();
            transferPrologue();
            ins = dataInput;
        }

        try {
            return ins.readUnsignedShort();
        }
        catch (EOFException e) {
            throw new FtpNoResponseException();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        finally {
            synchronized (this) {
                transferEpilogue();
            }
        }
    }

    public long receiveUnsignedInt() throws FtpException {
        DataInput ins;
        synchronized (this) {
            if (null == dataInput) throw new FtpDataSocketException();
            transferPrologue();
            ins = dataInput;
        }

        try {
            // The mask widens without sign extension, so a readInt result of -1 becomes
            // 4294967295.
            return ins.readInt() & 0xFFFFFFFFL;
        }
        catch (EOFException e) {
            throw new FtpNoResponseException();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        finally {
            synchronized (this) {
                transferEpilogue();
            }
        }
    }

    public double receiveDouble() throws FtpException {
        DataInput ins;
        synchronized (this) {
            if (null == dataInput) throw new FtpDataSocketException();
            transferPrologue();
            ins = dataInput;
        }

        try {
            return ins.readDouble();
        }
        catch (EOFException e) {
            throw new FtpNoResponseException();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        finally {
            synchronized (this) {
                transferEpilogue();
            }
        }
    }

    /**
     * Discards up to len bytes of the raw stream; the number actually skipped is not returned.
     */
    public void receiveSkip(int len) throws FtpException {
        InputStream ins;
        synchronized (this) {
            if (null == dataRawInput) throw new FtpDataSocketException();
            transferPrologue();
            ins = dataRawInput;
        }

        try {
            ins.skip(len);
        }
        catch (EOFException e) {
            throw new FtpNoResponseException();
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        finally {
            synchronized (this) {
                transferEpilogue();
            }
        }
    }

    /**
     * Valid only during a download; it closes the data socket and then waits up to 10 s for the
     * final reply.
     */
    public int receiveEnd() throws FtpException {
        synchronized (this) {
            if (null == dataRawInput) throw new FtpDataSocketException();
        }
        return endTransfer();
    }

    public int receiveAbort() throws FtpException {
        synchronized (this) {
            if (null == dataRawInput) throw new FtpDataSocketException();
        }
        return abortTransfer();
    }

    /**
     * In READY nothing is outstanding, so it returns 226 at once without sending ABOR. In
     * WAITING_FOR_COMMAND_RESPONSE it flags the waiting thread and takes over the command socket.
     * Any other state means an abort is already under way, and it reports busy.
     */
    private int cmdAbort() throws FtpException {
        synchronized (this) {
            switch (commandState) {
            case  READY_FOR_COMMAND:
                commandState = ABORT_COMPLETE;
                return DATA_PORT_CLOSED;

            case WAITING_FOR_COMMAND_RESPONSE:
                responseIsInterrupted = true;
                commandState = WAITING_FOR_OTHER_THREAD_TO_ABORT;
                break;

            default:
                throw new FtpBusyException();
            }
        }

        try {
            // wait until the thread blocked in responseOnly gives up the command socket
            synchronized (this) {
                while (THREAD_ABORT_COMPLETE != commandState) {
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
            // Cleared outside the lock, which is safe because the only reader of the flag is
            // parked in wait() until the notify below.
            responseIsInterrupted = false;

            sendCommand("abor");
            commandSocket.setSoTimeout(10000);
            int response;
            // Replies other than 226, such as the aborted command's own reply, are read and
            // discarded.
            while (DATA_PORT_CLOSED != (response = getNonAbortableResponse(10000)))
                ;

            return response;
        }
        catch (IOException e) {
            throw new FtpIOException();
        }
        finally {
            // The notify releases the thread parked in responseOnly, which then throws
            // FtpAbortedException.
            synchronized (this) {
                commandState = ABORT_COMPLETE;
                notify();
            }
        }
    }

    public int abort() throws FtpException {
        try {
            return cmdAbort();
        }
        finally {
            // ABORT_COMPLETE is only transient; afterwards new commands are accepted again. A busy
            // refusal leaves another thread's abort in progress.
            synchronized (this) {
                if (ABORT_COMPLETE == commandState) commandState = READY_FOR_COMMAND;
            }
        }
    }

    /**
     * Stops any pending command through cmdAbort, closes the data connection, sends QUIT and reads
     * replies until 221, each within 4 s. The command socket is closed and cleared even if a step
     * fails, for example when cmdAbort reports busy. wait() inside cmdAbort releases the monitor
     * fully, so a responder can still hand over.
     */
    public synchronized void disconnect() throws FtpException {
        if (null == commandSocket) throw new FtpNotConnectedException();
        try {
            cmdAbort();
            synchronized (this) {
                if (null != dataSocket) {
                    try {
                        dataSocket.close();
                    }
                    catch (IOException e) {
                    }
                    cleanDataSocket();
                }
            }

            sendCommand("quit");
            while (GOODBYE != getNonAbortableResponse(4000))
                ;
        }
        finally {
            try {
                commandSocket.close();
            }
            catch (IOException e) {
            }
            commandSocket = null;
            commandInput = null;
            commandOutput = null;
        }
    }

    /**
     * Local address of the command connection, the same address that port announces to the server.
     */
    public synchronized InetAddress getIPAddress() throws FtpException {
        if (null == commandSocket) throw new FtpNotConnectedException();
        return commandSocket.getLocalAddress();
    }

    /**
     * Address of the server that the command connection is connected to.
     */
    public synchronized InetAddress getRemoteIPAddress() throws FtpException {
        if (null == commandSocket) throw new FtpNotConnectedException();
        return commandSocket.getInetAddress();
    }
}
