package unnamed;

import java.io.InputStream;

/**
 * Dispatches data transfer requests and responses to the handlers registered per content id.
 */
public class AbstractItemFactory implements CommandHandler {

    private Log log = Log.getInstance();

    protected PacketMultiplexer transport = null;
    protected byte port = 0;

    protected ItemMap handlers = null;

    public AbstractItemFactory(PacketMultiplexer transport, byte port) {
        this.transport = transport;
        this.handlers = new ItemMap();
        this.port = port;
    }

    public final Z7Result handleRequest(Object context, PacketHeader command, short type, short requestId, InputStream stream) {
        this.transport.sendNack(this.port, context, false, (byte)-1);
        return Z7Result.UNSUPPORTED;
    }

    public final Z7Result handleResponse(Object context, PacketHeader command, short type, short requestId, InputStream stream) {
        Record parameters;
        try {
            parameters = (Record)ProtocolReader.read(stream);
        } catch (Exception e) {
            Log.error("Failed to deserialize request parameters, ", e);
            this.transport.sendNack(this.port, context, false, (byte)-1);
            return Z7Result.READ_FAILED;
        }

        short contentId;
        if((contentId = parameters.getShort(1, (short)0)) == 0) {
            Log.fatal("Failed to get content id from the data transfer request");
            this.transport.sendNack(this.port, context, false, (byte)-1);
            return Z7Result.READ_FAILED;
        } else {
            CachedItem handler;
            if((handler = (CachedItem)this.handlers.get(new Short(contentId))) == null) {
                Log.fatal(new StringBuffer().append("Failed to get data transfer handler for content id ").append(contentId).toString());
                this.transport.sendNack(this.port, context, false, (byte)-1);
                return Z7Result.UNSUPPORTED;
            } else {
                Z7Result result;
                if(Z7Result.isFlagged(result = handler.handle(command.getSourceAddress(), command.getDestinationAddress().getVersion(), context, requestId, parameters))) {
                    this.transport.sendNack(this.port, context, false, (byte)-1);
                }

                return result;
            }
        }
    }

    public final Z7Result handleNotification(Object context, PacketHeader command, short type, short requestId, InputStream stream) {
        Record parameters;
        try {
            parameters = (Record)ProtocolReader.read(stream);
        } catch (Exception e) {
            Log.error("Failed to deserialize response parameters, ", e);
            this.transport.sendNack(this.port, context, false, (byte)-1);
            return Z7Result.READ_FAILED;
        }

        short contentId;
        if((contentId = parameters.getShort(1, (short)0)) == 0) {
            Log.fatal("Failed to get content id from the data transfer response");
            this.transport.sendNack(this.port, context, false, (byte)-1);
            return Z7Result.READ_FAILED;
        } else {
            CachedItem handler;
            if((handler = (CachedItem)this.handlers.get(new Short(contentId))) == null) {
                Log.fatal(new StringBuffer().append("Failed to get data transfer handler for content id ").append(contentId).toString());
                this.transport.sendNack(this.port, context, false, (byte)-1);
                return Z7Result.UNSUPPORTED;
            } else {
                return handler.handle(context, requestId, parameters);
            }
        }
    }
}
