// Stand-in for the host platform: the exception whose message is its error code's format filled with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                initCause((Throwable) arg);
                break;
            }
        }
    }
}
