/*
 * Manages the login and logout of two services: the MCU through the client returned by
 * GlobalHelper, and the MPU through the MPUHandler singleton. Each service gets a retry thread,
 * held in a volatile static field so that at most one login thread per service is started. After
 * an MCU login in platform mode, the thread fills BaseApplication's domain tree and its peerUnits
 * list. Outside platform mode it adds one peer unit built from the client's own description.
 * Connection state goes out through ConnectStateCallback, using code 1 on MCU paths, 2 on MPU
 * paths and 3 for an MCU login without resource queries. The binding-user and peer-unit lists are
 * kept sorted and are guarded by locking on the list itself.
 */
package com.selravia.sdk.net;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.callbacks.ConnectStateCallback;
import com.selravia.sdk.callbacks.ProgressCallback;
import com.selravia.sdk.common.ErrorCode;
import com.selravia.sdk.mcuclient.MCUEntity;
import com.selravia.sdk.mpu.CameraThread;
import com.selravia.sdk.mpu.MPUHandler;
import com.selravia.sdk.mpuclient.MPUEntity;
import com.selravia.sdk.net.utils.LoginInfo;
import com.selravia.sdk.net.utils.PUParam;
import com.selravia.sdk.res.ClientNode;
import com.selravia.sdk.res.DomainNode;
import com.selravia.sdk.res.PeerUnit;
import com.selravia.sdk.team.BindingUser;
import com.selravia.sdk.utils.ACommonMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles the login/logout of MCU and MPU.
 */
public class LoginHandler {

	public static final boolean DEBUG = true;

	private static final String LOG_TAG = "McuMpuLoginHandle";
	/**
	 * Passed as the terminal type on every MCU login attempt made by doMcuLogin.
	 */
	private static final String TERMINAL_TYPE = "Terminal";

    /** Callbacks */
    private static volatile ConnectStateCallback connectStateCallback;
    /**
     * Receives the current peer-unit count once per refreshPeerUnits call, whether the refresh
     * succeeded or not.
     */
    private static ProgressCallback resourceCallback;

    public static void setConnectStateCallback(ConnectStateCallback cb) {
        connectStateCallback = cb;
    }

    public static void setResourceCallback(ProgressCallback cb) {
        resourceCallback = cb;
    }
	
	/** time to retry login when failed */
	public static final int RETRY_INTERVAL_MS = 1500;
	
	/** login data */
    public static final String nullString = null;
    public static String unusedString = null;
	public static LoginInfo mcuLoginInfo;
	public static LoginInfo mpuLoginInfo;
	
	/** bindings */
	public static List<BindingUser> bindingUsers = new ArrayList<BindingUser>();
	
	/** notification id region */
	public static int NOTIFY_ID_ONE = 0x6F;
    /**
     * These are computed once, when the class is initialised, as consecutive values: with ONE at
     * 0x6F, TWO is 0x70 and SIX is 0x74. Changing NOTIFY_ID_ONE later does not shift the others.
     */
    public static int NOTIFY_ID_TWO = NOTIFY_ID_ONE + 1;
    public static int NOTIFY_ID_THREE = NOTIFY_ID_ONE + 2;
    public static int NOTIFY_ID_FOUR = NOTIFY_ID_ONE + 3;
    public static int NOTIFY_ID_FIVE = NOTIFY_ID_ONE + 4;
    public static int NOTIFY_ID_SIX= NOTIFY_ID_ONE + 5;
    
    public static NotificationManager notificationManager;
    public static boolean enabled = true;

    /**
     * Logins MCU in a background thread and then queries domains, peer units and their resources.
     * @param loginInfo informations use to login
     */
    public static void loginMcu(final Context context, LoginInfo loginInfo) {
        // The info is stored before the early-return check below. A call made while a login thread
        // already runs still replaces the credentials that thread uses on its next retry.
        mcuLoginInfo = loginInfo;
        Log.v(LOG_TAG, "start mcu login " + mcuLoginInfo);

        // This quick check runs without the lock, and the check is repeated inside it. Two
        // concurrent callers therefore start at most one thread, and the volatile field makes the
        // first check see a thread started by another caller.
        if (mcuLoginThread != null || GlobalHelper.getClient().isLogined()) {
            return;
        }

        Log.v(LOG_TAG, "start mcu login");
        synchronized (McuLoginThread.class) {
            if (mcuLoginThread == null) {
                mcuLoginThread = new McuLoginThread(context);
                mcuLoginThread.start();
            }
        }
    }

