package net.solnemex.SolneMex.Mappings;

/**
 * The backend's envelope: {"error": bool, "msg": text, "data": payload}. Absent fields stay null.
 */
public class BaseResponse<T> {
    private Boolean error;
    private String msg;
    private T data;

    public Boolean hasError() {
        return error;
    }

    public Boolean getError() {
        return error;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
