/*
 * Opens one serial HomeMatic IP adapter per numbered Adapter.{n}.Type property, counting up from 1
 * until the first missing index. For each adapter it derives an address, network and backbone
 * keys, a duty-cycle flag and a first-connection timestamp, attaches an
 * HMIPTRXInitialResponseListener and requests the SGTIN. reinitializeAdapter repeats the same
 * derivation for an adapter already in adapterList when a message arrives on
 * adapter.notification.hmip. The listener gets this verticle as its Observer, and update then
 * publishes the connected notification. Configuration errors abort deployment, while a port that
 * cannot be opened only skips that adapter.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.AccessPointErrorType;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.server.local.base.AdapterConfigurationException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.util.core.ServicePropertyHelper;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointErrorNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;
import de.eq3.vertx.manager.contract.WaitForCondition;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

/**
 * Initializes the configured communication adapters and closes them on shutdown.
 * 
 */
@WaitForCondition( "persistent.data.loaded" )
public class LocalServerAdapterInitialization extends AbstractVerticle implements Observer {

	/**
	 * Caller id placed in both the error and the connected notifications this class publishes.
	 */
	private static final String CALLER_ID = "localAdapterInitialization";
	private static final String ADAPTER_DUTY_CYCLE_INACTIVE = "Adapter.DutyCycleInactive";
	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServerAdapterInitialization.class);
	
	/**
	 * Adapters in the order they were opened; reinitializeAdapter turns a position back into a
	 * configuration index, and stop closes each entry.
	 */
	List<ShareableHomeMaticIPTRXCommAdapter> adapterList = new ArrayList<>();
	
	/**
	 * Handed to every response listener, both at start and on reinitialization; start clears it
	 * when a second adapter is configured.
	 */
	private boolean accessPointExchangeEnabled = true;

    /**
     * Initialize the communication adapter(s), set all necessary information
     * 
     * @throws FatalDeploymentException 
     *            If something goes wrong with the initialization, this exception will 
     *            get thrown, which results in an halt of the deployment
     */    
    @Override
    public void start() {
    	try {
    	
    	    // Reinitialization requests carry the access point id under accesspoint.id; a failure
    	    // is only logged, so the consumer stays registered for later requests.
    	    vertx.eventBus().consumer("adapter.notification.hmip", message -> {		
    	        JsonObject body = (JsonObject) message.body();
    	        
    	        String accessPointId = body.getString("accesspoint.id");
    	        
    	        try {
    	            reinitializeAdapter(accessPointId);
                }
                catch (Exception e) {
                    logger.error("AP " + accessPointId + " could not be reinitialized", e);
                }
    	        
    	    });
    		
    		
            /* The access point exchange is disabled as soon as a second adapter is configured */
            accessPointExchangeEnabled = true;
            
            // Only the presence of Adapter.2.Type is checked here, not its value.
            if ( ServiceProperties.has("Adapter.{0}.Type", 2) ) {
                accessPointExchangeEnabled = false;
            }
    		
    		boolean configEnded = false;
    		int i = 1;
    		// Indexes are read contiguously: with Adapter.1.Type and Adapter.3.Type set but
    		// Adapter.2.Type missing, only adapter 1 is opened.
    		while ( !configEnded ) {
    			
    			if ( ! ServiceProperties.has("Adapter.{0}.Type", i) ) {
    				configEnded = true;
    			} else {
    				String type = ServiceProperties.get("Adapter.{0}.Type", i);
    				
    				// The type is matched case-insensitively; a null or other type goes to the
    				// else branch, which throws and ends the whole loop.
    				if ( type != null && type.equalsIgnoreCase("HMIP_CCU2") ) {
    					String port = ServiceProperties.get("Adapter.{0}.Port", i);
    					
    					try {
    						
							// The address is resolved first because a key built from a base is
							// completed with three bytes derived from this address.
							int apIPaddress = getAdapterAddress(i);
							byte[] networkKey = getNetworkKey(apIPaddress);
							byte[] backboneKey = getBackboneKey(apIPaddress);	
    						
							// The duty-cycle flag is a single global property, so every adapter
							// gets the same value.
							boolean dutyCycleInactive = ServiceProperties.getBool(ADAPTER_DUTY_CYCLE_INACTIVE, false);
							long defaultFirstConnectTimestamp = getDefaultFirstConnectionTimestamp(i);
    						
						    // If getSerialComDevice or the constructor throws, nothing is added to
						    // adapterList for this index.
						    ShareableHomeMaticIPTRXCommAdapter hmipAdapter = new ShareableHomeMaticIPTRXCommAdapter(getSerialComDevice(port), vertx);
						    adapterList.add(hmipAdapter);
						    
						    HMIPTRXInitialResponseListener<ShareableHomeMaticIPTRXCommAdapter> responseListener;
                            responseListener = new HMIPTRXInitialResponseListener<ShareableHomeMaticIPTRXCommAdapter>(hmipAdapter, vertx,
                                    apIPaddress, networkKey, backboneKey, dutyCycleInactive, defaultFirstConnectTimestamp, this, accessPointExchangeEnabled);
							// Both registrations come before getSGTIN below, so the listener is in
							// place when the identify exchange starts.
							hmipAdapter.addResponseListener( responseListener );
							hmipAdapter.addIdentifyReceivedListener( responseListener );
							hmipAdapter.setRouteToDestinationListener(new RouteManagerBackboneSubsystemHandler(vertx));
						    
			                // Identify application
							logger.debug("Identify application");
			                hmipAdapter.getSGTIN( 0 );
							
							logger.debug("Added HMIP Adapter");
						} catch ( CommDeviceException e ) {
							// The error type is chosen from the cause: NoSuchPortException and
							// PortInUseException get their own types, and anything else keeps the
							// generic one. This catch does not rethrow, so the loop goes on with
							// the next index.
							AccessPointErrorType errorType = AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR;
							
							if ( e.getCause() != null ) {	                    	
								if ( e.getCause() instanceof NoSuchPortException) {
									errorType = AccessPointErrorType.LOCAL_ADAPTER_NO_SUCH_PORT;
								} else if ( e.getCause() instanceof PortInUseException ) {			                    		
									errorType = AccessPointErrorType.LOCAL_ADAPTER_PORT_IN_USE;
								}
							}
		
							logger.error("Error '" + errorType.name() + "' while trying to open port '" + port + "':", e);
								
							sendErrorNotification(errorType);
		                } catch (Exception e) {
		                	// Any other failure, such as an invalid address, a key of the wrong
		                	// length or an unparsable timestamp, is rethrown as
		                	// AdapterConfigurationException. The outer catch then publishes a
		                	// second error notification and turns it into
		                	// FatalDeploymentException.
		                	sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR);
		                	throw new AdapterConfigurationException(type, i, e);
						}
    				} else {
    				    sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR);
    					throw new AdapterConfigurationException(type, i);
    				}
    			}
    			
    			// Reached after a successful adapter or one whose port could not be opened.
    			i++;
    		}
    		    				
    	} catch ( AdapterConfigurationException ex ) {
    		logger.error("FATAL: could not initialize adapter", ex);
    		
    		sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR);
    		
    		throw new FatalDeploymentException("Fatal exception while trying to initialize local adapter", ex);
    	}
    	    	
        logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());		
    }

	/**
	 * Finds the adapter for the access point in the shared localserver.hmip.trx.comm.adapter map.
	 * It rebuilds that adapter's configuration from its index and replaces its listeners before
	 * requesting the SGTIN again.
	 */
	private void reinitializeAdapter(String accessPointId) throws Exception {
	    int i = 1;
	    
	    LocalMap<String, ICommunicationAdapter> commAdapterMap = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
	    ShareableHomeMaticIPTRXCommAdapter hmipAdapter = (ShareableHomeMaticIPTRXCommAdapter)commAdapterMap.get(accessPointId);
	    
	    // Worked mapping: list position 1 gives configuration index 2, while position 0 and a
	    // not-found result of -1 both leave i at 1.
	    int index = adapterList.indexOf(hmipAdapter);
	    
	    //We need to do this check because configuration index starts with '1' and other indexes with '0'
        if ( index > 0 ) {
            i = index + 1;
        }
	    
	    // Address and keys are read again from properties and the address file on every call, not
	    // taken from the first start.
	    int apIPaddress = getAdapterAddress(i);
        byte[] networkKey = getNetworkKey(apIPaddress);
        byte[] backboneKey = getBackboneKey(apIPaddress);    
        
        boolean dutyCycleInactive = ServiceProperties.getBool(ADAPTER_DUTY_CYCLE_INACTIVE, false);
        long defaultFirstConnectTimestamp = getDefaultFirstConnectionTimestamp(i);
        
        // The previous listeners are removed before the new one is registered, so both are not
        // active together.
        hmipAdapter.unregisterListenerForReinitialization();
        
        HMIPTRXInitialResponseListener<ShareableHomeMaticIPTRXCommAdapter> responseListener;
        responseListener = new HMIPTRXInitialResponseListener<ShareableHomeMaticIPTRXCommAdapter>(hmipAdapter, vertx,
                apIPaddress, networkKey, backboneKey, dutyCycleInactive, defaultFirstConnectTimestamp, this,
                accessPointExchangeEnabled);

        hmipAdapter.addResponseListener(responseListener);
        hmipAdapter.addIdentifyReceivedListener(responseListener);
        
        // Identify application
        logger.debug("Identify application");
        hmipAdapter.getSGTIN(0);
        logger.debug("Added HMIP Adapter");
	}

    /**
     * Falls back to the current time when Adapter.{i}.DefaultFirstConnectionTimestamp is unset. An
     * unparsable value throws ParseException, which start treats as a fatal configuration error.
     */
    private long getDefaultFirstConnectionTimestamp(int i) throws ParseException {
        long defaultFirstConnectTimestamp = System.currentTimeMillis();
        String defaultFirstConnectTimestampString = ServiceProperties.get("Adapter.{0}.DefaultFirstConnectionTimestamp", i);
        if ( defaultFirstConnectTimestampString != null ) {
            // Parsing uses the default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date parsedDate = dateFormat.parse(defaultFirstConnectTimestampString);
            defaultFirstConnectTimestamp = parsedDate.getTime();
        }
        return defaultFirstConnectTimestamp;
    }

    /**
     * An explicit Network.Key takes precedence and must be 16 bytes. Otherwise a 13-byte
     * Network.Key.Base is extended with three bytes derived from the address, so adapters with
     * different addresses get different keys. With neither property set, the result is null.
     */
    private byte[] getNetworkKey(int apIPaddress) throws IOException, InvalidParameterLengthException {
        byte[] networkKey = null;
        
        String configuredNetworkKey = ServicePropertyHelper.get( "Network.Key", "Network.Key.File", "" );
        String configuredBackboneKeyBase = ServicePropertyHelper.get( "Network.Key.Base", "Network.Key.File", "" );

        if ( configuredNetworkKey != null && !configuredNetworkKey.isEmpty() ) {
            networkKey = ByteArrayUtils.getBytes( configuredNetworkKey );
            ByteArrayUtils.validateParameterLength( networkKey, 16, "Adapter network key" );
        } else if ( configuredBackboneKeyBase != null && !configuredBackboneKeyBase.isEmpty() ) {
            byte[] baseKey = ByteArrayUtils.getBytes(configuredBackboneKeyBase);
            ByteArrayUtils.validateParameterLength( baseKey, 13, "Adapter network key base" );
            
            // Bytes 0 to 12 come from the base, and bytes 13 to 15 come from
            // ByteArrayUtils.getBytes(apIPaddress, 3).
            networkKey = new byte[16];
            System.arraycopy( baseKey, 0, networkKey, 0, baseKey.length );
            System.arraycopy( ByteArrayUtils.getBytes(apIPaddress, 3), 0, networkKey, 13, 3 );
        }
        return networkKey;
    }

    /**
     * Uses the same scheme as getNetworkKey, but with Backbone.Key and Backbone.Key.Base, so both
     * derived keys end in the same address bytes.
     */
    private byte[] getBackboneKey(int apIPaddress) throws IOException, InvalidParameterLengthException {
        byte[] backboneKey = null;
        
        String configuredBackboneKey = ServicePropertyHelper.get( "Backbone.Key", "Network.Key.File", "" );
        String configuredBackboneKeyBase = ServicePropertyHelper.get( "Backbone.Key.Base", "Network.Key.File", "" );
        
        if ( configuredBackboneKey != null && !configuredBackboneKey.isEmpty() ) {
            backboneKey = ByteArrayUtils.getBytes( configuredBackboneKey );
            ByteArrayUtils.validateParameterLength( backboneKey, 16, "Adapter backbone key" );
        } else if ( configuredBackboneKeyBase != null && !configuredBackboneKeyBase.isEmpty() ) {
            byte[] baseKey = ByteArrayUtils.getBytes(configuredBackboneKeyBase);
            ByteArrayUtils.validateParameterLength( baseKey, 13, "Adapter backbone key base" );
            
            backboneKey = new byte[16];
            System.arraycopy( baseKey, 0, backboneKey, 0, baseKey.length );
            System.arraycopy( ByteArrayUtils.getBytes(apIPaddress, 3), 0, backboneKey, 13, 3 );
        }
        return backboneKey;
    }

    /**
     * Resolution order: first the Adapter.{i}.Address property, then the same key in the address
     * file (default /etc/config/hmip_address.conf), then a new random address written back to that
     * file so later starts reuse it. The result is then checked against the allowed range.
     */
    private int getAdapterAddress(int i) throws Exception {
        String configAddress = ServiceProperties.get("Adapter.{0}.Address", i);
        boolean allowDeprecatedAddress = ServiceProperties.getBool("Adapter.Deprecated.Address", false);
        
        int apIPaddress;
		if ( configAddress == null || configAddress.isEmpty() ) {

            String addressConfigFilePath = ServiceProperties.get( "Adapter.{0}.Address.File", i, "/etc/config/hmip_address.conf" );
            File addressFile = new File( addressConfigFilePath );
                    		
    		Properties addressProperties = new Properties();
            // A missing file leaves the properties empty, which leads to the random branch below.
            if ( addressFile.exists() ) {
                try ( FileInputStream inputStream = new FileInputStream( addressFile ) ) {
                    addressProperties.load( inputStream );
                }
            }
    
            configAddress = addressProperties.getProperty( MessageFormat.format("Adapter.{0}.Address", i) );
            
            if ( configAddress == null || configAddress.isEmpty() ) {
                // no address configured - create random address (0xB00000-0xBFFFFF)            
                boolean isValidAddress = false;
                SecureRandom sr = new SecureRandom();                       
                                
                // The mask keeps 20 bits (0xFFFFF), and ORing with 0xB00000 gives a value from
                // 0xB00000 to 0xBFFFFF. For example, a random 0x12345678 masks to 0x45678 and
                // yields 0xB45678.
                int addressMask = (1 << 20) - 1;
                int addressRange = 0xB00000;
                
                apIPaddress = (addressRange | (sr.nextInt() & addressMask));
                                    
                // Redraws while the value lies outside 0x200000 to 0xBFFFFF; values built as above
                // are already inside that range.
                while (!isValidAddress) {
                    isValidAddress = true;
                    if ( apIPaddress >= 0xC00000 || apIPaddress < 0x200000 ) {
                        apIPaddress = (addressRange | (sr.nextInt() & addressMask));
                        isValidAddress = false;
                    }
                }
                
                try {
                    // Stored as six uppercase hex digits under the indexed key, keeping any other
                    // entries already loaded from the file.
                    addressProperties.put( MessageFormat.format("Adapter.{0}.Address", i), String.format("%06X", apIPaddress) );
                    
                    addressFile.getParentFile().mkdirs();
                    
                    try ( FileOutputStream outputStream = new FileOutputStream( addressFile ) ) {
                        addressProperties.store( outputStream, "Create random address" );
                    }
    
                    logger.info( String.format("SYSTEM: New random address (0x%6X) was written to %s", apIPaddress, addressFile.getAbsolutePath()) );
                } catch ( FileNotFoundException e ) {
                    logger.warn(String.format("SYSTEM: New random address (0x%6X) could not be written to %s", apIPaddress, addressFile.getAbsolutePath()), e);
                }
            } else {
                byte[] addressBytes = ByteArrayUtils.getBytes(configAddress);
                
                // The configured text is turned into bytes, and all of them are read as one
                // integer.
                apIPaddress = ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length);
            }
        } else {
		    byte[] addressBytes = ByteArrayUtils.getBytes(configAddress);
		    
		    apIPaddress = ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length);
		}
		
		/* Addresses below 0x200000 are only accepted as deprecated ones, and only when allowed */
		if ( apIPaddress < 0x200000 && apIPaddress >= 0x000100 && allowDeprecatedAddress ) {
		    logger.warn("SYSTEM: deprecated adapter address, new address should always be between 0x200000 and 0xBFFFFF");
		} else if ( apIPaddress >= 0xC00000 || apIPaddress < 0x200000 ) {
		    logger.error("SYSTEM: invalid adapter address, address must be between 0x200000 and 0xBFFFFF");
			throw new Exception("Invalid adapter address: " + apIPaddress);
		}
		
    
        return apIPaddress;
    }
    
    /**
     * Published rather than sent, so every consumer of backend.notification.hmip receives it; the
     * access point id is passed as null.
     */
    private void sendErrorNotification(AccessPointErrorType errorType) {
        AccessPointNotificationDTO notification = new AccessPointErrorNotificationDTO(null, errorType.name(), CALLER_ID, -1, 
                BackendNotificationType.ACCESS_POINT_ERROR);
        
        vertx.eventBus().publish( "backend.notification.hmip", notification.toJson() );
    }

	/**
	 * Builds a new SerialCommDevice on each call from the Adapter.{n}.Port value; nothing is
	 * cached.
	 */
	public ICommDevice getSerialComDevice( String commDeviceAddress ) throws Exception {
		return new SerialCommDevice( commDeviceAddress );
	}
	
	/**
	 * Called through the Observer interface by the response listener. arg is cast to String and
	 * used as the access point id, so a non-String argument throws ClassCastException. After the
	 * connected notification is published, the connector.open condition is marked fulfilled.
	 */
	@EnsuresCondition("connector.open")
	@Override
	public void update(Observable o, Object arg) {		    
	    AccessPointNotificationDTO notification = new AccessPointNotificationDTO((String)arg, CALLER_ID, -1, 
            BackendNotificationType.ACCESS_POINT_CONNECTED);

        vertx.eventBus().publish( "backend.notification.hmip", notification.toJson() );
	    
		logger.info("HMIPTRXInitialResponseListener said that Adapter was initialized");		
		Condition.fulfilled(this);
	}
	
	@Override
	public void stop() throws Exception {
		logger.info("HMIPTRXInitialResponseListener stop rxtx adapter");
		
	    // Each close is guarded separately, so one failing adapter does not keep the others open;
	    // the exception itself is not logged.
	    for (ShareableHomeMaticIPTRXCommAdapter adapter : adapterList) {
	        try {
	            adapter.close();
	        }
	        catch (Exception e) {
	            logger.error("Unable to close rxtx adapter");
	        }
	    }
	    
		super.stop();
	}
}
