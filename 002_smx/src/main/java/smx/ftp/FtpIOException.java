package smx.ftp;

/**
 * An I/O error on either connection, a timeout while replies are drained, or a greeting other than
 * CONNECT_OK.
 */
public class FtpIOException extends FtpException {
}
