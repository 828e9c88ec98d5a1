package smx.ftp;

/**
 * The data connection failed or is not open, or the server closed the command connection.
 */
public class FtpDataSocketException extends FtpException {
}
