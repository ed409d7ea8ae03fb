package unnamed;

public final class SendResultHandler implements Callback {

    private short requestType;
    private BaseTask sender;

    SendResultHandler(BaseTask sender, short requestType) {
        this.sender = sender;
        this.requestType = requestType;
    }

    public final void onResult(UniqueId id, Object context) {
        if(this.requestType == 14) {
            this.sender.notifyResult(context, id, null, this.requestType);
        }
    }

    public final void onResultCode(UniqueId id, Object context, byte reasonCode) {
        this.sender.notifyResult(context, id, new ServiceException(ResultCode.FAILED, new StringBuffer().append("nack reason code: ").append(reasonCode).toString()), this.requestType);
    }

    public final void onError(UniqueId id, Object context) {
        this.sender.notifyResult(context, id, new ServiceException(ResultCode.DENIED, "send timed out"), this.requestType);
    }
}
