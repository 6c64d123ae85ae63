/*
 * Sends queued protocol messages over one TCP connection from a background loop. Callers enqueue
 * with send, and doInBackground polls the queue every 20 ms while it is empty. Each message's
 * buffer is written to a socket that getDataOutputStream opens lazily to G.communication_ip and
 * G.communication_port. Any write failure drops the socket, so the next write reconnects. stop
 * makes the loop write what is queued, close the socket and end, while destroy ends the loop and
 * clears the queue.
 */
package com.zalsanor.levrosh.network;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanor.levrosh.core.G;
import com.zalsanor.levrosh.model.ProtocolMessage;
import com.zalsanor.levrosh.utils.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SocketAsyncTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Written by destroy on another thread; checked before each message, so the loop stops without
	 * writing the rest.
	 */
	private volatile boolean mustDestroyNow = false;
	/**
	 * Checked only after the current batch is written; start can clear it only before the loop has
	 * seen it, since the loop then returns.
	 */
	private volatile boolean userHasStopped = false;
	/**
	 * Owned by the background thread; null means no connection, and getDataOutputStream opens a
	 * new one.
	 */
	private Socket socket = null;
	private DataOutputStream dataoutPutStream = null;
	private BlockingQueue<ProtocolMessage> _queue = null;
	
	public SocketAsyncTask() {
		super();
		_queue = new ArrayBlockingQueue<ProtocolMessage>(1024);
	}
	
	public void destroy () {
		mustDestroyNow = true;
	}
	
	public void stop () {
		userHasStopped = true;
	}
	
	public void start () {
		userHasStopped = false;
	}
	
	public void send (ProtocolMessage pcs) { 
		// Runs on the caller's thread; add throws IllegalStateException if 1024 messages are
		// already waiting.
		_queue.add(pcs); 
	}
	
	@Override
	protected Void doInBackground(Void... params) {
	    while (!mustDestroyNow ) {
	    	if (_queue.isEmpty()) {
				try {
					// While idle, a newly sent message waits up to about 20 ms before it is
					// written.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Log.e("SocketAsyncTask", "", e);
				}
	    	}
	    	while (!_queue.isEmpty() && !mustDestroyNow) {
	    		ProtocolMessage aPacket = _queue.remove();
				Log.i("SocketAsyncTask", "TCP: " + aPacket.toString() + " payload=[" + Utilities.byteArrayToPrintableHexString(aPacket.buffer) + "]");
    			try {
    	        	// If no socket could be opened, the getter returns null, the write throws, and
    	        	// the catch logs it; the message is not retried.
    	        	getDataOutputStream().write(aPacket.buffer);
				} catch (Exception e) {
					Log.e("SocketAsyncTask", "Failed to write to socket", e);
					// A broken connection is dropped, so the next message opens a new one.
					closeSocket();
				}
    				
	    	}
			if (userHasStopped) {
				// Flush what is left, then shut the connection down
				while (!_queue.isEmpty() && !mustDestroyNow) {
					ProtocolMessage aPacket = _queue.remove();
					Log.i("SocketAsyncTask", "TCP: " + aPacket.toString());
					try {
						getDataOutputStream().write(aPacket.buffer);
					} catch (Exception e) {
						Log.e("SocketAsyncTask", "Failed to write to socket", e);
						closeSocket();
					}
				}
				if (!_queue.isEmpty())
					_queue.clear();
				closeSocket();
				return null;
			}
	    }
	    if (!_queue.isEmpty())
			_queue.clear();
		closeSocket();
	    return null;		    
	}
	
	private DataOutputStream getDataOutputStream(){
		if (socket == null) {
			// The old stream is cleared so one tied to a closed socket is never reused.
			dataoutPutStream = null;
			try {
				socket = new Socket(G.communication_ip, Integer.parseInt(G.communication_port));
			} catch (NumberFormatException e) {
				Log.e("SocketAsyncTask", "Failed to open socket", e);
			} catch (UnknownHostException e) {
				Log.e("SocketAsyncTask", "Failed to open socket", e);
			} catch (IOException e) {
				Log.e("SocketAsyncTask", "Failed to open socket", e);
			}
		}
		
		// This is a separate step, so a socket whose stream failed to open gets another try on the
		// next call.
		if (socket != null && dataoutPutStream == null) {
			try {
				dataoutPutStream = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				Log.e("SocketAsyncTask", "Failed to open DataOutputStream", e);
			}
		}
    	// This is null when either the connect or the stream step failed.
    	return dataoutPutStream;
    }
	
	private void closeSocket() {
		// The stream is closed before the socket; each finally sets its field to null even if
		// close fails, so the next getDataOutputStream reconnects.
		if (dataoutPutStream != null) {
			try {
				dataoutPutStream.close();
			} catch (IOException e) {
				Log.e("SocketAsyncTask", "Failed to close DataOutputStream", e);
			} finally {
				dataoutPutStream = null;
			}
		}	
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e("SocketAsyncTask", "Failed to close socket", e);
			} finally {
				socket = null;
			}
		}		
	}
}
