/*
 * Checked exception that carries an HTTP status, an error code, a message and the entity the error
 * relates to; status 0 means no status was given. For status 405 the error code field holds the
 * Allow header text instead, so getErrorCode returns null and getAllowHeader returns that text;
 * for other statuses it is the reverse. The message is kept in its own field and returned by
 * getMessage, so the superclass message is not used.
 */
package vn.zenderix.DBTools.RestApi;

import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

public class RESTException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 when a constructor without a status is used, and toString then leaves it out.
	 */
	protected final int status;
	protected final String errorCode;
	/**
	 * Returned by getMessage in place of Throwable's own message, which super(cause) would derive
	 * from the cause.
	 */
	protected final String message;
	/**
	 * May be null, in which case toString prints unknown in its place.
	 */
	protected final RESTEntity relatedEntity;

	public RESTException (String message) {
		super();
		status = 0;
		errorCode = null;
		this.message = message;
		relatedEntity = null;
	}

	/**
	 * Takes the cause's message; a null cause gives the text Undefined error.
	 */
	public RESTException (Throwable cause) {
		super(cause);
		status = 0;
		errorCode = null;
		if (cause != null) {
			message = cause.getMessage();
		}
		else {
			message = "Undefined error";
		}
		relatedEntity = null;
	}

	/**
	 * The given message is kept even when the cause has one of its own.
	 */
	public RESTException (String message, Throwable cause) {
		super(cause);
		status = 0;
		errorCode = null;
		this.message = message;
		relatedEntity = null;
	}

	public RESTException (String errorCode, String message, Throwable cause) {
		super(cause);
		this.status = 0;
		this.errorCode = errorCode;
		this.message = message;
		relatedEntity = null;
	}

	public RESTException (int status, String message) {
		super();
		this.status = status;
		this.errorCode = null;
		this.message = message;
		relatedEntity = null;
	}

	public RESTException (int status, String errorCode, String message) {
		super();
		this.status = status;
		this.errorCode = errorCode;
		this.message = message;
		relatedEntity = null;
	}

	public RESTException (int status, Throwable cause) {
		super(cause);
		this.status = status;
		this.errorCode = null;
		if (cause != null) {
			message = cause.getMessage();
		}
		else {
			message = "Undefined error";
		}
		relatedEntity = null;
	}

	public RESTException (int status, String message, Throwable cause) {
		super(cause);
		this.status = status;
		this.errorCode = null;
		this.message = message;
		relatedEntity = null;
	}

	public RESTException (int status, String errorCode, String message,
			Throwable cause) {
		super(cause);
		this.status = status;
		this.errorCode = errorCode;
		this.message = message;
		relatedEntity = null;
	}

	/**
	 * The parameter named dn is an entity and is stored as relatedEntity; status stays 0.
	 */
	public RESTException (RESTEntity dn, String message, Throwable cause) {
		super(cause);
		this.status = 0;
		this.errorCode = null;
		this.message = message;
		relatedEntity = dn;
	}

	public RESTException (RESTEntity dn, String errorCode, String message,
			Throwable cause) {
		super(cause);
		this.status = 0;
		this.errorCode = errorCode;
		this.message = message;
		relatedEntity = dn;
	}

	public RESTException (RESTEntity dn, int status, String message) {
		super();
		this.status = status;
		this.errorCode = null;
		this.message = message;
		relatedEntity = dn;
	}

	public RESTException (RESTEntity dn, int status, String errorCode, String message) {
		super();
		this.status = status;
		this.errorCode = errorCode;
		this.message = message;
		relatedEntity = dn;
	}

	public RESTException (RESTEntity dn, int status, Throwable cause) {
		super(cause);
		this.status = status;
		this.errorCode = null;
		if (cause != null) {
			message = cause.getMessage();
		}
		else {
			message = "Undefined error";
		}
		relatedEntity = dn;
	}

	/**
	 * Defaults the status to 500 and takes its message from the cause.
	 */
	public RESTException (RESTEntity dn, Throwable cause) {
		this(dn, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, cause);
	}

	public RESTException (RESTEntity dn, int status, String message, Throwable cause) {
		super(cause);
		this.status = status;
		this.errorCode = null;
		this.message = message;
		relatedEntity = dn;
	}

	public RESTException (RESTEntity dn, int status, String errorCode, String message,
			Throwable cause) {
		super(cause);
		this.status = status;
		this.errorCode = errorCode;
		this.message = message;
		relatedEntity = dn;
	}

	/**
	 * Joins the allowed methods, for example into "GET, POST", and stores them in the error code
	 * slot with status 405.
	 */
	public static RESTException methodNotAllowed (RESTEntity dn, Set<String> methods,
			String message) {
		return new RESTException(dn, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
				methods.stream().collect(Collectors.joining(", ")), message);
	}

	@Override
	public String getMessage () {
		return message;
	}

	public RESTEntity getEntity () {
		return relatedEntity;
	}

	@Override
	public String toString () {
		// Example: a 404 with code E1 and message missing on entity /orders/{id} reads
		// RESTError[/orders/{id}]: status=404, errorCode=E1, missing. A 405 prints the allowed
		// methods instead of the code.
		StringBuilder sb = new StringBuilder();
		sb.append("RESTError[");
		if (relatedEntity != null) {
			sb.append(relatedEntity.getEntityDN());
		}
		else {
			sb.append("unknown");
		}
		sb.append("]: ");
		if (status == HttpServletResponse.SC_METHOD_NOT_ALLOWED) {
			sb.append("method not allowed (405), allowedHeaders=")
			.append(errorCode).append(' ');
		}
		else {
			if (status > 0) {
				sb.append("status=").append(status).append(", ");
			}
			sb.append("errorCode=").append(errorCode);
		}
		if (message != null) {
			sb.append(", ").append(message);
		}
		// Appends the cause's toString, so a nested RESTException's text ends up in the same line.
		if (getCause() != null) {
			sb.append(", caused by ").append(getCause().toString());
		}
		return sb.toString();
	}

	public int getStatus() {
		return status;
	}

	public String getErrorCode() {
		if (status == HttpServletResponse.SC_METHOD_NOT_ALLOWED) {
			return null;
		}
		return errorCode;
	}

	public String getAllowHeader() {
		if (status != HttpServletResponse.SC_METHOD_NOT_ALLOWED) {
			return null;
		}
		return errorCode;
	}

}
