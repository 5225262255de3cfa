/*
 * Runs a small TCP service that tells each connecting client the IPv4 address and port it appears
 * to come from, and provides the client call that asks such a service for that address. listen
 * binds a server socket and starts a Runner thread that accepts connections, writes an 8-byte
 * reply (four address bytes, then the port as a big-endian int) and closes each connection. stop
 * clears shouldRun and closes the server socket, which ends the accept loop. The static reflect
 * method connects from a chosen local address, reads those eight bytes and returns the public
 * address and the local address actually used, retrying some socket failures until a time budget
 * runs out.
 */
package com.renrilin.peer;

import com.renrilin.messaging.Location;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

class Reflector {

   private static Logger log = Logger.getLogger(Reflector.class.getName());
   
   private static final int CONNECT_TIMEOUT = 1000;
   
   private static final int IP_V4_ADDRESS_SIZE = 4;
   private static final int PORT_SIZE = 4;
   /**
    * Length of one reply: four IPv4 address bytes plus a four-byte int port, so 8 bytes.
    */
   private static final int IP_V4_ADDRESS_PORT_SIZE = IP_V4_ADDRESS_SIZE+PORT_SIZE;
   
   /**
    * Shared between the caller's thread and the Runner thread; listen sets it and stop clears it.
    */
   private boolean shouldRun = false;
   private ServerSocket server = null;
   private InetSocketAddress bindAddress = null;
   private Location externalLocation;
   private final String threadName;
   
   Reflector() {
      this("Reflector");
   }
   
   Reflector(String threadName) {
      this.threadName = threadName;
   }

   void setExternalLocation(Location externalLocation) {
      this.externalLocation = externalLocation;
   }
   
   Location getExternalLocation() {
      return this.externalLocation;
   }
   
   void listen(InetSocketAddress bindAddress) throws IOException {
      
      this.bindAddress = bindAddress;
      
      // The external location defaults to the bind address only when none was set before this
      // call.
      if (externalLocation == null) externalLocation = new Location(bindAddress);

      if (server == null) server = new ServerSocket();
      server.bind(bindAddress);
      
      // The flag check keeps repeated listen calls from starting a second accept thread.
      if (shouldRun == false) {
         shouldRun = true;
         Thread t = new Thread(new Runner(), threadName);
         t.start();
      }
      
   }
   
   void stop() {
      // The flag is cleared before the socket is closed so that the accept that fails on the
      // closed socket is followed by a loop check that exits.
      shouldRun = false;
      if (server != null) {
         try {
            server.close();
         } catch (IOException e) {                        
         }   
      }
   }

   /**
    * Asks the reflector at the given address for our public address.
    * Returns the public address followed by the locally bound address.
    */
   static InetSocketAddress[] reflect(InetSocketAddress address, InetSocketAddress bindAddress, long retryDuration) throws Exception {
      
      long start = System.currentTimeMillis();
      // Only updated in the loop condition, so messages from the first attempt show 0.
      long duration = 0;
      
      int bindExceptionCount = 0;
      int socketTimeoutExceptionCount = 0;
      int socketExceptionCount = 0;
      
      // With retryDuration of zero or less the body runs once and any failure is rethrown.
      do {
         
         Socket s = new Socket();
         
         try {
            
            // Address reuse lets a retry bind the same local port again right after the previous
            // socket was closed.
            s.setReuseAddress(true);
            s.setTcpNoDelay(true);
            s.setSoTimeout(2000);
            s.bind(bindAddress);

            if (log.isLoggable(Level.FINER)) log.finer("Reflector: BEFORE connect - duration="+duration+", retryDuration="+retryDuration+", address="+address+", bindAddress="+bindAddress);
            s.connect(address, CONNECT_TIMEOUT);

            // Replaces the requested bind address with the real local endpoint; for example, a
            // requested port 0 becomes the port the system assigned.
            bindAddress = new InetSocketAddress(s.getLocalAddress(), s.getLocalPort());

            if (log.isLoggable(Level.FINER)) log.finer("Reflector: AFTER connect - duration="+duration+", retryDuration="+retryDuration+", address="+address+", bindAddress="+bindAddress);

            byte[] addrBytes = new byte[IP_V4_ADDRESS_SIZE];
            if (s.getInputStream().read(addrBytes) == -1) {
               throw new IOException("Reflector: End of the stream has been reached reading addr. "+"duration="+duration+", retryDuration="+retryDuration+", address="+address+", bindAddress="+bindAddress);
            }

            byte[] portBytes = new byte[PORT_SIZE];
            if (s.getInputStream().read(portBytes) == -1) {
               throw new IOException("Reflector: End of the stream has been reached reading port. "+"duration="+duration+", retryDuration="+retryDuration+", address="+address+", bindAddress="+bindAddress);
            }

            InetAddress addr = InetAddress.getByAddress(addrBytes);
            int port = getInt(portBytes);
            
            InetSocketAddress publicAddress = new InetSocketAddress(addr, port);
                       
            return new InetSocketAddress[] { publicAddress, bindAddress };

         } catch (Exception e) {
            if (retryDuration > 0) {
               
               // BindException is tested before SocketException because it is a subclass. Bind and
               // socket errors wait one second before the next attempt. A timeout retries at once,
               // since the wait has already passed. Any other exception ends the call.
               if (e instanceof BindException) {
                  bindExceptionCount++;
                  Thread.sleep(CONNECT_TIMEOUT);
               } else if (e instanceof SocketTimeoutException) {
                  socketTimeoutExceptionCount++;                     
               } else if (e instanceof SocketException) {                  
                  socketExceptionCount++;
                  Thread.sleep(CONNECT_TIMEOUT);                     
               } else {
                  throw e; 
               }   
               
               log.finer(e.getClass().getName()+": duration="+duration+", retryDuration="+retryDuration+", address="+address+", bindAddress="+bindAddress+", bindExceptionCount="+bindExceptionCount+", socketTimeoutExceptionCount="+socketTimeoutExceptionCount+", socketExceptionCount="+socketExceptionCount+", "+e);
               
            } else {
               throw e; 
            }
         } finally {
            try {
               // A zero linger makes close reset the connection instead of lingering in TIME_WAIT,
               // which frees the local port for the next attempt.
               s.setSoLinger(true, 0);
            } catch (Exception e) {
            }
            shutdownSocket(s);
         }

      } while (retryDuration > 0 && (duration = (System.currentTimeMillis() - start)) < retryDuration);
      
      // Reached only when retries are enabled and every attempt failed within the time budget.
      throw new IOException("Failed to reflect after duration="+duration+", retryDuration="+retryDuration+", address="+address+", bindAddress="+bindAddress+", bindExceptionCount="+bindExceptionCount+", socketTimeoutExceptionCount="+socketTimeoutExceptionCount+", socketExceptionCount="+socketExceptionCount);
             
   }
   
