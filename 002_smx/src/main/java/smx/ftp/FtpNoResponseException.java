package smx.ftp;

/**
 * No reply came in time, the data ended early, or there is no reply to report.
 */
public class FtpNoResponseException extends FtpException {
}
