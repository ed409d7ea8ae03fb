package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class DeflateOutputStream extends OutputStream implements Loadable {
   
   private ZStream state = new ZStream();
   private boolean useDeflater;
   private int bufferSize = 512;
   private byte[] buffer;
   private int pending = 0;
   private OutputStream out;
   private byte[] singleByte = new byte[1];
   
   public DeflateOutputStream(OutputStream out, int level) {
      this(out, level, false);
   }
   
   private DeflateOutputStream(OutputStream out, int level, boolean nowrap) {
      this.buffer = new byte[this.bufferSize];
      this.out = out;
      ZStream s = this.state;
      // Negative window bits select raw deflate data with no zlib header or checksum. The public
      // constructor always passes false.
      int w = nowrap?-15:15;
      int lev =level;
      ZStream z = s;
      z.pending = new PendingOutput();
      s.pending.init(z, lev, w);
      this.useDeflater = true;
   }
   
   /**
    * Finishes the stream, lets a wrapped Loadable load, and then closes. close() runs finish()
    * once more.
    */
   public void loadData() throws IOException {
      finish();
      if(out instanceof Loadable) {
         ((Loadable)out).loadData();
      }
      close();
   }
   
   public void write(int byteValue) throws IOException {
      singleByte[0] = (byte)byteValue;
      write(singleByte,0,1);
   }

   public void write(byte[] theBytes, int offset, int length) throws IOException {
      // Zero-length writes return before the stream state is touched.
      if(length == 0)
        return;
      
      state.input = theBytes;
      state.inputPos = offset;
      state.availIn = length;
      
      // Each pass gives the deflater a fresh 512-byte buffer and writes out whatever it produced.
      while(true) {
         int res1;
         
         state.outBuffer = buffer;
         state.nextOutIndex = 0;
         state.availOut = bufferSize;

         // flush mode 0: no flush
         if(useDeflater){
            res1 = state.processPending(0); 
         }
         else{
            res1 = state.inflate(0); 
         }
         
         // 0: ok
         if(res1 != 0)
            throw new IOException();
         
         out.write(buffer, 0, bufferSize-state.availOut);
         
         // A full buffer may mean more output is pending, so the loop goes on until all input is
         // used and a pass leaves room.
         if(state.availIn <= 0 && state.availOut != 0) {
            break;
         }
      }
   }

   
   /**
    * Flush mode 4 finishes the stream. Stream end (1) and ok (0) both count as success, and the
    * loop ends under the same rule as write().
    */
   private void finish() throws IOException{ 
      int err;
      do{
        state.outBuffer = buffer; 
        state.nextOutIndex = 0;
        state.availOut = bufferSize;
        // flush mode 4: finish
        if(useDeflater){
          err = state.processPending(4);
        }
        else{
          err = state.inflate(4);
        }
        // 1: stream end, 0: ok
        if(err != 1 && err != 0){
          throw new IOException();
        }
          if(bufferSize-state.availOut>0){
            out.write(buffer, 0, bufferSize-state.availOut);
          }
      } while(state.availIn>0 || state.availOut==0);
      flush();
    }
    
   public void flush() throws IOException {
      out.flush();
    }
    
   private void releaseState() {
      if(state==null) return;

      if(useDeflater){
        if(state.pending !=null){
          state.pending.end();
          state.pending = null;
        }
      }
      else{
        if(state.state !=null){
          state.state.end(state);
          state.state=null;
        }
      }

      state.input=null;
      state.outBuffer=null;
      // Dropping the state means the release runs only once.
      state = null;
    }
    
   public void close() throws IOException {
      // Errors from finishing are swallowed, so the state is always released and the wrapped
      // stream closed. Afterwards out is null and the stream cannot be used again.
      try { 
        finish(); 
      } catch(IOException ignored){
      } finally{
        releaseState(); 
        out.close(); 
        out = null;
      }
   }
}
