/*
 * Carries a result code, a Z7Result reason, an optional description and either a nested
 * ServiceException or a raw cause. Every constructor routes through setFields. wrap turns any
 * throwable into a BUSY exception whose description is the class name and message. toString
 * renders nested exceptions recursively, and printStackTrace prints the cause or else the nested
 * chain.
 */
package unnamed;

public final class ServiceException extends Exception {
    public ResultCode code;
    public Z7Result result;
    String description;
    ServiceException nested;
    /**
     * Set only by the private Throwable constructors.
     */
    private Throwable cause;
    private transient String[] cachedTrace;

    public ServiceException(
        final ResultCode code,
        final Z7Result reason,
        final String description,
        final ServiceException exception
    ) {
        this.description = null;
        this.nested = null;
                
        this.cachedTrace = null;
        setFields(code, reason, description, exception);
    }

    public ServiceException(final ResultCode code) {
    	super();
        this.description = null;
        this.nested = null;
        this.cachedTrace = null;
        setFields(code, Z7Result.NONE, null, null);
    }

    public ServiceException(final ResultCode resultCode, final Z7Result resultCode2) {
    	super();
        this.description = null;
        this.nested = null;
        this.cachedTrace = null;
        setFields(resultCode, resultCode2, null, null);
    }

    public ServiceException(final ResultCode resultCode, final String description) {
    	super();
        this.description = null;
        this.nested = null;
        this.cachedTrace = null;
        setFields(resultCode, Z7Result.NONE, description, null);
    }

    public ServiceException(
        final ResultCode resultCode,
        final Z7Result resultCode2,
        final String description
    ) {
    	super();
        this.description = null;
        this.nested = null;
        this.cachedTrace = null;
        setFields(resultCode, resultCode2, description, null);
    }

    private ServiceException(
        final ResultCode code,
        final Z7Result reason,
        final String description,
        final Throwable cause
    ) {
    	super();
        this.description = null;
        this.nested = null;
        this.cachedTrace = null;
        // nested stays null here, so printStackTrace follows cause instead.
        setFields(code, reason, description, null);
        this.cause = cause;
    }

    private ServiceException(final Throwable cause) {
        this(ResultCode.BUSY, cause);
    }

    private ServiceException(final ResultCode code, final Throwable exception) {
        // exception is typed Throwable, so this call resolves to the private Throwable
        // constructor. Example: an IOException with message "x" gives the description
        // "java.io.IOException: x"; with no message, only the class name.
        this(
            code, Z7Result.NONE,
            exception.getMessage() != null
                ? new StringBuffer()
                .append(exception.getClass().getName())
                .append(": ")
                .append(exception.getMessage())
                .toString()
                : exception.getClass().getName(), exception
        );
    }

    public static ServiceException wrap(final Throwable t) {
        // An existing ServiceException is returned as is, not wrapped again.
        if (t instanceof ServiceException) {
            return (ServiceException)t;
        }

        return new ServiceException(t);
    }

    private void setFields(
        final ResultCode code,
        final Z7Result reason,
        final String description,
        final ServiceException exception
    ) {
        this.code = code;
        this.result = reason;
        this.description = description;
        this.nested = exception;
    }

    /**
     * Example shape: Error(code=C, result=R, description='d', nested=Error(...)), with description
     * and nested left out when null.
     */
    public final String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("Error(code=");
        buffer.append(this.code);
        buffer.append(", result=");
        buffer.append(this.result);
        if (this.description != null) {
            buffer.append(", description='");
            buffer.append(this.description);
            buffer.append("'");
        }
        if (this.nested != null) {
            buffer.append(", nested=");
            buffer.append(this.nested);
        }
        buffer.append(")");
        return buffer.toString();
    }

    public final void printStackTrace() {
        super.printStackTrace();
        if(this.cause != null) {
            // The check compares class names, so only that exact class is skipped and its
            // subclasses still print; no mail library is needed to compile.
            if(!"javax.mail.MessagingException".equals(this.cause.getClass().getName())) {
                this.cause.printStackTrace();
            }
        } else if(this.nested != null) {
            this.nested.printStackTrace();
        }
    }
}