    /**
     * Only login MCU and query domains, without getting peer units and their resources like in
     * {@link #loginMcu(Context, LoginInfo)}
     * @param context context
     * @param loginInfo informations use to login
     */
    public static void loginMcuOnly(final Context context, LoginInfo loginInfo) {
        mcuLoginInfo = loginInfo;
        Log.v(LOG_TAG, "start mcu login " + mcuLoginInfo);

        if (mcuLoginThread != null || GlobalHelper.getClient().isLogined()) {
            return;
        }

        Log.v(LOG_TAG, "start mcu login");
        synchronized (McuLoginThread.class) {
            if (mcuLoginThread == null) {
                // Passing true makes queryAllResources stop after the domain nodes and report
                // onLine(3) instead of loading peer units.
                mcuLoginThread = new McuLoginThread(context, true);
                mcuLoginThread.start();
            }
        }
    }

    /**
     * The disconnect listener is registered before logging in, so a later drop of the connection
     * runs logoutMcu(true). The login code is returned unchanged, and every caller treats 0 as
     * success.
     */
    private static int doMcuLogin(Context context, LoginInfo loginInfo) {        
        GlobalHelper.getClient().setResultCallback(mcuDisconnectListener);
        return GlobalHelper.getClient().login(loginInfo, TERMINAL_TYPE);
	}
	
	/**
	 * Refresh binding users
	 */
	public static void refreshBindingUsers() {
		// The query fills a fresh list, so a failed query leaves the current bindingUsers
		// untouched. The swap happens under the list lock, so the find methods never see a
		// half-filled list.
		List<BindingUser> list = new ArrayList<BindingUser>();
		
		int result = GlobalHelper.getClient().queryUsersStatus(0, list);
		if (result == 0) {
			synchronized(bindingUsers) {
				bindingUsers.clear();
				bindingUsers.addAll(list);
				Collections.sort(bindingUsers);
			}
		}
	}

	/**
	 * Refresh PeerUnits Hierarchy (peerUnits, domainNode)
	 */
	public static void refreshPeerUnits() {

		if (GlobalHelper.getClient().isLogined()) {
			DomainNode domainNode = BaseApplication.getDomainNode();
			
			// Domain nodes are fetched first, then peer units. A nonzero result from either step
			// skips the rebuild and falls through to the final callback with the old count.
			int nRet = domainNode.getDomainNodes(GlobalHelper.getClient());
			if (nRet == 0) {
				nRet = domainNode.getPeerUnits(GlobalHelper.getClient());
				
				if (nRet == 0) {
					// The clear, the flatten, the sort and the ready flag all happen under one
					// lock, so readers see either the old list or the complete new one. The return
					// skips the second callback, so the callback fires exactly once per call.
					synchronized (BaseApplication.peerUnits) {
						BaseApplication.peerUnits.clear();
						addPeerUnits(domainNode.children());
						Collections.sort(BaseApplication.peerUnits);
						GlobalHelper.getClient().setPeerUnitsReady(true);
						if (resourceCallback != null) {
						    resourceCallback.onProgress(BaseApplication.peerUnits.size());
						}
						return;
					}
				}
			}
		}
        if (resourceCallback != null) {
            resourceCallback.onProgress(BaseApplication.peerUnits.size());
        }
		
	}

	/**
	 * Called when an item is selected; currently does nothing.
	 * @param index the selected index
	 */
	public static void onIndexSelected(int index) {
	}
	
	/**
	 * Non-null while an MCU login thread is registered. The thread clears it when it ends, and
	 * logoutMcu(true) clears it when stopping the thread.
	 */
	private static volatile McuLoginThread mcuLoginThread = null;

