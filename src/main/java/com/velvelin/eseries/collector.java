/*
 * Polls one storage array through the SYMbol client and turns its cumulative per-volume counters
 * into rates. run connects once, reads the object graph, builds a reference for each volume and
 * takes a first sample. Then, at each aggregation boundary, it fetches a new sample, and
 * calcVolumePerfStats diffs it against the previous one into m_VolumePerformanceData; each volume
 * and then the system totals are handed to the shared archiver. The previous sample lives in
 * m_LastPerformanceLists and is replaced only after archiving, and the stats array follows the
 * order of the object graph's volume list, which is read once.
 */
package com.velvelin.eseries;

import devmgr.versioned.jrpc.RPCError;
import devmgr.versioned.symbol.Controller;
import devmgr.versioned.symbol.ControllerRef;
import devmgr.versioned.symbol.CounterGroup;
import devmgr.versioned.symbol.CounterGroupType;
import devmgr.versioned.symbol.CumulativeStatisticsBundle;
import devmgr.versioned.symbol.CumulativeStatisticsBundleListReturned;
import devmgr.versioned.symbol.CumulativeStatisticsListDescriptor;
import devmgr.versioned.symbol.ObjectBundle;
import devmgr.versioned.symbol.ObjectReference;
import devmgr.versioned.symbol.ObjectReferenceType;
import devmgr.versioned.symbol.ProcedureTimeout;
import devmgr.versioned.symbol.UnicodeTranslator;
import devmgr.versioned.symbol.Volume;
import devmgr.versioned.symbol.VolumeCounterGroup;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class collector extends Thread {

	private String username;
	private String password;
	private String servername;
	private String serverid;
	private int aggInterval;
	private int aggIntervalSecs;
	
	private boolean justStarted = true;
	
	private double dAggInterval;
	
    /**
     * Equals 2^32 (4,294,967,296); diffAdjust adds it to a reading that fell below the previous
     * one, as with a 32-bit counter that wrapped.
     */
    private static final long OVERFLOW_ADJUSTMENT = (long) Math.pow(2, 32);
    private static final int ONE_KILOBYTE = 1024;	 
    
	private Controller[] controllers = null;
	private ObjectBundle objectBundle = null;

	/**
	 * One entry per volume, in the same order as objectBundle.getVolume(); between intervals its
	 * totals hold the previous reading's sums.
	 */
	private VolPerfStats[] m_VolumePerformanceData;
	private PerformanceData [] m_ControllerPerformanceData; 
	private PerformanceData m_TotalPerformanceData;
	
	private CumulativeStatisticsBundleListReturned m_LastPerformanceLists = null; 
	
	private SYMbolClient m_Client = null;
	
	private long m_SABootTime = 0;
	private int m_SampleInterval = 0;
    private int m_NumberOfIterations = 0;
	
    private int port = 22;
	
    public collector( 	String serverid,
    					String servername, 
    					String username, 
    					String password, 
    					int aggInterval,
    					int port) {
		this.serverid = serverid;
		this.username = username;
		this.password = password;
		this.aggInterval = aggInterval;
		// aggInterval is multiplied by 60, so 5 gives 300.
		this.aggIntervalSecs = this.aggInterval * 60; 
		this.servername = servername;
		this.port = port;		

	}
    
	@Override
	public void run() {
		
		int iTest = 0;
		
		String[] eseries_addresses = null;
		
		eseries_addresses = new String[1];
		eseries_addresses[0] = this.servername;
		
		Volume[] volumes = null;
		ObjectReference[] volumeReferences = null;

		try{

			while (true) {
								
				// The loop wakes once a second and checks for an aggregation boundary; it only
				// leaves through an exception, which prints its trace and ends the thread.
				Thread.sleep(1000);
				
				if (this.justStarted) {

					ManagementPath[] paths = ManagementPath.parseAddresses( eseries_addresses, true );
					m_Client = new SYMbolClient( paths );
					
					
					// A failed first connect ends the whole process, not just this thread.
					if ( !m_Client.connect() ) {
						System.out.println( "Unable to connect to E-Series array... Exiting" );
						m_Client.close();
						System.exit(1);
					} 					
					
					m_Client.getRawClient().setTimeout( new ProcedureTimeout().getProcTimeout( 40 ) );
					
					// Gets configuration and will be needed for the bulk of this program feature/logic.
					this.objectBundle = m_Client.getRawClient().getObjectGraph(); 
												
					// Get the Controllers
					controllers = this.objectBundle.getController();
					
					// Get the list of volumes from the object graph
					volumes = this.objectBundle.getVolume();
					volumeReferences = new ObjectReference[volumes.length];
					
					// Each reference wraps the volume's own ref; if building one throws, the error
					// is printed and the loop goes on with the next volume.
					for  ( iTest = 0; iTest < volumes.length; iTest++ ){
					   try {
						  volumeReferences[iTest] = new ObjectReference() ;
						  volumeReferences[iTest].setRefType( new ObjectReferenceType( 0 )) ;				
					      volumeReferences[iTest].setSymbolRef(volumes[iTest].getVolumeRef());
					   }
					   catch (Exception e) {
						 System.out.println("Exception "+ e + " occured while setting the volume reference and its type."); 
					   }
					}					

					System.out.println( "Connected to " + controllers.length + " E-Series controller(s)\n" );
					for (  iTest = 0; iTest < controllers.length; iTest++ ) {
						System.out.println( "Slot:" + controllers[iTest].getPhysicalLocation().getSlot() + "\n" + 
											"Manufacturer: " + controllers[iTest].getManufacturer() + " " + controllers[iTest].getProductID() + "\n" +
											"AppVersion: " + controllers[iTest].getAppVersion() + "\n" +
											"ModelName: " + controllers[iTest].getModelName() + "\n");
					}

					// The process exits when the array reports no volumes, so nothing after this
					// point runs with an empty list.
					if ( volumes.length == 0 ) {
						System.out.println( "No Volumes are currently available on Array.... Exiting" );
						System.exit(1);
					} 
					
					int numControllers = controllers.length;
					
					m_LastPerformanceLists = null;
					
					// Initialize and Reset All Performance Data Fields & Counters
					m_VolumePerformanceData = new VolPerfStats[volumes.length];
					for (int k = 0; k < volumes.length; k++) {
						m_VolumePerformanceData[k] = new VolPerfStats();
					}
					
					m_ControllerPerformanceData = new PerformanceData[numControllers];
					for ( int j = 0; j < numControllers; j++ ) {
		        		m_ControllerPerformanceData[j] = new PerformanceData();
					}
					
					// Capture Our Base/First Sample
					m_LastPerformanceLists = getPerfData( volumeReferences, volumes.length );
System.out.println( "First Sample of E-Series Performance Metrics Successful!" );					
					// Clearing the flag keeps setup from running again; the first sample only
					// serves as a baseline, and a null result from it is handled in the interval
					// branch.
					this.justStarted = false;
				}
				
				if ( timer.isAggInterval( this.aggInterval, 1 ) ) {
										
					long starttime = System.currentTimeMillis();
										
					CumulativeStatisticsBundleListReturned currentBundles = getPerfData( volumeReferences, volumes.length );
					
					// A failed fetch skips this interval; when the first sample failed, this one becomes the last sample
					if ( currentBundles == null || m_LastPerformanceLists == null ) {
						if ( currentBundles != null ) m_LastPerformanceLists = currentBundles;
						continue;
					}
	
					// Must run before m_LastPerformanceLists is replaced below, since it diffs the
					// new sample against it.
					calcVolumePerfStats( this.objectBundle, currentBundles );
					
					int volume_index;
					for ( iTest = 0;  iTest < this.objectBundle.getVolume().length; iTest++ ) {
						String controller = getControllerDescr( this.objectBundle.getVolume()[iTest].getCurrentManager() );
						// calcVolumePerfStats stored each volume's ref on its stats entry; the ref
						// is looked up again to get the label, which is sent as the volume name
						// along with the owning controller's letter.
						volume_index = Utility.getVolumeForVolumeRef(this.objectBundle, m_VolumePerformanceData[iTest].symbolRef );
						String volumeName = UnicodeTranslator.getString( this.objectBundle.getVolume()[volume_index].getLabel().getValue() );
						Global.theArchiver.archiveVolume(serverid, controller, volumeName, m_VolumePerformanceData[iTest] );
					}
					
					Global.theArchiver.archiveSystem(serverid);
					
					// The new sample becomes the baseline only after all rows are archived; the
					// next interval's deltas are taken from it.
					m_LastPerformanceLists = currentBundles;
					
					Date d = new Date();
					d.setTime(System.currentTimeMillis());
					System.out.println("Agg Interval: "+d.toString()+" ["+(System.currentTimeMillis()-starttime)+"ms]");
				}

			}
		}
		catch (Exception e) {
			 e.printStackTrace();
		}
	}
	
	/**
	 * Maps a controller ref to its slot letter: slot 1 gives "A", slot 2 gives "B", any other slot
	 * gives "Unknown", and a ref that matches no known controller gives "N/A". The first match
	 * ends the search.
	 */
	private String getControllerDescr(ControllerRef controllerRef) {
		String outputCode = "N/A";
		
		for (int controllerIndex = 0; controllerIndex < controllers.length; controllerIndex++ ) {
			if (Utility.rawCompare( controllers[controllerIndex].getControllerRef().getRefToken(), controllerRef.getRefToken())) {
				if (controllers[controllerIndex].getPhysicalLocation().getSlot() == 1) {
					outputCode = "A";
				} else if (controllers[controllerIndex].getPhysicalLocation().getSlot() == 2) {
					outputCode = "B";
				} else {
					outputCode = "Unknown";
				}
				break;
			}
		}
		
		return outputCode;
	}

	
	/**
	 * This method gets the cumulative performance data for the volumes.
	 * @param volume_ref contains a list of object references and their types whose Performance data has to be obtained.
	 * @param numVolumes  contains the number of references in the list.
	 * @return cumulative performance data for the volume objects, or null on error.
	 * @throws RPCError
	 */
	public CumulativeStatisticsBundleListReturned getPerfData( ObjectReference[] volume_ref, int numVolumes ) throws RPCError   {
		
		CumulativeStatisticsBundleListReturned perfBundles = null;
		CumulativeStatisticsListDescriptor CSLD = null;

	    // Connect is called before every fetch; a false result returns null, and run then skips
	    // the interval.
	    if ( !m_Client.connect() ) {
	        System.out.println( "Error connecting to storage array - performance data could not be obtained." );
	        return null;
	    }
	        
		CSLD = new CumulativeStatisticsListDescriptor();

	    // Sets the counter group type for volume statistics.
	    CSLD.setGroupType( new CounterGroupType( 3 ));
	
		// Retrieves statistics for all the volumes.
	    CSLD.setObjectRef( volume_ref );
	        
	    try  {
	        // Only IOException is turned into null here; RPCError is declared and passed to the
	        // caller.
	        perfBundles = m_Client.getRawClient().getCumulativeStatisticsBundles( CSLD );
	    } catch ( IOException e ) {
	        System.out.println( "IO Error while getting the cumulative statistics bundle." );
	        return null;
	    }
	    return perfBundles;
	}
	    
	/**
	 * For each volume, this sums the previous sample's counter groups into the entry's totals and
	 * the current sample's groups into a map. The differences become rates over the elapsed
	 * observation ticks, and time-total differences become mean latencies per op. Totals are
	 * rebuilt from the last sample on every call, so they never carry counts from an earlier
	 * interval.
	 */
	public void calcVolumePerfStats (ObjectBundle objectBundle, CumulativeStatisticsBundleListReturned currentBundleList  ){	
		ObjectReference volReference = null ;
		CounterGroup[] counterGroups = null;	
		VolumeCounterGroup volumecounterGroup = null;
		CumulativeStatisticsBundle currentBundle = null;
		CumulativeStatisticsBundle lastBundle = null;
		Volume[] vols = null;
		int lastIndex = 0, currentIndex = 0, volIndex = 0; 
		double value;
		long elapsedTimeTicks = 0;
		HashMap currentVolTotals = new HashMap();
		
		vols = objectBundle.getVolume();

		for ( volIndex = 0; volIndex < vols.length; volIndex++ ) {

			// Both samples are searched by volume ref, so a bundle list's order does not have to
			// match the object graph's order.
			lastIndex = statisticsBundleIndexForVolume( vols[volIndex], m_LastPerformanceLists );
			currentIndex = statisticsBundleIndexForVolume( vols[volIndex], currentBundleList );

			m_VolumePerformanceData[volIndex].symbolRef = vols[volIndex].getVolumeRef();
			
			// A volume missing from a reading (removed from the array) gets zero figures for this interval
			if ( lastIndex < 0 || currentIndex < 0 ) {
				// Replacing the entry drops its previous totals and rates, and the ref is set
				// again because the new object has none.
				m_VolumePerformanceData[volIndex] = new VolPerfStats();
				m_VolumePerformanceData[volIndex].symbolRef = vols[volIndex].getVolumeRef();
				continue;
			}
			
			lastBundle = m_LastPerformanceLists.getStatBundle()[lastIndex];				
			//Aggregate the previous volume group values to volume totals.
			m_VolumePerformanceData[volIndex].resetCounters();	
					
			// resetCounters has just zeroed the totals left from the previous call; a volume can
			// report several counter groups, and the totals are their sum.
			counterGroups = lastBundle.getCounterGroup();
					
			for ( int i = 0; i < counterGroups.length; i++ ) {
				volumecounterGroup = counterGroups[i].getVolCounterGroup();

				m_VolumePerformanceData[volIndex].totalReadOps += volumecounterGroup.getReadOps();
				m_VolumePerformanceData[volIndex].totalReadKBS += volumecounterGroup.getReadBytes();
				m_VolumePerformanceData[volIndex].totalReadLatency += volumecounterGroup.getReadTimeTotal();
				m_VolumePerformanceData[volIndex].totalFlashCacheHits += volumecounterGroup.getFlashCacheReadHitOps();
				m_VolumePerformanceData[volIndex].totalFlashCacheKBS += volumecounterGroup.getFlashCacheReadHitBytes();
				m_VolumePerformanceData[volIndex].totalFlashCacheLatency += volumecounterGroup.getFlashCacheReadHitTimeTotal();
				m_VolumePerformanceData[volIndex].totalWriteOps += volumecounterGroup.getWriteOps();
				m_VolumePerformanceData[volIndex].totalWriteKBS += volumecounterGroup.getWriteBytes();
				m_VolumePerformanceData[volIndex].totalWriteLatency += volumecounterGroup.getWriteTimeTotal();
			}
					
			elapsedTimeTicks = currentBundleList.getStatBundle()[currentIndex].getObservationTime() -
											m_LastPerformanceLists.getStatBundle()[lastIndex].getObservationTime();
			
			// A negative tick difference is clamped to zero; this value is the divisor of every
			// rate below.
			if ( elapsedTimeTicks < 0) {
				elapsedTimeTicks = 0;
			}
			
			currentBundle = currentBundleList.getStatBundle()[currentIndex];
				
			//Aggregate the current volume group values to volume totals.
			currentVolTotals = new HashMap();
			// The map is rebuilt for each volume; each key starts absent, which return0IfNull
			// reads as 0, so the first group is added to zero.
			counterGroups = currentBundle.getCounterGroup();
			for (int iTest = 0; iTest < counterGroups.length; iTest++ ) {
				volumecounterGroup = counterGroups[iTest].getVolCounterGroup();

				currentVolTotals.put( "ReadOps", ( return0IfNull( currentVolTotals.get( "ReadOps" ) ) + new Long(volumecounterGroup.getReadOps()) )) ;
				currentVolTotals.put( "ReadBytes", ( return0IfNull( currentVolTotals.get( "ReadBytes" ) ) + new Long(volumecounterGroup.getReadBytes()) )  ); 
				currentVolTotals.put( "ReadTimeTotal",  ( return0IfNull( currentVolTotals.get( "ReadTimeTotal" ) ) + new Long(volumecounterGroup.getReadTimeTotal()) )  ); 
				currentVolTotals.put( "FlashCacheReadHitOps", ( return0IfNull( currentVolTotals.get( "FlashCacheReadHitOps" ) ) + new Long(volumecounterGroup.getFlashCacheReadHitOps()) )  );
				currentVolTotals.put( "FlashCacheReadHitBytes", ( return0IfNull( currentVolTotals.get( "FlashCacheReadHitBytes" ) ) + new Long(volumecounterGroup.getFlashCacheReadHitBytes()) )  ); 
				currentVolTotals.put( "FlashCacheReadHitTimeTotal", ( return0IfNull( currentVolTotals.get( "FlashCacheReadHitTimeTotal" ) ) + new Long(volumecounterGroup.getFlashCacheReadHitTimeTotal()) )  ); 
				currentVolTotals.put( "WriteOps", ( return0IfNull( currentVolTotals.get( "WriteOps" ) ) + new Long(volumecounterGroup.getWriteOps()) )  ); 
				currentVolTotals.put( "WriteBytes", ( return0IfNull( currentVolTotals.get( "WriteBytes" ) ) + new Long(volumecounterGroup.getWriteBytes()) )  );
				currentVolTotals.put( "WriteTimeTotal", ( return0IfNull( currentVolTotals.get( "WriteTimeTotal" ) ) + new Long(volumecounterGroup.getWriteTimeTotal()) )  );
			}			
				
			/* Latencies are divided through avoidDiv0 to protect against Divide-By-Zero */			

			// ================
			// READ PERF STATS
			// ================
			
			// Store the IO/s for READs
			value = diffAdjust( ( Long ) currentVolTotals.get( "ReadOps" ), m_VolumePerformanceData[ volIndex ].totalReadOps  );
			// For example, 1,200 more read ops over 10 ticks give 120.
			m_VolumePerformanceData[ volIndex ].readOps = value / elapsedTimeTicks;

			// Store the Data Transfer Rate in KB/s for READs
			value = diffAdjust( ( Long ) currentVolTotals.get( "ReadBytes" ), m_VolumePerformanceData[ volIndex ].totalReadKBS );
			// Bytes become KB by dividing by 1024 before the tick division: 2,048,000 bytes over
			// 10 ticks give 2000 / 10 = 200.
			m_VolumePerformanceData[ volIndex ].readKBS = ( value / ONE_KILOBYTE ) / elapsedTimeTicks; 

			// Store the Average READ Latency
			value = diffAdjust( ( Long ) currentVolTotals.get( "ReadTimeTotal" ), m_VolumePerformanceData[ volIndex ].totalReadLatency ) / 1000;

			// The time-total delta is divided by 1000 and then by the op delta: 50,000 over 100
			// ops gives 50 / 100 = 0.5. With zero ops, the scaled time itself is returned.
			m_VolumePerformanceData[ volIndex ].readLatency = avoidDiv0( value, diffAdjust( ( Long ) currentVolTotals.get( "ReadOps" ), m_VolumePerformanceData[ volIndex ].totalReadOps ) );

			// ======================
			// FLASH CACHE PERF STATS
			// ======================
			
			// Store the flash cache read hits per second
			value = diffAdjust( ( Long ) currentVolTotals.get( "FlashCacheReadHitOps" ), m_VolumePerformanceData[ volIndex ].totalFlashCacheHits );
			// Uses the same delta-over-ticks pattern as reads, taken from the flash cache read hit
			// counters.
			m_VolumePerformanceData[ volIndex ].flashCacheHits = value / elapsedTimeTicks;

			// Store the flash cache Data Transfer Rate in KB/s
			value = diffAdjust( ( Long ) currentVolTotals.get( "FlashCacheReadHitBytes" ), m_VolumePerformanceData[ volIndex ].totalFlashCacheKBS );
			m_VolumePerformanceData[ volIndex ].flashCacheKBS = ( value / ONE_KILOBYTE ) / elapsedTimeTicks;

			// Store the Average flash cache Latency
			value = diffAdjust( ( Long ) currentVolTotals.get( "FlashCacheReadHitTimeTotal" ), m_VolumePerformanceData[ volIndex ].totalFlashCacheLatency ) / 1000;
			m_VolumePerformanceData[ volIndex ].flashCacheLatency = avoidDiv0( value, diffAdjust( ( Long ) currentVolTotals.get( "FlashCacheReadHitOps" ), m_VolumePerformanceData[ volIndex ].totalFlashCacheHits ) );
			
			// ================
			// WRITE PERF STATS
			// ================
			
			// Store the IO/s for WRITEs
			value = diffAdjust( ( Long ) currentVolTotals.get( "WriteOps" ), m_VolumePerformanceData[volIndex].totalWriteOps );
			// Writes mirror reads exactly, using the write counters and totals.
			m_VolumePerformanceData[ volIndex ].writeOps = value / elapsedTimeTicks;	

			// Store the Data Transfer Rate in KB/s for WRITEs
			value = diffAdjust( ( Long ) currentVolTotals.get( "WriteBytes" ), m_VolumePerformanceData[ volIndex ].totalWriteKBS );
			m_VolumePerformanceData[ volIndex ].writeKBS = ( value / ONE_KILOBYTE ) / elapsedTimeTicks; 
			
			// Store the Average WRITE Latency
			value = diffAdjust( ( Long ) currentVolTotals.get( "WriteTimeTotal" ), m_VolumePerformanceData[ volIndex ].totalWriteLatency) / 1000;
			m_VolumePerformanceData[ volIndex ].writeLatency = avoidDiv0( value, diffAdjust( ( Long ) currentVolTotals.get( "WriteOps" ), m_VolumePerformanceData[volIndex].totalWriteOps ) );
							
		}							
	}
	
	/**
	 * Reads a boxed map value as a Long through its string form; null, the case of an absent key,
	 * gives 0.
	 */
	private Long return0IfNull( Object inputObject ) {
		
		Long outputLong = new Long( 0 );
		
		if ( inputObject == null ) {
			outputLong = new Long( 0 );
		} else {
			outputLong = new Long( inputObject.toString() );
		}

		return outputLong;
	}
    
    /**
     * A CurrentReading of a given statistic may be smaller than the LastReading after a 32-bit counter wrap; adjust it to make the raw δ positive.
     * @param CurrentReading The current reading value of the statistic
     * @param LastReading The previous reading value of the statistic
     * @return δ = Current - Last, adjust for overflow, if needed
     */
    public double diffAdjust( long CurrentReading, long LastReading ) {

    	// For example, last 4,294,967,290 and current 5: current becomes 4,294,967,301 and the
    	// delta is 11. Any drop gets the same single 2^32 added, whatever its cause.
    	if ( LastReading > CurrentReading ) {
             CurrentReading += OVERFLOW_ADJUSTMENT;
        }
        
        return (double) CurrentReading - LastReading;

    }
 
    /**
     * A zero denominator is replaced by 1, so the numerator comes back unchanged instead of NaN or
     * infinity.
     */
    public double avoidDiv0( double Numerator, double Denominator ) {
    	
    	if (Denominator == 0) {
            Denominator = 1;
        }    	
    
        return Numerator / Denominator;
        
    }
    
    /**
     * Linear search by ref token; returns the first matching bundle's index, or -1 when the volume
     * is absent, which calcVolumePerfStats turns into zero figures.
     */
    public int statisticsBundleIndexForVolume( Volume theVolume, CumulativeStatisticsBundleListReturned performanceBundle ) {
    	// This method will take the Performance Bundle and look up the index for
    	// the given volume
    	int returnIndex = -1;
    	CumulativeStatisticsBundle theBundle = null;    	
    	CumulativeStatisticsBundle [] bundleList = null;
    	
    	bundleList = performanceBundle.getStatBundle();

    	for  ( int i = 0; i < bundleList.length; i++ ) {
      	    if ( Utility.rawCompare( theVolume.getVolumeRef().getRefToken(), bundleList[ i ].getObjectRef().getSymbolRef().getRefToken() ) ) {
    			returnIndex = i;
    			break;
    		}  
    	}

    	return returnIndex;
    }    
}
