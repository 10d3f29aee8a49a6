package codes;

/**
 * Stand-in for the error-code interface of the Firebase/Play services libraries that
 * app/error/ErrorDetails reads (an error that reports a code). Which library interface it was
 * can't be told from its one use, so it keeps the name the code imports.
 */
public interface ErrorCodeSource {
    int getErrorCode();
}
