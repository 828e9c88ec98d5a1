package smx.ftp;

/**
 * A reply did not start with a numeric code.
 */
public class FtpProtocolException extends FtpException {
}