    /**
     * Runs the queries in a fixed order: domains, then all peer units, then the root's resources,
     * then each domain's resources. The first nonzero result from the first three steps is
     * returned at once.
     */
    private static int queryAllResources(final Context context, boolean onlyLogin) {
        int result = BaseApplication.getDomainNode().getDomainNodes(GlobalHelper.getClient());
        if (result != 0) {
            return result;
        }
        
        if (onlyLogin) {
            // The volatile callback is read once into a local variable, so a concurrent set to
            // null between the null check and the call cannot cause a NullPointerException.
            ConnectStateCallback stateCallback = connectStateCallback;
            if (stateCallback != null) {
                stateCallback.onLine(3);
            }
            return result;
        }
        
        result = BaseApplication.getDomainNode().getAllPeerUnits(GlobalHelper.getClient());
        if (result != 0) {
            return result;
        }
        
        result = BaseApplication.getDomainNode().getPeerUnitsResources(GlobalHelper.getClient());
        if (result != 0) {
            return result;
        }
        
        ArrayList<ClientNode> dns = BaseApplication.getDomainNode().getChildren("DOMAIN");
        // only the result of the last domain is kept
        for (int i = 0; i < dns.size(); ++i) {
            DomainNode dn = (DomainNode) dns.get(i);
            result = dn.getPeerUnitsResources(GlobalHelper.getClient());
        }
        
        // With two domains where the first fails and the second returns 0, result is 0 here, so
        // onLine(1) is still sent.
        if (result == 0) {
            ConnectStateCallback stateCallback = connectStateCallback;
            if (stateCallback != null) {
                stateCallback.onLine(1);
            }
        }
        
        return result;
    }
	
    /**
     * The running flag is volatile, so a logoutMcu(true) call on another thread is seen by the
     * checks made between blocking steps.
     */
    public static class McuLoginThread extends Thread {
        public volatile boolean running = true;
        private Context context = null;
        private boolean onlyLogin = false;
        
        public McuLoginThread(Context context) {
            this.context = context;
            setName("McuLoginThread");
        }
        
        public McuLoginThread(Context context, boolean onlyLogin) {
            this(context);
            this.onlyLogin = onlyLogin;
        }
        
        @Override
        public void run() {
            // Starting at -1 makes the loop body run at least once, unless the thread was stopped
            // or interrupted first.
            int result = -1;
            
            while(running && !Thread.currentThread().isInterrupted() 
                    && result != 0) {
                try {
                    result = doMcuLogin(context, mcuLoginInfo);
                    // If the thread was stopped during the blocking login, it returns without
                    // reporting anything. The field was already cleared by logoutMcu(true).
                    if (!running) {
                        return;
                    }
                    if (result == 0) {
                        // In platform mode the resource queries decide the final result. Otherwise
                        // one peer unit is built only when the tree is empty, and onLine(1) is
                        // sent even if initByCommonDesc failed. If the tree already has children,
                        // nothing is added and no onLine is sent.
                        if (GlobalHelper.getClient().isPlatformMode() ) {
                            result = queryAllResources(context, onlyLogin);
                            if (!running) {
                                return;
                            }
                        } else if (!BaseApplication.getDomainNode().hasChild()) {
                            PeerUnit puInfo = (PeerUnit) PeerUnit.skeleton();
                            int nRet = puInfo.initByCommonDesc(GlobalHelper.getClient());
                            if (nRet == 0) {
                                BaseApplication.getDomainNode().addChild(puInfo);
                                BaseApplication.peerUnits.add(puInfo);
                            }
                            
                            if (connectStateCallback != null) {
                                connectStateCallback.onLine(1);
                            }
                        }
                    }
                    
                	if (DEBUG) Log.d(LOG_TAG, "mcu login result " + 
                	        ErrorCode.getErrorHint(result) + " (" + result + ")");
                    
                	if (result != 0) {
                		if (connectStateCallback != null)
                		    connectStateCallback.onError(1, result);
                	}
                    
                    if (result != 0) {
                        if (running) {
                            // logoutMcu(false) leaves this thread registered, so the loop can
                            // retry. It still resets the logged-in flag and clears the tree and
                            // peerUnits, so a partly loaded result does not survive into the next
                            // attempt.
                            logoutMcu(false);
                        }

                        // check whether to repeat login
                        if (MCUEntity.isLoginRepeat()) {
                            // An interrupt during this sleep throws InterruptedException, which
                            // lands in the catch block below.
                            Thread.sleep(LoginHandler.RETRY_INTERVAL_MS);
                        } else {
                        	if (DEBUG) Log.v(LOG_TAG, "mcu login failed, not repeat, quit!");
                            break;
                        }
                    }
                } catch(Exception e) {
                    if (running) {
                        logoutMcu(false);
                    }
                    // Resetting to -1 keeps the loop condition true, so with repeat enabled the
                    // next attempt starts immediately, without the retry delay.
                    result = -1;
                    if (connectStateCallback != null)
                        connectStateCallback.onError(1, ErrorCode.ERROR_LOGIN_MCU);
                    
                    // check whether to repeat login
                    if (MCUEntity.isLoginRepeat()) {
                        // Catching InterruptedException clears the interrupt status, so it is set
                        // again here. The loop condition then sees it and the loop ends.
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        e.printStackTrace();
                    } else {
                    	if (DEBUG) Log.v(LOG_TAG, "mcu login failed, not repeat, quit!");
                        break;
                    }
                    
                }
            }
            // When running is false, logoutMcu(true) has already cleared the field, and a newer
            // thread may have been stored since. Clearing the field here would drop that newer
            // thread.
            if (running) {
                mcuLoginThread = null;
            }
            if (DEBUG) Log.v(LOG_TAG, "mcuLoginThread quit normally !");
            // Thread.run does nothing here because no Runnable was passed to the constructor.
            super.run();
        }
    }
	
