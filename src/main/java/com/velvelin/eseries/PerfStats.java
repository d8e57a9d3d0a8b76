/*
 * Package-private data holder with no methods: doubles for read, write and flash-cache operations,
 * throughput and latency, long running totals for the same measures, and references naming the
 * object and controller, all starting at zero or null.
 */
package com.velvelin.eseries;

import devmgr.versioned.symbol.ControllerRef;
import devmgr.versioned.symbol.SYMbolRef;

class PerfStats
{
	double readOps			= 0.0;
	double writeOps			= 0.0;
	double readKBS			= 0.0;
	double writeKBS			= 0.0;
	double readLatency		= 0.0;
	double writeLatency		= 0.0;		
	
	double flashCacheHits		= 0.0;
	double flashCacheKBS		= 0.0;
	double flashCacheLatency	= 0.0;	
	
	long		totalReadOps		= 0;
	long		totalReadKBS 		= 0;
	long		totalReadLatency 	= 0;
	long		totalFlashCacheHits		= 0;
	long		totalFlashCacheKBS 		= 0;
	long		totalFlashCacheLatency 	= 0;
	long		totalWriteOps		= 0;
	long		totalWriteKBS 		= 0;	
	long		totalWriteLatency 	= 0;
	
	SYMbolRef	 		symbolRef 	 			= null;
	ControllerRef 		controllerRef	 		= null;
}
