/*
 * Runs the Ftp client against a MockFtpServer StubFtpServer that is started fresh for each test
 * and stopped after it. The setup shares several handlers with the tests. The greeting handler's
 * reply code can be changed by a test, and the STOR and RETR handlers record uploads and feed
 * downloads. A SITE handler never replies, giving the abort tests a command that hangs until
 * aborted. The tests cover call order, transfers in both byte orders, and aborts from idle, during
 * transfers and from another thread.
 */
package smx.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static smx.tracker.apps4xxx.AppDriver.waitFor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.core.command.AbstractStaticReplyCommandHandler;
import org.mockftpserver.core.command.CommandHandler;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.core.command.InvocationHistory;
import org.mockftpserver.stub.StubFtpServer;
import org.mockftpserver.stub.command.RetrCommandHandler;
import org.mockftpserver.stub.command.StorCommandHandler;

/**
 * Ftp against a scripted FTP peer on 127.0.0.1 port 21: it greets with the standard 220 and answers
 * each command with one line; transfers are active mode.
 */
public class FtpTest {
    /**
     * Both data orientations. The Ftp constructor and setDataOrientation take true for
     * little-endian.
     */
    private static final ByteOrder[] ORDERS = { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN };

    private StubFtpServer server;
    private AbstractStaticReplyCommandHandler greeting;
    private final StorCommandHandler stor = new StorCommandHandler();
    private final RetrCommandHandler retr = new RetrCommandHandler();
    /** Counted down when "site" arrives; it is never answered. */
    private final CountDownLatch siteReceived = new CountDownLatch(1);

    @Before
    public void startPeer() {
        server = new StubFtpServer();
        server.setServerControlPort(21);
        // The stub's connect handler is a static-reply handler, so a test can change its code.
        greeting = (AbstractStaticReplyCommandHandler) server.getCommandHandler(CommandNames.CONNECT);
        greeting.setReplyCode(220);
        greeting.setReplyText("ready");
        server.setCommandHandler(CommandNames.STOR, stor);
        server.setCommandHandler(CommandNames.RETR, retr);
        server.setCommandHandler(CommandNames.SITE, (command, session) -> siteReceived.countDown());
        server.start();
    }

    @After
    public void stopPeer() {
        server.stop();
    }

    /**
     * Every test that starts here fails at once if the login is not accepted.
     */
    private static Ftp connected(ByteOrder order) throws FtpException {
        Ftp ftp = new Ftp(order == ByteOrder.LITTLE_ENDIAN);
        assertEquals(Ftp.USER_LOGGED_IN, ftp.connect("127.0.0.1", "u", "p"));
        return ftp;
    }

    @Test
    public void connectsSendsACommandAndDisconnects() throws Exception {
        Ftp ftp = connected(ByteOrder.BIG_ENDIAN);
        // The client keeps the last reply line, and a 200 reply gives COMMAND_OK.
        assertEquals(Ftp.COMMAND_OK, ftp.command("noop", 5000));
        assertTrue(ftp.getLastResponse().startsWith("200 "));
        ftp.disconnect();
    }

    @Test
    public void refusesCallsOutOfOrderAndAServiceNotAvailableGreeting() throws Exception {
        Ftp ftp = new Ftp();
        try {
            ftp.command("noop", 5000);
            fail("command before connect");
        }
        catch (FtpNotConnectedException e) {
        }
        // A 421 greeting makes connect throw. The assertion after restoring 220 shows that the
        // same Ftp object can connect again.
        greeting.setReplyCode(421);
        try {
            ftp.connect("127.0.0.1", "u", "p");
            fail("greeting 421");
        }
        catch (FtpIOException e) {
        }
        greeting.setReplyCode(220);
        assertEquals(Ftp.USER_LOGGED_IN, ftp.connect("127.0.0.1", "u", "p"));
        try {
            ftp.connect("127.0.0.1", "u", "p");
            fail("second connect");
        }
        catch (FtpAlreadyConnectedException e) {
        }
        // Data calls need sendStart or receiveStart first, even on a connected client.
        try {
            ftp.sendLine("x");
            fail("send without a transfer");
        }
        catch (FtpDataSocketException e) {
        }
        try {
            ftp.receiveUnsignedInt();
            fail("receive without a transfer");
        }
        catch (FtpDataSocketException e) {
        }
        ftp.disconnect();
    }

