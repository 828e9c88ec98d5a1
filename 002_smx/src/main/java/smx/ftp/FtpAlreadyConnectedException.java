package smx.ftp;

/**
 * connect was called while already connected.
 */
public class FtpAlreadyConnectedException extends FtpException {
}