	/**
	 * Stop login thread and logout MCU
	 */
    public static void logoutMcu(boolean completelyClean) {
        
        // To stop the thread, the running flag is cleared first, then the field, then the thread
        // is interrupted. The flag makes the thread return at its next check, and the interrupt
        // wakes it from a retry sleep.
        if (completelyClean && mcuLoginThread != null) {
            mcuLoginThread.running = false;
            McuLoginThread thread = mcuLoginThread;
            mcuLoginThread = null;
            if (thread != null) {
                thread.interrupt();
            }
        }
        
        // These steps run for both argument values. Only completelyClean stops the login thread.
        GlobalHelper.getClient().setLogined(false);
        
        // The client logout and the clearing of the event callback happen only while the client's
        // worker is running.
        if (GlobalHelper.getClient().isWorkerRunning()) {
            GlobalHelper.getClient().shrinkWindow();
            GlobalHelper.getClient().logout();
            GlobalHelper.getClient().setEventCallback(null);
        }
        
        BaseApplication.getDomainNode().cleanChildren();
        BaseApplication.peerUnits.clear();
        
    }

	private static volatile MpuLoginThread mpuLoginThread = null;
	private static volatile ServerThread puThread = null;

    /**
     * The MPU login starts only when the handler is not connected and no thread is registered. The
     * field is checked a second time under the class lock, so two callers start at most one
     * thread.
     */
    public static void loginMpu(final Context context, final LoginInfo mpuLoginInfo) {
    	MPUHandler mpuHandler = MPUHandler.getInstance();
    	LoginHandler.mpuLoginInfo = mpuLoginInfo;
    	
    	if (DEBUG) Log.v(LOG_TAG, "start mpu login " + mpuLoginInfo);
    	
    	if (!mpuHandler.isConnected() && mpuLoginThread == null) {
    		synchronized (MpuLoginThread.class) {
    			if (mpuLoginThread == null) {
    				mpuLoginThread = new MpuLoginThread(context);
    				mpuLoginThread.start();
    			}
    		}
    	}
    }

    /**
     * Because logoutMcu(true) stops the login thread, a dropped MCU connection does not reconnect
     * on its own. It is reported through offLine(1).
     */
    static NetClient.ResultCallback mcuDisconnectListener = new NetClient.ResultCallback(){

		@Override
		public boolean onResult(int result) {
	
			LoginHandler.logoutMcu(true);
			ConnectStateCallback stateCallback = connectStateCallback;
			if (stateCallback != null)
	            stateCallback.offLine(1);
			return true;
		}
	 };
	 /**
	  * Passing false leaves any login thread running. No new login is started here, and the drop
	  * is reported through offLine(2).
	  */
	 static MPUHandler.ChannelCallback mpuDisconnectListener = new MPUHandler.ChannelCallback(){

		@Override
		public void onStopped(BaseChannel dataChannel, int error) {
			LoginHandler.logoutMpu(false);					
			if (connectStateCallback != null)
	            connectStateCallback.offLine(2);
		}
	};
    
