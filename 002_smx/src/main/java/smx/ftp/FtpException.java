package smx.ftp;

/**
 * Base of the errors Ftp reports. It is checked and is not an IOException: Ftp maps the I/O errors
 * it meets to the subclasses.
 */
public class FtpException extends Exception {
}
