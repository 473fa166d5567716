/*
 * Manages Bluetooth LE discovery and the registry of robots. Scan callbacks are handed to a
 * LeScanCallbackThread, and replies sent through robotScanMessenger reach ScannedRobotHandler.
 * That handler stores the latest advertisement per robot id in robotADMap, creates one RobotImpl
 * per id in robots, and posts a RobotScannedEvent on the system bus. The query methods read these
 * two maps: advertisement state decides discovered versus lost, and each robot's own connection
 * decides connected. A broadcast receiver follows adapter power changes to drive restartBluetooth,
 * and a fixed-rate timer calls RobotControl.tickAPI throughout.
 */
package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.RobotScannedEvent;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManager;
import com.w2.api.engine.robots.connection.RobotConnectionState;
import com.w2.impl.engine.robots.scanner.BTScanner;
import com.w2.impl.engine.robots.scanner.LeScanCallbackThread;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class RobotManagerImpl extends RobotManager
{
	private final static String TAG = RobotManagerImpl.class.getName();
	
	private final BluetoothAdapter mBluetoothAdapter;
	
	private boolean BTEnabled;
	
    private Context mContext;
    
    private Messenger robotScanMessenger;
	
	private final BTScanner btScanner;
	private final LeScanCallbackThread leScanCallbackThread;
    
    private final EventBus eventBus;
    
    /**
     * Holds one RobotImpl per robot id. Entries are added only in ScannedRobotHandler and are
     * never removed here. It is a concurrent map so readers can iterate it while the scan handler
     * inserts.
     */
    private final ConcurrentHashMap<Integer,RobotImpl> robots;
    /**
     * Holds the latest advertisement per robot id, and each scan replaces the previous entry. Its
     * State is what the discovered and lost lists filter on.
     */
    private final ConcurrentHashMap<Integer, RobotAdvertisementData> robotADMap;
	
	/**
	 * Set by restartBluetooth and consumed by the next STATE_OFF broadcast, which turns the
	 * adapter back on.
	 */
	private boolean restartingAdapter = false;
	
    
    public RobotManagerImpl(Context context) throws APIException
    {
        mContext = context;
        
        // Check device for Bluetooth Low Energy support
        final BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = btManager.getAdapter();
        // These checks run before any thread, receiver or timer is created.
        if (mBluetoothAdapter == null)
        {
        	LoggingHelper.e(TAG, "Device does not support bluetooth");
        	APIException.throwException(APIException.ErrorCode.BLUETOOTH_NOT_SUPPORTED,
                "Device does not support Bluetooth LE");
        }
        else if (!mBluetoothAdapter.isEnabled())
        {
        	LoggingHelper.e(TAG, "Bluetooth is off");
        	APIException.throwException(APIException.ErrorCode.BLUETOOTH_OFF,
        			"Bluetooth is turned off");
        }
        
        robots = new ConcurrentHashMap<Integer, RobotImpl>();
        robotADMap = new ConcurrentHashMap<Integer,RobotAdvertisementData>();
        // Started before any scan can run, since mRobotsScanCallback posts each result to its
        // mHandler.
        leScanCallbackThread = new LeScanCallbackThread();
        leScanCallbackThread.start();
        
        
        // Handler() binds to the Looper of the thread running this constructor, so advertisements
        // are processed on that thread. Constructing the manager on a thread without a Looper
        // fails here.
        robotScanMessenger = new Messenger(new ScannedRobotHandler());
        
        this.eventBus = EventBusFactory.getSystemBus();
        
		// mRobotsScanCallback is a field initializer, so it is already set by the time this line
		// runs.
		this.btScanner = new BTScanner(mBluetoothAdapter, mRobotsScanCallback);
		
		BroadcastReceiver btReceiver = new BroadcastReceiver()
		{				
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
				{
					// ERROR is the fallback when the extra is missing; it matches no case, so the
					// broadcast is ignored.
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					switch(state)
					{
					case BluetoothAdapter.STATE_ON:
						bluetoothOn();
						break;
						
					case BluetoothAdapter.STATE_OFF:
						// Re-enables the adapter if restartBluetooth is in progress.
						bluetoothOff();
						break;
						
					case BluetoothAdapter.STATE_TURNING_ON:
						LoggingHelper.d(TAG, "Bluetooth turning on...");
						break;
						
					case BluetoothAdapter.STATE_TURNING_OFF:
						LoggingHelper.d(TAG, "Bluetooth turning off...");
						break;
					}
				}
			}
		};
		context.registerReceiver(btReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		
	    // The first tick fires immediately. If getRecommendedTickSeconds returns 0.05, the period
	    // is (int)(0.05 * 1000.0) = 50 ms. A value under 0.001 s truncates to 0, which
	    // scheduleAtFixedRate rejects with IllegalArgumentException.
	    Timer tickTimer = new Timer();
	    int tickPeriodMillis = (int) (RobotControl.getRecommendedTickSeconds() * 1000.0D);
	    tickTimer.scheduleAtFixedRate(tickTimerTask, 0, tickPeriodMillis);
    }
    
	 
    public Context getContext()
    {
    	return mContext;
    }
    
    
    public Context getApplicationContext()
    {
    	return mContext.getApplicationContext();
    }
    
    
    /**
     * Runs on the Timer's own background thread, not on the scan or handler threads.
     */
    private TimerTask tickTimerTask = new TimerTask()
    {
      public void run()
      {
        RobotControl.tickAPI();
      }
    };
    
    /**
     * Queries the adapter on each call, so the result reflects the current power state, including
     * partway through a restart.
     */
    public boolean isBTEnabled()
    {
    	return mBluetoothAdapter.isEnabled();
    }
    
    public void enableBluetooth()
    {
    	if(!isBTEnabled())
    	{	
    		// enable() only requests the change; completion is reported later through the STATE_ON
    		// broadcast.
    		mBluetoothAdapter.enable();
    	}
    }
    
    public void disableBluetooth()
    {
    	if(isBTEnabled())
    	{	
    		mBluetoothAdapter.disable();
    	}
    }

    private void bluetoothOff()
    {
    	LoggingHelper.d(TAG, "Bluetooth has turned off");
    	// Clearing the flag before enabling means a later, unrelated STATE_OFF leaves the adapter
    	// off.
    	if (restartingAdapter) {
    		restartingAdapter = false;
    		mBluetoothAdapter.enable();
    	}
    }
    
    private void bluetoothOn()
    {
    	LoggingHelper.d(TAG, "Bluetooth has turned on");
    }
    
    
    /**
     * This is a two-step restart: disable, then the STATE_OFF broadcast calls bluetoothOff, which
     * sees restartingAdapter and enables again. If the adapter is already off, no broadcast will
     * come, so bluetoothOff is called directly to enable at once.
     */
    public void restartBluetooth()
    {    	
		this.restartingAdapter = true;
		
		if (isBTEnabled()) {
			mBluetoothAdapter.disable();
		} else {
			bluetoothOff();
		}

    }
    
    
    
	public void subscribe(Object obj)
	{
		this.eventBus.register(obj);
	}

	public void unsubscribe(Object obj)
	{
		this.eventBus.unregister(obj);
	}
    
	@Override
	public void startPeriodicScan(int scanPeriod, TimeUnit timeUnit)
	{
		// Converts to milliseconds before handing off; for example, 5 SECONDS becomes 5000. The
		// long result is narrowed to int.
		int scanPeriodMillis = (int) TimeUnit.MILLISECONDS.convert(scanPeriod, timeUnit);		
		btScanner.startPeriodicScan(scanPeriodMillis);
	}

	@Override
	public void startScan()
	{
		btScanner.startScan();
	}

	@Override
	public void stopScan()
	{
		btScanner.stopScan();
	}
    
    @Override
    public boolean isScanning()
    {
    	return btScanner.isScanningEnabled();
    }

	public RobotControl getRobotControl(int robotId)
	{
		return null;
	}

	@Override
	public Robot getRobot(int deviceId)
	{
		// Returns null for an id that has never been scanned.
		return robots.get(deviceId);
	}
    
    
    public RobotAdvertisementData getRobotAdvertisementData(int deviceId)
    {
    	return robotADMap.get( deviceId);
    }
	
	
    public BluetoothDevice getDevice(int robotId)
    {
    	RobotAdvertisementData rad = getRobotAdvertisementData(robotId);
    	// Null when no advertisement has been seen for this id.
    	return (rad != null) ? rad.getDevice() : null;
    }

    
    
    @Override
    public List<Robot> getAllDiscoveredRobots()
    {
      return getRobotList(RobotAdvertisementData.State.DISCOVERED);
    }

	@Override
	public List<Robot> getAllLostRobots()
	{
		// getRobotList returns a new LinkedList, so the removeAll below changes only this copy;
		// removeAll matches entries with equals.
		List<Robot> lostList = getRobotList(RobotAdvertisementData.State.LOST);
		//remove any robots that are lost, but still connected via GATT
		List<Robot> connectedList = getAllConnectedRobots();
		//remove those in the connected list, leaving only the TRULY lost robots (lost maybe, but still connected via Gatt)
		lostList.removeAll(connectedList);
		return lostList;
	}
	

	@Override
	public List<Robot> getAllKnownRobots()
	{
		// Returns a snapshot copy, so later scans do not change the returned list.
		return new ArrayList<>(robots.values());
	}
	
	
	@Override
	public List<Robot> getAllConnectedRobots()
	{
		List<Robot> robotList = new ArrayList<Robot>();
		for(Robot robot : robots.values())
		{
			if(robot.isConnected())
			{
				robotList.add(robot);
			}
		}
		return robotList;
	}
	
	
	private List<Robot> getRobotList(RobotAdvertisementData.State state)
	{
	    // This local list shadows the robots field; getRobot below still reads the field's map. An
	    // advertisement with no RobotImpl yet is skipped.
	    List<Robot> robots = new LinkedList<Robot>();
	    for (RobotAdvertisementData rad : robotADMap.values())
	    {
	      if (rad.getState() == state)
	      {
	        Robot r =  getRobot(rad.getRobotId());
	        if (r != null) {
	          robots.add(r);
	        }
	      }
	    }
	    return robots;
	}
	
	
	private List<Robot> getRobotList(RobotConnectionState state)
	{
	  List<Robot> robotList = new ArrayList<Robot>();
		for (Robot robot : robots.values())
		{
			// The cast holds because the robots map only stores RobotImpl values.
			RobotImpl impl = (RobotImpl) robot;
		  if(impl.getConnection().getState() == state)
		  {
		    robotList.add(robot);
		  }
		}
		return robotList;
	}
	
	
	private class ScannedRobotHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.obj instanceof RobotAdvertisementData)
			{
				RobotAdvertisementData rad = (RobotAdvertisementData) msg.obj;

    			// Stored before the RobotImpl is created, so a concurrent getRobotList can briefly
    			// see this advertisement without a robot, and it skips that case.
    			robotADMap.put(rad.getRobotId(), rad);
    			
    			LoggingHelper.v(TAG, "RobotScanned: %s", rad.getName());

				if(rad != null)
				{
	    			/*
	    			 * Robot instance
	    			 */
	    			int robotId = rad.getRobotId();
					RobotImpl robot = robots.get(robotId);
					// Only the first advertisement for an id builds a RobotConnection and
					// RobotImpl. Later ones reuse it, so subscribers keep seeing the same Robot
					// instance.
					if(robot == null)
					{
						RobotConnection conn = new RobotConnection(robotId, RobotManagerImpl.this);
						robot = new RobotImpl(robotId, RobotManagerImpl.this, conn);
						robots.put(robotId, robot);
					}
					
					
					
					/*
					 * Notify everyone that the robot has been scanned
					 */
					RobotScannedEvent event = new RobotScannedEvent(robot);
					// Posted for every advertisement, including repeats for a known robot.
					eventBus.post(event);
				}
			}
		}
	}
   
   
   
	@SuppressWarnings("deprecation")
	private BluetoothAdapter.LeScanCallback mRobotsScanCallback = new BluetoothAdapter.LeScanCallback()
	{

		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			LeScanCallbackThread.ScanResult scanRes = new LeScanCallbackThread.ScanResult(device, rssi, scanRecord);
			// Only wraps the raw scan data and forwards it, leaving the processing to
			// leScanCallbackThread. replyTo routes whatever that thread sends back to
			// ScannedRobotHandler.
			Message msg = Message.obtain(leScanCallbackThread.mHandler, 0, scanRes);
			msg.replyTo = robotScanMessenger;
			leScanCallbackThread.mHandler.sendMessage(msg);
			
		}
	};
	
}
