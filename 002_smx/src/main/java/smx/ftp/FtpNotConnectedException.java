package smx.ftp;

/**
 * A call that needs the command connection was made before connect.
 */
public class FtpNotConnectedException extends FtpException {
}
