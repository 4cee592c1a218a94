package mt.cydalin.baselibrary.bean;

/**
 * Envelope of every account/order API answer: {"code":0,"msg":"...","data":{...}}. code 0
 * (NetErrorCode.SUCCESS) means success; data is the payload, msg the server's message.
 */
public class ResponseBean<T> {
    /**
     * -1 until the body sets it, so a body without a code never counts as success.
     */
    private int code = -1;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"data\":" + data + "}";
    }
}