   static int getInt(byte[] b) {
      // Reads four bytes in big-endian order, matching ByteBuffer.putInt on the server side; for
      // example, bytes 0,0,31,144 give 31*256+144 = 8080.
      return ((b[3] & 255) << 0) + ((b[2] & 255) << 8) + ((b[1] & 255) << 16) + ((b[0] & 255) << 24);
   }
    
   private final class Runner implements Runnable {
      public void run() {
         
         log.info("Reflector STARTED on "+bindAddress+", externalLocation="+externalLocation);
         
         try {            
                        
            // Allocated once and cleared for each client, since the reply always has the same
            // length.
            ByteBuffer buffer = ByteBuffer.allocate(IP_V4_ADDRESS_PORT_SIZE);
                     
            while (shouldRun) { 

               Socket client = null;
               try {
                  client = server.accept();
                  client.setTcpNoDelay(true);

                  // reply with the client's address and port as seen from here
                  buffer.clear();
                  InetAddress addr = client.getInetAddress();
                  int port = client.getPort();                  
                  // Puts the raw address bytes and then the port, which is the layout that reflect
                  // reads.
                  buffer.put(addr.getAddress());
                  buffer.putInt(port);
                  buffer.flip();
                  
                  // The whole backing array is written, and it holds exactly the eight bytes put
                  // above.
                  client.getOutputStream().write(buffer.array());
                  client.getOutputStream().flush();
                  
                  if (log.isLoggable(Level.FINE)) log.fine("Reflector served request for "+addr+":"+port);
                  
               } catch (SocketException e) {
                  // After stop closes the server, accept fails here with a SocketException. The
                  // loop then sees shouldRun false and exits.
                  log.warning("SocketException in Reflector - e="+e);
               } catch (Exception e) {
                  log.log(Level.WARNING, "Exception in Reflector!! "+e, e);
               } finally {
                  if (client != null) {
                     try {
                        client.setSoLinger(true, 0);
                     } catch (Exception e) {
                     }
                     shutdownSocket(client);
                  }
               }
            
            } // while            

         } catch (Throwable e) {
            log.log(Level.WARNING, threadName+" Exception", e);
         } finally {
            try {              
               // Runs whether the loop ended through stop or through an unexpected error, so the
               // listening port is released either way.
               server.close();
            } catch (Exception e) {
            }
         }         
         log.info("Reflector STOPPED");
      }      
   }
   
   /**
    * Each step has its own try, so a failed shutdown of one direction still lets the socket be
    * closed.
    */
   private static void shutdownSocket(Socket s) {

      try {
         s.shutdownOutput();
      } catch (Exception e) {
      }

      try {
         s.shutdownInput();
      } catch (Exception e) {
      }

      try {
         s.close();
      } catch (Exception e) {
      }

   }
   
}