    public static class MpuLoginThread extends Thread {
    	public boolean running = true;
    	Context context;
    	
    	public MpuLoginThread(Context context) {
    		this.context = context;
    		setName("MpuLoginThread");
    	}

    	@Override
    	public void run() {
    		if (DEBUG) Log.d(LOG_TAG, "mpu_login_thread start!");
    		PreferenceManager.getDefaultSharedPreferences(context);
    		int result = -1;

    		while(running && result != 0 && !Thread.currentThread().isInterrupted()) {
    			try {
					MPUHandler mpuHandler = MPUHandler.getInstance();
					// The disconnect listener is set again before every connect attempt.
					mpuHandler.setChannelCallback(mpuDisconnectListener);
    				result = mpuHandler.connect(mpuLoginInfo);

					if (DEBUG) Log.d(LOG_TAG, "mpu login result " + 
	                        ErrorCode.getErrorHint(result) + " (" + result + ")");

    				if (result == 0) {
    					// mpu login success
    					if (connectStateCallback != null)
    		                connectStateCallback.onLine(2);
    					
    					// The field is cleared before the break, and it is cleared again after the
    					// loop on every exit.
    					mpuLoginThread = null;
    						
    					break;
    				} else {
    					if (connectStateCallback != null)
    		                connectStateCallback.onError(2, result);
    					
    					// This disconnects the handler if it is connected, and detaches the camera
    					// consumer and the GPS channel before the next attempt.
    					logoutMpu(false);

    					// check whether to repeat login
    					if (MPUEntity.isLoginRepeat()) {
    						Thread.sleep(LoginHandler.RETRY_INTERVAL_MS);
    					} else {
    						if (DEBUG) Log.v(LOG_TAG, "mpu login failed, not repeat, quit!");
    						break;
    					}
    				}
    			} catch (Exception e) {
					// An exception leads straight to another attempt, without a delay. An
					// interrupt thrown from sleep clears the interrupt status, so the loop then
					// ends only when logoutMpu(true) has set running to false.
					e.printStackTrace();
    			}
    		}
    		
    		mpuLoginThread = null;
    		if (DEBUG) Log.d(LOG_TAG, "mpu_login_thread quit !");
    		super.run();

    	}
	}
	
	/**
	 * Starts at most one server thread. stopPuThread clears the field so that a later call can
	 * start a new one. A port string that is not a number makes parseInt throw
	 * NumberFormatException out of this method.
	 */
	public static void startPuThread(Context context) {

		if (puThread == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int port = Integer.parseInt(prefs.getString("port", "-1"));

			PUParam p = new PUParam();
			p.puid = ACommonMethod.getPuid(context);
			p.devID = ACommonMethod.getDeviceId(context);
			p.puName = prefs.getString("pu_name", ACommonMethod.getDeviceId(context)); 
			// For example, a model string M on SDK level 30 gives "M(30)".
			p.hardwareVer = String.format("%s(%s)", Build.MODEL, Build.VERSION.SDK_INT);
			p.softwareVer = ACommonMethod.getVersion(context);
			p.camName = prefs.getString("camera_name", "Camera");
			p.localPort = port;
			
			puThread = new ServerThread(context, p);
			MPUHandler mpuHandler = MPUHandler.getInstance();
			puThread.setHandler(mpuHandler);
			puThread.start();
		}
		
	}
	
	public static void stopPuThread() {
		if (puThread != null) {
			puThread.stopServer();
			puThread = null;
		}
	}
	
	/**
	 * With completelyClean, the login thread is stopped through its flag and an interrupt. The
	 * camera consumer and the GPS data channel are released for both argument values, even when
	 * the handler is not connected.
	 */
	public static void logoutMpu(boolean completelyClean) {
	    if (completelyClean && mpuLoginThread != null) {
	        mpuLoginThread.running = false;
	        mpuLoginThread.interrupt();
	        mpuLoginThread = null;
	    }
	    
	    MPUHandler mpuHandler = MPUHandler.getInstance();
	    if (mpuHandler != null && mpuHandler.isConnected()) {
	        mpuHandler.disconnect();
	        mpuHandler.setChannelCallback(null);
	    }
	    
	    CameraThread pt = CameraThread.getInstance();
	    pt.setPrimaryConsumer(null);
	    com.selravia.sdk.mpu.GpsHandler.closeDataChannel();
	   
	}
    
