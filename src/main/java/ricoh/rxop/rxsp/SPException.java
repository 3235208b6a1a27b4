/*
 * A checked exception that carries only a message, so callers must declare or catch it.
 */
package ricoh.rxop.rxsp;

/**
 * Thrown when an ACL or one of its permission lines can't be read.
 */
public class SPException extends Exception {

	private static final long serialVersionUID = 1L;

	public SPException(String message) {
		super(message);
	}

}
