package smx.ftp;

/**
 * The wait for a reply was ended by abort() from another thread.
 */
public class FtpAbortedException extends FtpException {
}