    @Test
    public void uploadsTextAndBinaryInBothByteOrders() throws Exception {
        // Each byte order gets a new connection, and the uploaded file is read back from the last
        // STOR invocation.
        for (ByteOrder order : ORDERS) {
            Ftp ftp = connected(order);
            assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.sendStart("a.bin"));
            ftp.sendLine("x");
            ftp.sendByte((byte) -5);
            ftp.sendUnsignedShort(0xFEDC);
            ftp.sendUnsignedInt(0xFEDCBA98L);
            ftp.sendDouble(1234.5678);
            assertEquals(Ftp.DATA_PORT_CLOSED, ftp.sendEnd());
            ftp.disconnect();

            byte[] stored = (byte[]) stor.getInvocation(stor.numberOfInvocations() - 1)
                .getObject(StorCommandHandler.FILE_CONTENTS_KEY);
            // sendLine ends the line with System.lineSeparator, and the binary part starts right
            // after it.
            String line = "x" + System.lineSeparator();
            assertEquals(line, new String(stored, 0, line.length(), "US-ASCII"));
            ByteBuffer data = ByteBuffer.wrap(stored, line.length(), stored.length - line.length()).order(order);
            assertEquals(-5, data.get());
            // The masks read the stored bytes as unsigned before comparing.
            assertEquals(0xFEDC, data.getShort() & 0xFFFF);
            assertEquals(0xFEDCBA98L, data.getInt() & 0xFFFFFFFFL);
            // A delta of 0 asks for the exact double, which holds when its 8 bytes pass unchanged.
            assertEquals(1234.5678, data.getDouble(), 0);
            // Nothing follows the 15 binary bytes (1 + 2 + 4 + 8): no padding and no trailer.
            assertFalse(data.hasRemaining());
        }
    }

    @Test
    public void downloadsTextAndBinaryInBothByteOrders() throws Exception {
        Ftp ftp = connected(ByteOrder.BIG_ENDIAN);
        retr.setFileContents("one\r\ntwo\n");
        assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.receiveStart("a.txt"));
        // receiveLine accepts both CRLF and LF endings and gives null at the end of the data.
        assertEquals("one", ftp.receiveLine());
        assertEquals("two", ftp.receiveLine());
        assertNull(ftp.receiveLine());
        assertEquals(Ftp.DATA_PORT_CLOSED, ftp.receiveEnd());

        for (ByteOrder order : ORDERS) {
            // The orientation changes between transfers on the same connection.
            ftp.setDataOrientation(order == ByteOrder.LITTLE_ENDIAN);
            // 15 bytes, 1 + 2 + 4 + 8, written in the byte order under test.
            retr.setFileContents(ByteBuffer.allocate(15).order(order)
                .put((byte) -5).putShort((short) 0xFEDC).putInt(0xFEDCBA98).putDouble(1234.5678).array());
            assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.receiveStart("a.bin"));
            assertEquals(-5, ftp.receiveByte());
            assertEquals(0xFEDC, ftp.receiveUnsignedShort());
            assertEquals(0xFEDCBA98L, ftp.receiveUnsignedInt());
            assertEquals(1234.5678, ftp.receiveDouble(), 0);
            // Reading past the data throws FtpNoResponseException, and receiveEnd still closes the
            // transfer normally afterwards.
            try {
                ftp.receiveByte();
                fail("read past the end of the data");
            }
            catch (FtpNoResponseException e) {
            }
            assertEquals(Ftp.DATA_PORT_CLOSED, ftp.receiveEnd());
        }
        ftp.disconnect();
    }

    /** A timeout, so that an abort that never returns fails the test instead of hanging it. */
    @Test(timeout = 30000)
    public void abortsWhenIdleDuringTransfersAndFromAnotherThread() throws Exception {
        // These transfers open the data connection and then wait for "abor".
        CommandHandler open = (command, session) -> {
            session.sendReply(Ftp.OPENING_DATA_CONNECTION, "open");
            session.openDataConnection();
        };
        server.setCommandHandler(CommandNames.STOR, open);
        server.setCommandHandler(CommandNames.RETR, open);
        // The stub's ABOR handler records its invocations, so its count shows whether abor was
        // sent.
        InvocationHistory abor = (InvocationHistory) server.getCommandHandler(CommandNames.ABOR);
        Ftp ftp = connected(ByteOrder.BIG_ENDIAN);

        assertEquals(Ftp.DATA_PORT_CLOSED, ftp.abort());
        // Aborting while idle reports DATA_PORT_CLOSED without sending abor.
        assertEquals(0, abor.numberOfInvocations());

        assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.sendStart("a.bin"));
        ftp.sendUnsignedInt(1);
        assertEquals(Ftp.DATA_PORT_CLOSED, ftp.sendAbort());
        assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.receiveStart("a.bin"));
        assertEquals(Ftp.DATA_PORT_CLOSED, ftp.receiveAbort());
        // One abor for the aborted upload and one for the aborted download.
        assertEquals(2, abor.numberOfInvocations());

        // A one-element array, because the lambda can only capture effectively final variables.
        Exception[] thrown = new Exception[1];
        Thread waiting = new Thread(() -> {
            try {
                // The SITE handler never replies, so only the abort from the test thread can end
                // this call.
                ftp.command("site wait", 0);
            }
            catch (Exception e) {
                thrown[0] = e;
            }
        });
        waiting.start();
        // Waiting until the peer has received site makes the abort hit a command already in
        // flight.
        assertTrue(siteReceived.await(5, TimeUnit.SECONDS));
        assertEquals(Ftp.DATA_PORT_CLOSED, ftp.abort());
        waiting.join(5000);
        assertTrue(thrown[0] instanceof FtpAbortedException);
        // After the abort the connection still takes commands.
        assertEquals(Ftp.COMMAND_OK, ftp.command("noop", 5000));
        ftp.disconnect();
    }

    /** abort() on a thread of its own, once it waits for the reply's reader; it leaves its result in out[0]. */
    private static Thread abortWaiting(Ftp ftp, Object[] out) throws InterruptedException {
        Thread t = new Thread(() -> {
            try {
                out[0] = ftp.abort();
            }
            catch (FtpException e) {
                out[0] = e;
            }
        });
        t.start();
        // WAITING means the abort thread has blocked. The test fails if that does not happen
        // within the limit.
        assertTrue(waitFor(() -> t.getState() == Thread.State.WAITING, 10000));
        return t;
    }

    @Test(timeout = 30000)
    public void aSecondAbortIsRefusedAndTheFirstGoesOn() throws Exception {
        Ftp ftp = connected(ByteOrder.BIG_ENDIAN);
        // commandOnly sends site without reading its reply, leaving the reply pending for the
        // abort.
        ftp.commandOnly("site wait");
        Object[] first = new Object[1];
        Thread aborting = abortWaiting(ftp, first);
        try {
            ftp.abort();
            fail("abort during an abort");
        }
        catch (FtpBusyException e) {
        }
        // The reader of the pending reply gets FtpAbortedException. The join comes after it
        // because the first abort waits for that reader.
        try {
            ftp.responseOnly(5000);
            fail("reply to an aborted command");
        }
        catch (FtpAbortedException e) {
        }
        aborting.join(10000);
        assertEquals(Ftp.DATA_PORT_CLOSED, first[0]);
        ftp.disconnect();
    }

    @Test(timeout = 30000)
    public void anAbortEndsWhenThePendingReplyFails() throws Exception {
        // Here the peer closes the session on site instead of hanging. The latch confirms the
        // close before the reply is read.
        CountDownLatch closed = new CountDownLatch(1);
        server.setCommandHandler(CommandNames.SITE, (command, session) -> {
            session.close();
            closed.countDown();
        });
        Ftp ftp = connected(ByteOrder.BIG_ENDIAN);
        ftp.commandOnly("site close");
        Object[] result = new Object[1];
        Thread aborting = abortWaiting(ftp, result);
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        try {
            // The pending abort wins over the closed connection: the reader still gets
            // FtpAbortedException.
            ftp.responseOnly(5000);
            fail("reply on a closed connection");
        }
        catch (FtpAbortedException e) {
        }
        aborting.join(10000);
        // The abort ends with some FtpException rather than hanging, which the timeout would
        // otherwise report.
        assertTrue(result[0] instanceof FtpException);
    }
}
