package mt.cydalin.baselibrary.utils;

/**
 * Result of an asynchronous request: success with its data, or an error message with a code.
 */
public interface RequestCallBack<T> {
    void success(T t);

    void onError(String msg, int code);
}
