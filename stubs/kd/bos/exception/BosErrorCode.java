// Stand-in for the hosting platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "{0}");
    public static final ErrorCode paramError = new ErrorCode("paramError", "{0}");
}