    /**
     * Both services are logged out with their login threads stopped. Then the notifications ONE
     * through FIVE are cancelled, but only if a NotificationManager has been set.
     */
    public static void logoutAndClearNotifications(final Context context) {
        logoutMcu(true);
        logoutMpu(true);

        if (notificationManager != null) {
            notificationManager.cancel(NOTIFY_ID_ONE);
            notificationManager.cancel(NOTIFY_ID_TWO);
            notificationManager.cancel(NOTIFY_ID_THREE);
            notificationManager.cancel(NOTIFY_ID_FOUR);
            notificationManager.cancel(NOTIFY_ID_FIVE);
        }
    }

	public static BindingUser findBindingUserByPuid(String puid) {
		// The text "null" is treated the same as a null puid.
		if (puid == null || puid.equals("null")) {
			return null;
		}
		
		synchronized (bindingUsers) {
			for (int i = 0; i < bindingUsers.size(); i++) {
				BindingUser bindingUser = bindingUsers.get(i);
				// The scan returns the first user that matches, in sorted order.
				if (bindingUser.matchesPuid(puid)) {
					return bindingUser;
				}
			}
		}
		return null;
	}

	/**
	 * Find binding user by name
	 *
	 * @param userName user name
	 * @return the BindingUser that equals to userName in stored bindingUsers
	 */
	public static BindingUser findBindingUserByName(String userName) {
		if (userName == null) {
			return null;
		}
		
		synchronized (bindingUsers) {
			for (int i = 0; i < bindingUsers.size(); i++) {
				BindingUser bindingUser = bindingUsers.get(i);
				// Whether a user matches is decided by BindingUser.equals, which is given the name
				// string.
				if (bindingUser.equals(userName)) {
					return bindingUser;
				}
			}
		}
		return null;
	}
    
    public static PeerUnit findPeerUnitByPuid(String puid) {
        if (puid == null || puid.equals("null")) {
            return null;
        }

        synchronized (BaseApplication.peerUnits) {
            for (int i = 0; i < BaseApplication.peerUnits.size(); i++) {
                PeerUnit puInfo = BaseApplication.peerUnits.get(i);
                // Because equals is called on the argument, a unit whose puid() is null does not
                // match.
                if (puid.equals(puInfo.puid())) {
                    return puInfo;
                }
            }
        }
        return null;
    }
	
	/**
	 * The whole list is sorted again after each add, and duplicates are not checked.
	 */
	public static void addBindingUser(BindingUser bindingUser) {
		synchronized (bindingUsers) {
			bindingUsers.add(bindingUser);
			Collections.sort(bindingUsers);
		}
	}
    
    public static void addPeerUnit(PeerUnit puInfo) {
        synchronized (BaseApplication.peerUnits) {
            BaseApplication.peerUnits.add(puInfo);
            Collections.sort(BaseApplication.peerUnits);
        }
    }
    
    /**
     * Flattens the tree recursively, taking peer units from any depth of nested domains. The
     * recursive call takes the same lock again, which Java monitors allow. The result is not
     * sorted and duplicates are not removed; refreshPeerUnits sorts the list after calling this.
     */
    public static void addPeerUnits(ArrayList<ClientNode> listClientNode) {
        synchronized (BaseApplication.peerUnits) {
            for (ClientNode clientNode : listClientNode) {
                if (clientNode instanceof PeerUnit) {
                    BaseApplication.peerUnits.add((PeerUnit) clientNode);
                } else if (clientNode instanceof DomainNode) {
                    addPeerUnits(clientNode.children());
                }
            }
        }
    }
	
	/**
	 * Vibrates the device, then sends an emergent alert with this unit's puid, its stored name and
	 * its stored description. The name falls back to the device id and the description to
	 * "Android".
	 */
	public static void registerPuInfo(final Context context) {
		ACommonMethod.vibrator(context);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		MPUHandler.sendEmergentAlert(
			    ACommonMethod.getPuid(context),
			    prefs.getString("pu_name", ACommonMethod.getDeviceId(context)),
			    prefs.getString("pu_desc", "Android")
			);
	}

}
