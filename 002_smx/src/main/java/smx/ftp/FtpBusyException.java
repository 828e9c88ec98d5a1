package smx.ftp;

/**
 * Another command, transfer or abort is still in progress.
 */
public class FtpBusyException extends FtpException {
}
