package com.mivatec.hrsensor2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * This Class can read live data from a Polar Heart Rate belt over classic Bluetooth.
 */
public class Bt20HrProvider extends HRProvider {
	
	private static final String TAG = Bt20HrProvider.class.getName();
	private static final boolean DEBUG = false;
	
	// Serial port profile UUID
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final String NAME="PolarWearLink";
	private static final int DEVICE_TYPE_CLASSIC = 1;
	
	private BluetoothAdapter mBluetoothAdapter;

	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	
	Bt20HrProvider(final Context context) {
		super(context);
	}
	
	@Override
	public void open(final Handler handler, final HRClient client)
	{
		super.open(handler, client);
	}
	
	@Override
	protected void providerOpen()
	{
		if(mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}		
		// If the adapter is still null then Bluetooth is not supported
		if (mBluetoothAdapter!=null) openedResult(true);
		else openedResult(false);
	}
	
	@Override
	public void connect(final HRDeviceRef ref)
	{
		super.connect(ref);
		// Scanning is stopped once a connection has been requested.
		stopScan();
	}
	
	@Override
	protected void providerConnect()
	{
		sBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sHRDeviceRef.deviceAddress);
		
	    // Cancel any thread currently running a connection
	    cancelThreads();
	    // Start the thread to connect with the given device
	    mConnectThread = new ConnectThread(this);
	    // The thread is started before the null check below. A null device is reported by the
	    // thread through retry(true) as well as by disconnect() here.
	    mConnectThread.start();
	    
	    if(sBluetoothDevice==null) {
	    	Log.d(TAG, "BluetoothDevice returned null");
	    	disconnect();
	    }
	}
	
	@Override
	protected void providerDisconnect()
	{
		// Cancel any thread currently running a connection
		cancelThreads();
		
		// Reset battery and heart rate on disconnect
		setBattery(100);
		setHeartrate(0);	
		
		disconnected();
	}
	
	@Override
	public void close()
	{
		super.close();
	}
	
	@Override
	protected void providerClose()
	{
		cancelThreads();
		
		// Reset battery and heart rate on disconnect
		setBattery(100);
		setHeartrate(0);
		
		closed();
	}
	
	@Override
	protected void providerStartScan() {
	    // Every bonded device is reported under NAME, with no filtering by device type.
	    Set<BluetoothDevice> polarDevices = new HashSet<BluetoothDevice>();
	    
		// Report every paired device as a scan result
	    polarDevices.addAll(mBluetoothAdapter.getBondedDevices());
	    if (!polarDevices.isEmpty()) {
	        for (BluetoothDevice device : polarDevices) {
        		scanResult(createDeviceRef(NAME, device, DEVICE_TYPE_CLASSIC));
	        }
	    }
	}
	
	@Override
	public void startScan() {
		super.startScan();
    }
	
	@Override
	protected void providerStopScan() {
    }
	
	@Override	
	public void stopScan() {
    	super.stopScan();
    }

	
