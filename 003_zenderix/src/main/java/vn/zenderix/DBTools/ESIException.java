/*
 * A checked exception that can carry an optional numeric code and a name in addition to the
 * message and cause. The wrapping constructors join the outer name to the inner one with '/' and
 * keep the inner code when there is one, so a chain of wraps builds a path such as "stmt/param".
 * toString reports the code, the name, the message and the cause.
 */
package vn.zenderix.DBTools;

public class ESIException extends Exception {
	private static final long serialVersionUID = -5322754445657860030L;
	protected final Integer code;
	protected final String name;

	public ESIException(String message) {
		super(message);
		this.name = null;
		this.code = null;
	}

	/**
	 * Copies the inner exception's code as is, even when it is null.
	 */
	public ESIException(String name, ESIException e) {
		super(e.getMessage(), e);
		if (e.getName() == null)
			this.name = name;
		else
			this.name = name + '/' + e.getName();
		this.code = e.code;
	}

	/**
	 * The message comes from super(e), which Throwable sets to e.toString(). The given code is
	 * only a fallback, since an inner code wins: name "s" with code 5 over an inner exception
	 * named "v" with code 3 gives name "s/v" and code 3.
	 */
	public ESIException(String name, int code, ESIException e) {
		super(e);
		if (e.name == null)
			this.name = name;
		else
			this.name = name + '/' + e.getName();
		if (e.code == null)
			this.code = code;
		else
			this.code = e.code;
	}

	/**
	 * The message combines the cause's canonical class name and its message; a null cause fails
	 * here.
	 */
	public ESIException(Throwable cause) {
		super(cause.getClass().getCanonicalName() + ": " + cause.getMessage(), cause);
		this.name = null;
		this.code = null;
	}

	public ESIException(String message, Throwable cause) {
		super(message, cause);
		this.name = null;
		this.code = null;
	}

	public ESIException(String name, String message, Throwable cause) {
		super(message, cause);
		this.name = name;
		this.code = null;
	}

	public ESIException(int code, String message) {
		super(message);
		this.code = code;
		this.name = null;
	}

	public ESIException(String name, String message) {
		super(message);
		this.name = name;
		this.code = null;
	}

	public ESIException(String name, int code, String message) {
		super(message);
		this.name = name;
		this.code = code;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (code != null)
			sb.append("Error code=" + code).append(", ");
		if (name != null)
			sb.append("stmtID/variable=").append(name).append(", ");
		// When the message only repeats the cause's message, just the cause is printed, so the
		// text does not appear twice.
		if (getCause() != null) {
			if (getMessage() != null && !getMessage().equals(getCause().getMessage())) {
				sb.append(getMessage()).append(", on ").append(getCause().toString());
			} else {
				sb.append("exception ").append(getCause().toString());
			}
		} else {
			sb.append(getMessage());
		}
		return sb.toString();
	}

	/**
	 * 0 stands for no code, so it cannot be told apart from an explicit code of 0.
	 */
	public int getCode() {
		if (code != null)
			return code;
		return 0;
	}

	public String getName() {
		return name;
	}
}