///////////////////////////////////////////////////////////////////////////////////////
/////// BLUETOOTH COMMUNICATION THREAD : SOCKET OPENING AND CONNECTION ////////////////
///////////////////////////////////////////////////////////////////////////////////////
	public static class PolarHrProvider {
		public static String NAME="PolarWearLink";
	}
	
	private static class ConnectThread extends Thread {
		private WeakReference<Bt20HrProvider> providerReference;
	    private BluetoothSocket bluetoothSocket;
	    
	    ConnectThread(final Bt20HrProvider provider) {
	        setName("ConnectThread");
	        this.providerReference = new WeakReference<Bt20HrProvider>(provider);
	    }
	 
	    public void run() {
	    	// Weak references let the provider be collected while this thread runs. If it is gone,
	    	// the thread ends without reporting.
	    	Bt20HrProvider provider = providerReference.get();
	    	if(provider==null) return;
	    	
	    	BluetoothDevice device = provider.sBluetoothDevice;
	    	// With no adapter or no device, the thread asks for a retry instead of attempting a
	    	// connection.
	    	if(provider.mBluetoothAdapter==null || device==null) {
	    		provider.retry(true);
	    		return;
	    	}
	    	// Make a connection to the BluetoothSocket
	        int tryCount = 3;
	        // Each attempt uses a different socket type, 0 to 2. The first one that connects ends
	        // the loop. If all fail, bluetoothSocket stays null.
	        for(int i = 0; i < tryCount; i++) {
	            try {
	                bluetoothSocket = tryConnect(device, i);
	            } catch (Exception e) {
	                continue;
	            }
	            break;
	        }        

	        // Do work to manage the connection (in a separate thread)
	        if(bluetoothSocket!=null) {
	        	// A connect that finished after this thread was cancelled or replaced is discarded.
	        	if(provider.mConnectThread != this) {closeSocket(bluetoothSocket); return;}
	        	provider.connected();
		        provider.mConnectedThread = new ConnectedThread(bluetoothSocket, provider);
		        provider.mConnectedThread.start();
	        } else
	        	provider.retry(true);
	    }

	    public void cancel() {
	        closeSocket(bluetoothSocket);
	    }	    
	}
	
	private static BluetoothSocket tryConnect(final BluetoothDevice device, final int type) throws IOException {
	    BluetoothSocket socket = null;
	    switch(type){
	    case 0:
	        socket = device.createRfcommSocketToServiceRecord(MY_UUID);
	        break;
	    case 1:
	        socket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
	        break;
	    case 2:
	        // Any reflection failure leaves the socket null, which is then turned into an
	        // IOException below.
	        try {
	        	// Fall back to the hidden createInsecureRfcommSocket method on channel 1
	            Method method = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
	            method.setAccessible(true);
	            socket = (BluetoothSocket) method.invoke(device, Integer.valueOf(1));

	        } catch (NoSuchMethodException e) {
	        } catch (IllegalArgumentException e) {
	        } catch (InvocationTargetException e) {
	        } catch (IllegalAccessException e) {
	        }
	        break;
	    }

	    if (socket == null) {
	        throw new IOException("Create socket failed!");
	    }
	    
	    try {
	        socket.connect();
	    } catch(IOException e) {
	        // A socket that was created but failed to connect is closed here before the error is
	        // passed to the caller.
	        closeSocket(socket);
	        throw e;
	    }
	    return socket;
	}
	
	// Method for closing sockets to prevent resource leaking
	private static synchronized void closeSocket(final BluetoothSocket socket) {
		if(socket!=null) {
		    try {
		        socket.close();
		    } catch (Exception e) {}
		}
	}
	
	// Method for closing reading streams to prevent resource leaking
	private static synchronized void closeStream(final InputStream inputStream) {
		if(inputStream!=null) {
		    try {
		    	inputStream.close();
		    } catch (Exception e) {}
		}
	}	
	
	private void cancelThreads() {
		// Each reference is cleared after cancelling so that a later call does not cancel the same
		// thread twice.
		if(mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
		if(mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getProviderName() {
		return NAME ;
	}

	@Override
	public boolean isBondingDevice() {
		return true;
	}

	

///////////////////////////////////////////////////////////////////////////////////////
//////////////////// CONNECTED THREAD USED FOR CALLBACK OF HEART RATE /////////////////
///////////////////////////////////////////////////////////////////////////////////////
	private static class ConnectedThread extends Thread {
		private WeakReference<Bt20HrProvider> providerReference;
		private WeakReference<BluetoothSocket> socketReference;
	    private final InputStream inputStream;
	    volatile boolean isRunning = true;
	    
	    ConnectedThread(final BluetoothSocket socket, final Bt20HrProvider provider) {
	    	this.providerReference = new WeakReference<Bt20HrProvider>(provider);
	    	this.socketReference = new WeakReference<BluetoothSocket>(socket);
	    	InputStream tmpIn = null;
	    	// Get the BluetoothSocket input stream
	        try {
	            tmpIn = socket.getInputStream();
	        } catch (IOException e) {
	            // If the stream cannot be obtained, inputStream stays null and the socket is
	            // closed.
	            closeSocket(socket);
	        }
	        inputStream = tmpIn;
	    }
	 
	    public void run() {
	        readHR();
	    }

		private void readHR() {
			final Bt20HrProvider provider = providerReference.get();
			final BluetoothSocket socket = socketReference.get();
			final Integer[] output = new Integer[3];
	        final int bufferSize = 32;
	        byte buffer[] = new byte[bufferSize];
	        int bytesRead = 0;
	        while(isRunning && inputStream != null) {
	        	try {
	            	// Each read appends after the bytes already kept, into whatever space is left
	            	// in the buffer.
	            	final int read = inputStream.read(buffer, bytesRead, buffer.length - bytesRead);
	            	if(read != -1) {
	            		bytesRead += read;
		                final int bytesParsed = parseBuffer(buffer, output);
		                // null means no valid packet was found in the buffer. In that case neither
		                // heart rate nor battery is updated.
		                if(output[0]!=null) {
		                	final int heartrate = output[0];
		                	final int battery = (output[1]*25)+25; //battery levels are 25%, 50%, 75%, 100%
		                	final long ts = System.currentTimeMillis();
		                	if(heartrate>0) {
		                		provider.setHeartrate(heartrate);
		                		provider.setTimestamp(ts);			        		
		                		provider.receivedHeartrate();
		                	}
		            		provider.setBattery(battery);
		                }		                
		                if(bytesParsed > 0) {
		                    bytesRead -= bytesParsed;
		                    System.arraycopy(buffer, bytesParsed, buffer, 0, bytesRead);
		                } else if(output[0] != null || bytesRead == buffer.length) {
		                    // A parsed packet or a full buffer clears it, so no packet is parsed twice.
		                    Arrays.fill(buffer, (byte) 0);
		                    bytesRead = 0;
		                }
	            	} else throw new IOException("EOF reached.");
	            } catch (IOException e) {
	            	break;
	            }
	            try {
					// Interruption is ignored. The loop stops only through isRunning or a failing
					// read, and cancel() closes the stream to force the read to fail.
					Thread.sleep(1000);
				} catch (InterruptedException e) {};
	        }
	        // However the loop ends, including after cancel(), the stream and socket are closed
	        // and the provider is asked to retry.
	        closeStream(inputStream);
	        closeSocket(socket);
	        if(provider!=null)
	        	provider.retry(true);
	    }
		
		private int parseBuffer(final byte[] buffer, final Integer[] output) {
			output[0] = null; //null must be signaled for no heart rate information
			
			int pos = 0;
			// Stopping 8 bytes short of the end keeps every index read below in bounds:
			// packetValid reads up to pos+3, and the heart rate byte sits at pos+5. With 32 bytes,
			// pos goes no higher than 23.
			while(pos < buffer.length-8){
				if(!packetValid(buffer, pos)) {
					pos++;
					continue;
				}
				pos += 4;
				
				int hr = buffer[pos+1] & 0xff;
				// A value of 40 or below sets lastHeartrate to 0, which the reader then does not
				// report. Smoothing applies only while both the previous and the new value are
				// above 40.
				if (lastHeartrate>40) {
					if(hr>40) lastHeartrate = lowPass(hr, lastHeartrate, TAP); //filter spikes and smooth
					else lastHeartrate = 0;//if we are close to stopping both values must be below minimum
				} else {
					if(hr>40) lastHeartrate = hr;
					else lastHeartrate = 0;
				}
				output[0] = lastHeartrate;
				
				int val = buffer[pos] & 0xff;
				// Bits 5 and 6 give 0..3, which the reader maps to 25..100 percent. For example, a
				// status byte of 0x60 gives 3, which is 100%.
				output[1] = (val>>5) & 0x3; //battery level
				output[2] = (val>>4) & 0x1; //round robin counter
				break;
			}
			
			// The caller only compacts the buffer when this is positive. With 0, it clears the
			// buffer once a packet was found or all 32 bytes are filled.
			return 0;
		}
		
		private boolean packetValid(final byte[] inData, final int pos){
			boolean bRet = true;
			
			// A packet starts with 0xFE, its next byte is followed by its complement, and the byte
			// after that is below 0x10. For example, FE 08 F7 03 passes, while FE 08 F6 03 fails.
			bRet = bRet && (inData[pos] & 0xff) == 0xfe;
			bRet = bRet && ((inData[pos+2] & 0xff) == (0xff - (inData[pos+1] & 0xff)));
			bRet = bRet && ((inData[pos+3] & 0xff) < 0x10);

			return bRet;
		}
		
		public void cancel() {
			isRunning=false;
			final BluetoothSocket socket = socketReference.get();
			closeStream(inputStream);
	        closeSocket(socket);
	    }
		
		private static final double TAP = 0.5;
		private int lastHeartrate = 0;
	}
}
